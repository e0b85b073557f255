/*
 * On each resume, builds the agenda list from two sets of favourite talks: the talks of favourite
 * sessions and the talks marked favourite one by one. They are merged by talk id and shown through
 * SessioneDettaglioAdapter, and tapping a row opens the session that talk belongs to.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.preferiti.GestoreSessioniPreferite;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** L'agenda: le relazioni delle sessioni preferite e le relazioni preferite, per data e ora; una relazione apre la sua sessione. */
public class AgendaFragment extends ListFragment {

	@Override
	public void onResume() {
		super.onResume();
		// Keyed by _ID_RELAZIONE so a talk that is both in a favourite session and favourite on
		// its own shows once; a repeated put replaces the value but keeps the position of the
		// first insertion.
		LinkedHashMap<String, BeanInterface> relazioni = new LinkedHashMap<>();
		for (RelazioniBean relazione : new GestoreSessioniPreferite(getActivity()).getListaRelazioniPreferite())
			relazioni.put(relazione.get_ID_RELAZIONE(), relazione);
		for (RelazioniBean relazione : new GestoreRelazioniPreferite(getActivity()).getListaRelazioniPreferite())
			relazioni.put(relazione.get_ID_RELAZIONE(), relazione);
		// Rebuilding in onResume means favourites changed on another screen show up when the user
		// comes back here.
		setListAdapter(new SessioneDettaglioAdapter(getActivity(), new ArrayList<>(relazioni.values()), this));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The host activity must implement OnRowSelectedListener; the row cast holds because only
		// RelazioniBean values were put in the map.
		SessioneDettaglioFragment.apriSessione(this, (OnRowSelectedListener) getActivity(), ((RelazioniBean) l.getItemAtPosition(position)).get_ID_SESSIONE());
	}
}
