/*
 * Shows one information entry in the shared card layout. When the arguments already carry
 * _V_CORPO, it is shown directly with the given title and image name. Otherwise a FileFinder loads
 * the event's or the app's information file, and cerca searches its nested items for the entry
 * whose Id matches the idInfo argument. mostra sets the action-bar title and delegates drawing to
 * MULTISchedaFragment.mostraScheda.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;

/**
 * Una voce delle informazioni: argomenti titolo_actionbar, _V_CORPO (html), nomeFile (immagine).
 * Con il solo idInfo la voce si cerca per Id nelle informazioni dell'evento o dell'app.
 */
public class InformazioniDettaglioFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.scheda_layout, container, false);
		final Bundle b = getArguments();
		// This is the direct path: the caller already has the body, so no file is read.
		if (b.getString("_V_CORPO") != null) {
			mostra(v, b.getCharSequence("titolo_actionbar"), b.getString("_V_CORPO"), b.getString("nomeFile"));
		} else {
			// When no event id is stored, or it equals "appMULTI", the app-level information file
			// is searched instead of the event's.
			boolean app = "appMULTI".equals(getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
					.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI"));
			new FileFinder(getActivity()) {
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					try {
						if (result == null || !isAdded())
							return;
						WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
						// If no entry matches idInfo, the view stays empty.
						Node voce = cerca(parser, parser.getItems(), b.getString("idInfo"));
						if (voce != null)
							mostra(v, testo(parser, voce, "Titolo"), testo(parser, voce, "_V_CORPO"), testo(parser, voce, "URL"));
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
			}.execute(app ? "INFORMAZIONI_APP" : "INFORMAZIONI");
		}
		return v;
	}

	private void mostra(View v, CharSequence titolo, String corpo, String immagine) {
		if (titolo != null && getActivity().getActionBar() != null)
			getActivity().getActionBar().setTitle(titolo);
		// For the searched path the image argument is the entry's URL text.
		MULTISchedaFragment.mostraScheda(v, titolo == null ? null : titolo.toString(), corpo, immagine);
	}

	/**
	 * Depth-first search: each node is checked for a matching Id, then its nested item children
	 * are searched before the next sibling. A null id never matches, so the whole tree is walked
	 * and null is returned.
	 */
	private Node cerca(WauXMLDomParser parser, NodeList voci, String id) {
		for (int i = 0; i < voci.getLength(); i++) {
			if (id != null && id.equals(testo(parser, voci.item(i), "Id")))
				return voci.item(i);
			Node trovata = cerca(parser, parser.getAllChildsWithName(voci.item(i), "item"), id);
			if (trovata != null)
				return trovata;
		}
		return null;
	}

	private String testo(WauXMLDomParser parser, Node nodo, String campo) {
		Node figlio = parser.getChildWithName(nodo, campo);
		return figlio == null ? null : figlio.getTextContent();
	}
}
