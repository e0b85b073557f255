/*
 * Shows the events of one category. On activity creation an OnlineFinder fetches the EVENTI file.
 * A second parser is then built from its items with one sort field and the pair
 * _ID_CATEGORIA/idCat, and bound to a WauXMLAdapter that shows each event title. A tap starts
 * PreLoginActivity with the row's _ID_EVENTO.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.AlertDialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

/**
 * Gli eventi della categoria "idCat" (ordinamento "1": per titolo, altrimenti nell'ordine dell'organizzatore);
 * la scelta apre l'evento passando da PreLoginActivity.
 */
public class EventiMultiFragment extends ListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final String idCat = getArguments().getString("idCat");
		// The parser takes an array of sort fields, and here it holds one: the title when
		// ordinamento is "1", otherwise _N_ORDINE.
		final String[] ordine = { "1".equals(getArguments().getString("ordinamento")) ? "_TITOLO_EVENTO" : "_N_ORDINE" };
		new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// If the fragment was detached during the download, there is nothing to update.
				if (getActivity() == null)
					return;
				if (result == null) {
					// A failed download shows a toast, and the list is left without an adapter.
					AlertDialogUtils.createToastAndShow(getActivity(), getString(R.string.errore_download));
					return;
				}
				try {
					WauXMLDomParser tutti = new WauXMLDomParser(new FileInputStream(result));
					WauXMLDomParser eventi = new WauXMLDomParser(tutti.getItems(), ordine, "_ID_CATEGORIA", idCat);
					HashMap<Integer, String> testi = new HashMap<Integer, String>();
					testi.put(R.id.menu_multi_list_item_title, "_TITOLO_EVENTO");
					setListAdapter(new WauXMLAdapter(getActivity(), R.layout.menu_multi_list_item, testi, eventi));
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute("EVENTI");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), PreLoginActivity.class);
		// The id is read from the adapter at the tapped position, so it follows the sorted and
		// filtered order.
		intent.putExtra("idEvento", ((WauXMLAdapter) getListAdapter()).getItemAttributeValue(position, "_ID_EVENTO"));
		startActivity(intent);
	}
}
