/*
 * Lists the questions of the televoter session named by the "sessione" argument. Once the view
 * exists, OnlineFinder fetches "TELEVOTER#<sessione>", and leggiDomande parses the file with
 * _N_ORDINE as the order field. Each question id is kept in idDomande at the same index as its
 * text, so a tap maps the list position back to an id. That id opens TelevoterRisposteFragment
 * through the activity's OnRowSelectedListener. TelevoterRisposteFragment reuses leggiDomande and
 * testo.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/** Le domande della sessione di televoter (argomento "sessione"), per _N_ORDINE; una domanda apre le sue risposte. */
public class TelevoterDomandeFragment extends ListFragment {

	/**
	 * Parallel to the adapter rows: entry i is the id of the row at position i. It is cleared on
	 * each load.
	 */
	private final ArrayList<String> idDomande = new ArrayList<>();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// The result can arrive after the fragment is detached, when getString and
				// getActivity would fail.
				if (!isAdded())
					return;
				ArrayList<String> testi = new ArrayList<>();
				idDomande.clear();
				// If parsing fails partway, the rows read so far are kept. Both lists grow
				// together, so they stay aligned.
				try {
					WauXMLDomParser parser = leggiDomande(result);
					for (int i = 0; i < parser.getItemsLength(); i++) {
						Node domanda = parser.getItem(parser.getItemIdByIndex(i));
						idDomande.add(testo(parser, domanda, "_ID_DOMANDA"));
						testi.add(testo(parser, domanda, "_TESTO"));
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				setEmptyText(getString(R.string.noDomanda));
				// The adapter is set even after a failure, so the empty text shows instead of the
				// progress indicator.
				setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, testi));
			}
		}.execute("TELEVOTER#" + getArguments().getString("sessione"));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		TelevoterRisposteFragment risposte = new TelevoterRisposteFragment();
		Bundle args = new Bundle();
		args.putString("sessione", getArguments().getString("sessione"));
		// position indexes idDomande, which matches the row order of the adapter.
		args.putString("idDomanda", idDomande.get(position));
		risposte.setArguments(args);
		((OnRowSelectedListener) getActivity()).onFragmentItemSelected(risposte, R.id.fragment_container, null);
	}

	/** Le domande del file della sessione, per _N_ORDINE. */
	static WauXMLDomParser leggiDomande(File file) throws Exception {
		// The inner parser reads the whole file, and its items are wrapped in a second parser that
		// is given _N_ORDINE.
		return new WauXMLDomParser(new WauXMLDomParser(new FileInputStream(file)).getItems(), new String[]{"_N_ORDINE"}, null, null);
	}

	/**
	 * Returns "" for a missing field, so callers never receive null text.
	 */
	static String testo(WauXMLDomParser parser, Node nodo, String campo) {
		Node figlio = parser.getChildWithName(nodo, campo);
		return figlio == null ? "" : figlio.getTextContent();
	}
}
