/*
 * Builds the detail screen for the person whose id arrives in the idPersona argument. It loads the
 * person from the local database and fills a non-selectable list header with the name, the
 * person's activities and a photo found asynchronously. It then lists every session linked to the
 * person, either directly or through one of their talks. Rows are SessioniBean items shown by
 * ProgrammaNuovoSessioniAdapter, and a tap opens that session.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.ListFragment;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.RelazioniPersone;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.SessioniPersoneBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/** La scheda di una persona (argomento idPersona): foto, nome, cosa fa e le sue sessioni. */
public class DettaglioPersonaFragment extends ListFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String idEvento = StringUtils.getIdEvento(getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE));
		TCDBHelper helper = TCDBHelper.getInstance(getActivity());
		PersoneBean persona = new PersoneBean();
		persona.set_ID_EVENTO(idEvento);
		persona.set_ID_PERSONA(getArguments().getString("idPersona"));
		// The bean carries the event and person id used for the lookup; when nothing matches, the
		// method returns before adding a header or an adapter, so the screen stays empty.
		ArrayList<BeanInterface> persone = helper.getDatas(persona);
		if (persone.isEmpty())
			return;
		persona = (PersoneBean) persone.get(0);

		View header = LayoutInflater.from(getActivity()).inflate(R.layout.dettaglio_persona_header, getListView(), false);
		((TextView) header.findViewById(R.id.relatore_nome)).setText(ProgrammaNuovoSessioniAdapter.formatString(persona.getDescrizioneEstesa()));
		ListaPersoneFragment.scriviListaAttivitaPersona(getActivity(), idEvento, header, persona);
		final ImageView img = (ImageView) header.findViewById(R.id.relatore_img);
		// Local path files/<idEvento>/PROGRAMMA/img_<idPersona>. FileFinder gets it together with
		// the remote photo URL, and its onPostExecute receives a File that may be null.
		String percorsoLocale = getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + "PROGRAMMA" + File.separator + "img_" + persona.get_ID_PERSONA();
		new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				if (file != null) {
					// The ImageView is made visible only when a file arrives; otherwise it keeps
					// the visibility the header layout gives it.
					img.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
					img.setVisibility(View.VISIBLE);
				}
			}
		}.execute(percorsoLocale, persona.get_URL_FOTO());
		// The header is added before setListAdapter and passed as not selectable, so taps on it
		// never reach onListItemClick and its SessioniBean cast.
		getListView().addHeaderView(header, null, false);

		// le sessioni in cui ha un ruolo e quelle delle sue relazioni
		LinkedHashSet<String> idSessioni = new LinkedHashSet<>();
		SessioniPersoneBean sessioniPersona = new SessioniPersoneBean();
		sessioniPersona.set_ID_EVENTO(idEvento);
		sessioniPersona.set_ID_PERSONA(persona.get_ID_PERSONA());
		for (BeanInterface bean : helper.getDatas(sessioniPersona))
			idSessioni.add(((SessioniPersoneBean) bean).get_ID_SESSIONE());
		RelazioniPersone relazioniPersona = new RelazioniPersone();
		relazioniPersona.set_ID_EVENTO(idEvento);
		relazioniPersona.set_ID_PERSONA(persona.get_ID_PERSONA());
		for (BeanInterface bean : helper.getDatas(relazioniPersona)) {
			RelazioniBean relazione = new RelazioniBean();
			relazione.set_ID_EVENTO(idEvento);
			relazione.set_ID_RELAZIONE(((RelazioniPersone) bean).get_ID_RELAZIONE());
			for (BeanInterface rel : helper.getDatas(relazione))
				idSessioni.add(((RelazioniBean) rel).get_ID_SESSIONE());
		}
		ArrayList<BeanInterface> sessioni = new ArrayList<>();
		if (!idSessioni.isEmpty()) {
			SessioniBean sessione = new SessioniBean();
			sessione.set_ID_EVENTO(idEvento);
			// All ids are joined into one comma-separated value for a single lookup, e.g. ids 12
			// and 15 give "12, 15". The empty check above leaves the list empty instead of
			// querying with no id.
			sessione.set_ID_SESSIONE(String.join(", ", idSessioni));
			sessioni = helper.getDatas(sessione);
		}
		setListAdapter(new ProgrammaNuovoSessioniAdapter(getActivity(), sessioni));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// getItemAtPosition already counts the header row, so position maps to the right
		// SessioniBean.
		SessioneDettaglioFragment.apriSessione(this, (OnRowSelectedListener) getActivity(), ((SessioniBean) l.getItemAtPosition(position)).get_ID_SESSIONE());
	}
}
