/*
 * Shows a list of XML items by their Titolo and routes each tap in one of two modes. In info mode
 * the fragment loads the section file itself when no parser was given, and a tapped item with item
 * children opens a new instance of the same class over those children, so the tree is walked one
 * fragment per level; a leaf opens its detail. In menu mode the tap goes to a
 * ClickAppMultiExecutor, kept in a field so onActivityResult can resume it. A path of Id values is
 * consumed one per level: each level takes the first and passes the rest down.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.bottomPanel.ClickAppMultiExecutor;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lista degli items del parser (campo "Titolo"). Voci del menu dell'app: il tocco apre la voce per il suo
 * _TIPO con ClickAppMultiExecutor. Informazioni (setInfoEvento(true)): senza parser carica l'albero
 * INFORMAZIONI dell'evento; una voce con figli scende di un livello, una foglia apre
 * InformazioniDettaglioFragment. setIdsToClick apre da solo il percorso di Id dato, livello per livello.
 */
public class MULTIListaFragment extends BasicFragment {

	/**
	 * Chooses the tap behaviour in apri and whether onViewCreated may load the section file; it
	 * must be set before the view is created.
	 */
	private boolean infoEvento = false;
	private ArrayList<String> idsToClick;
	private ListView lista;
	private ClickAppMultiExecutor executor;

	public void setInfoEvento(boolean infoEvento) {
		this.infoEvento = infoEvento;
	}

	public void setIdsToClick(ArrayList<String> idsToClick) {
		// The list is copied because mostra removes entries from it.
		this.idsToClick = new ArrayList<String>(idsToClick);
	}

	/** La sezione da cui si caricano le informazioni quando non c'e' un parser. */
	protected String getSezione() {
		return "INFORMAZIONI";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		lista = new ListView(getActivity());
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				apri((Node) parent.getItemAtPosition(position));
			}
		});
		return lista;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A parser set from outside, such as the next level of the tree, is shown at once; with no
		// parser and menu mode the list stays empty.
		if (domParser != null) {
			mostra();
		} else if (infoEvento) {
			new FileFinder(getActivity()) {
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					try {
						// isAdded avoids building an adapter on a fragment no longer attached.
						if (result != null && isAdded()) {
							domParser = new WauXMLDomParser(new FileInputStream(result));
							mostra();
						}
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
			}.execute(getSezione());
		}
	}

	private void mostra() {
		HashMap<Integer, String> campi = new HashMap<Integer, String>();
		campi.put(R.id.info2_list_item_title, "Titolo");
		lista.setAdapter(new WauXMLAdapter(getActivity(), R.layout.contenuti_list_item, campi, domParser));
		// Example: ids ["5","12"] removes "5" here and opens the item whose Id is 5; apri hands
		// ["12"] to the next level, which opens Id 12. An id matching no item is still consumed
		// and nothing opens.
		if (idsToClick != null && !idsToClick.isEmpty()) {
			String id = idsToClick.remove(0);
			for (int i = 0; i < domParser.getItemsLength(); i++) {
				Node nodo = domParser.getItem(domParser.getItemIdByIndex(i));
				Node idNodo = domParser.getChildWithName(nodo, "Id");
				if (idNodo != null && id.equals(idNodo.getTextContent())) {
					apri(nodo);
					break;
				}
			}
		}
	}

	private void apri(Node nodo) {
		try {
			if (infoEvento) {
				NodeList figli = domParser.getAllChildsWithName(nodo, "item");
				Fragment frag;
				if (figli.getLength() > 0) {
					// getClass keeps the concrete subclass, so an overridden getSezione survives
					// on every level; it needs a public no-argument constructor, and a failure
					// goes to handleException.
					MULTIListaFragment livello = getClass().newInstance();
					livello.setDomParser(new WauXMLDomParser(figli, null, null, null));
					livello.setInfoEvento(true);
					// The next level gets its own copy of what is left of the path.
					if (idsToClick != null)
						livello.setIdsToClick(idsToClick);
					frag = livello;
				} else {
					frag = new InformazioniDettaglioFragment();
					Bundle b = new Bundle();
					b.putString("idInfo", testo(nodo, "Id"));
					b.putCharSequence("titolo_actionbar", testo(nodo, "Titolo"));
					b.putString("_V_CORPO", testo(nodo, "_V_CORPO"));
					b.putString("nomeFile", testo(nodo, "URL"));
					frag.setArguments(b);
				}
				((OnRowSelectedListener) getActivity()).onFragmentItemSelected(frag, R.id.fragment_container, null);
			} else {
				WauXMLDomParser itemParser = new WauXMLDomParser(domParser.getItems(), null, "Id", testo(nodo, "Id"));
				// Stored so onActivityResult can finish the same click; each tap replaces the
				// previous executor.
				executor = new ClickAppMultiExecutor() {};
				executor.invoke(itemParser, getActivity(), this, new MenuDinamicoSceltaSelezionata() {
					@Override
					public void onSceltoFrammento(Fragment fragment, String tag) {
						((OnRowSelectedListener) getActivity()).onFragmentItemSelected(fragment, R.id.fragment_container, tag);
					}
				}, nodo);
			}
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	/**
	 * A missing child gives an empty string.
	 */
	private String testo(Node nodo, String campo) {
		Node figlio = domParser.getChildWithName(nodo, campo);
		return figlio == null ? "" : figlio.getTextContent();
	}

	/** Ritorno dalla pubblicita' della voce toccata: con OK la voce si apre. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 with RESULT_OK resumes the stored click; the waiting flag is cleared
		// before clicca is called again.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK && executor != null) {
			try {
				executor.setAspettaUtente(false);
				executor.clicca();
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
	}
}
