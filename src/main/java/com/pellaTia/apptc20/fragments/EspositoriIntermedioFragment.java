/*
 * Lists exhibitors using LuoghiListaFragment's list handling, supplying the section name and the
 * adapter. The adapter sorts by stand and then title when the ordinamento argument is "1";
 * otherwise it sorts by title with initial-letter headers. Each row shows the stand as its
 * subtitle. A tap copies the row's fields and map data into a Bundle for PlanFragment and hands it
 * to the activity through OnRowSelectedListener.
 */
package com.pellaTia.apptc20.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gli espositori dell'evento (ESPOSITORI): con l'argomento ordinamento "1" per stand, altrimenti per
 * nome con le iniziali. Il tocco apre PlanFragment con lo stand sulla planimetria e i suoi campi.
 */
public class EspositoriIntermedioFragment extends LuoghiListaFragment {

	/**
	 * Pairs of display label and XML field, in display order. A value missing from the row becomes
	 * an empty string.
	 */
	private static final String[][] CAMPI = {{"Titolo", "_TITOLO"}, {"Descrizione", "_V_DESCRIZIONE"}, {"Stand", "_PADIGLIONE"},
			{"Web", "_WEB"}, {"Email", "_EMAIL"}, {"Telefono", "_TELEFONO"}, {"Fax", "_FAX"}, {"Contatto", "_CONTATTO"}};

	@Override
	protected String getSezione() {
		return "ESPOSITORI";
	}

	@Override
	protected WauXMLAdapter creaAdapter(HashMap<Integer, String> campi, WauXMLDomParser parser) {
		// Missing arguments also mean title order.
		boolean perStand = getArguments() != null && "1".equals(getArguments().getString("ordinamento"));
		campi.put(R.id.info_list_item_subtitle, "_PADIGLIONE");
		WauXMLAdapter elenco = new WauXMLAdapter(getActivity(), R.layout.contenuti_list_item, campi, parser,
				perStand ? new String[]{"_PADIGLIONE", "_TITOLO"} : new String[]{"_TITOLO"}, R.id.informazioni_header, true, null, null);
		// Initial-letter headers appear only in title order, because stand order would split each
		// letter group.
		elenco.setIniziale(!perStand);
		return elenco;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Bundle b = new Bundle();
		ArrayList<String[]> campi = new ArrayList<String[]>();
		for (String[] campo : CAMPI) {
			String valore = adapter.getItemAttributeValue(position, campo[1]);
			campi.add(new String[]{campo[0], valore == null ? "" : valore});
		}
		b.putSerializable("plan_campi", campi);
		b.putString("plan_titolo", adapter.getItemAttributeValue(position, "_TITOLO"));
		b.putString("plan_centerX", adapter.getItemAttributeValue(position, "_COORDINATAX"));
		b.putString("plan_centerY", adapter.getItemAttributeValue(position, "_COORDINATAY"));
		WauXMLDomParser parser = adapter.getParser();
		// The map URL is the URL child of the first item under Planimetria; a row without
		// Planimetria puts no plan_URL.
		Node planimetria = parser.getChildWithName((Node) adapter.getItem(position), "Planimetria");
		Node url = planimetria == null ? null : parser.getChildWithName(parser.getChildWithName(planimetria, "item"), "URL");
		if (url != null)
			b.putString("plan_URL", url.getTextContent());
		PlanFragment frag = new PlanFragment();
		frag.setArguments(b);
		((OnRowSelectedListener) getActivity()).onFragmentItemSelected(frag, R.id.fragment_container, null);
	}
}
