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

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gli espositori dell'evento (ESPOSITORI): con l'argomento ordinamento "1" per stand, altrimenti per
 * nome con le iniziali. Il tocco apre PlanFragment con lo stand sulla planimetria e i suoi campi.
 */
public class EspositoriIntermedioFragment extends ListFragment {

	private static final String[][] CAMPI = {{"Titolo", "_TITOLO"}, {"Descrizione", "_V_DESCRIZIONE"}, {"Stand", "_PADIGLIONE"},
			{"Web", "_WEB"}, {"Email", "_EMAIL"}, {"Telefono", "_TELEFONO"}, {"Fax", "_FAX"}, {"Contatto", "_CONTATTO"}};
	private WauXMLAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final boolean perStand = getArguments() != null && "1".equals(getArguments().getString("ordinamento"));
		new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try {
					if (result != null && isAdded()) {
						HashMap<Integer, String> campi = new HashMap<Integer, String>();
						campi.put(R.id.info2_list_item_title, "_TITOLO");
						campi.put(R.id.info_list_item_subtitle, "_PADIGLIONE");
						adapter = new WauXMLAdapter(getActivity(), R.layout.contenuti_list_item, campi, new WauXMLDomParser(new FileInputStream(result)),
								perStand ? new String[]{"_PADIGLIONE", "_TITOLO"} : new String[]{"_TITOLO"}, R.id.informazioni_header, true, null, null);
						adapter.setIniziale(!perStand);
						setListAdapter(adapter);
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute("ESPOSITORI");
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
		Node planimetria = parser.getChildWithName((Node) adapter.getItem(position), "Planimetria");
		Node url = planimetria == null ? null : parser.getChildWithName(parser.getChildWithName(planimetria, "item"), "URL");
		if (url != null)
			b.putString("plan_URL", url.getTextContent());
		PlanFragment frag = new PlanFragment();
		frag.setArguments(b);
		((OnRowSelectedListener) getActivity()).onFragmentItemSelected(frag, R.id.fragment_container, null);
	}
}
