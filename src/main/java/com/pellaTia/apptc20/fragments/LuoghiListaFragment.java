/*
 * Loads the XML file of a section in the background, shows its items as a list with title and
 * address, and on a tap packs the item's fields into arguments for a LuoghiSpecificaFragment.
 * getSezione picks the section and creaAdapter the row fields, so subclasses such as
 * LuoghiIntermedioFragment change only these. The adapter field links the loading step to the
 * click handler.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

/** I luoghi dell'app (LUOGHI_APP) con nome e indirizzo; il tocco apre LuoghiSpecificaFragment. */
public class LuoghiListaFragment extends ListFragment {

	/**
	 * Stays null until the file is found and parsed; rows can be tapped only after it is set as
	 * list adapter.
	 */
	protected WauXMLAdapter adapter;

	protected String getSezione() {
		return "LUOGHI_APP";
	}

	/** L'adapter della lista sul file della sezione; campi ha gia' il titolo. */
	protected WauXMLAdapter creaAdapter(HashMap<Integer, String> campi, WauXMLDomParser parser) {
		campi.put(R.id.info_list_item_subtitle, "_INDIRIZZO");
		return new WauXMLAdapter(getActivity(), R.layout.contenuti_list_item, campi, parser);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try {
					// isAdded guards against a fragment detached while the search ran, when
					// getActivity would be null.
					if (result != null && isAdded()) {
						HashMap<Integer, String> campi = new HashMap<Integer, String>();
						// The title field is put before creaAdapter, so overrides only add or
						// replace fields.
						campi.put(R.id.info2_list_item_title, "_TITOLO");
						adapter = creaAdapter(campi, new WauXMLDomParser(new FileInputStream(result)));
						setListAdapter(adapter);
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute(getSezione());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Bundle b = new Bundle();
		b.putString("titolo", adapter.getItemAttributeValue(position, "_TITOLO"));
		b.putString("indirizzo", adapter.getItemAttributeValue(position, "_INDIRIZZO"));
		b.putString("descrizione", adapter.getItemAttributeValue(position, "_V_DESCRIZIONE"));
		b.putString("url", adapter.getItemAttributeValue(position, "URL"));
		// The plan_ keys are the ones PlanFragment reads, so the same bundle can later feed
		// LuoghiMappaFragment; plan_titolo repeats the title for the map screen.
		b.putString("plan_URL", adapter.getItemAttributeValue(position, "_URL_MAPPA"));
		b.putString("plan_centerX", adapter.getItemAttributeValue(position, "_COORDINATAX"));
		b.putString("plan_centerY", adapter.getItemAttributeValue(position, "_COORDINATAY"));
		b.putString("plan_titolo", adapter.getItemAttributeValue(position, "_TITOLO"));
		LuoghiSpecificaFragment frag = new LuoghiSpecificaFragment();
		frag.setArguments(b);
		((OnRowSelectedListener) getActivity()).onFragmentItemSelected(frag, R.id.fragment_container, null);
	}
}
