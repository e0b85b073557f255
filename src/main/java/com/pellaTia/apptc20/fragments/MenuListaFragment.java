package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLAdapter;

import org.w3c.dom.Node;

/** Il menu dell'app come lista: il tocco di una voce passa al gestore dei click (pubblicità, poi apertura). */
public class MenuListaFragment extends ListFragment {

	private GestoreClickListaMultiEvento gestore;

	public void setGestoreClick(GestoreClickListaMultiEvento gestore) {
		this.gestore = gestore;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		WauXMLAdapter adapter = (WauXMLAdapter) getListAdapter();
		if (gestore != null)
			gestore.clicca(adapter.getParser(), (Node) adapter.getItem(position));
	}

	/** Ritorno dalla pubblicità della voce: con OK il click rimasto in attesa prosegue. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && getActivity() instanceof AppActivity)
			((AppActivity) getActivity()).activityResultDopoClick();
	}
}
