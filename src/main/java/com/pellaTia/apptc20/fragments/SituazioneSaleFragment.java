/*
 * Lists every room named in the programme's Sessioni, each with the session running in it right
 * now. onActivityCreated asks FileFinder for "PROGRAMMA" in the background, parses the file and
 * passes the parser to mostraSale. mostraSale builds a map from room to text, sorted by room name,
 * and binds it to a two-line list. Rooms with no session in progress show the nessuna_sessione
 * string.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ListFragment;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each room of the programme with the session it holds now.
 */
public class SituazioneSaleFragment extends ListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		new FileFinder(getActivity()) {
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				// The callback can arrive after the fragment has left its activity, so it stops
				// when getActivity is null.
				if(file==null || getActivity()==null) return;
				try {
					mostraSale(new WauXMLDomParser(new FileInputStream(file), "data"));
				}catch(Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute("PROGRAMMA");
	}

	private void mostraSale(WauXMLDomParser domParser) throws Exception {
		Date adesso = new Date();
		String oggi = new SimpleDateFormat("dd/MM/yyyy").format(adesso);
		// Times use zero-padded HH:mm, so comparing the strings matches clock order; the day is
		// only compared for equality.
		String ora = new SimpleDateFormat("HH:mm").format(adesso);
		WauXMLDomParser sessioni = new WauXMLDomParser(domParser.getTagWithName("Sessioni").getChildNodes(), null, null, null);
		// The TreeMap keeps the rows in room-name order. Sessions without a room name share the
		// key "".
		TreeMap<String, String> sale = new TreeMap<String, String>();
		for(int i = 0; i < sessioni.getItemsLength(); i++) {
			Node sessione = sessioni.getItem(sessioni.getItemIdByIndex(i));
			String sala = testo(sessioni, sessione, "_V_NOME_SALA");
			if(!sale.containsKey(sala)) sale.put(sala, getString(R.string.nessuna_sessione));
			// The start is inclusive and the end exclusive. At 10:30 a session from 10:30 to 11:00
			// counts, but one from 10:00 to 10:30 does not. If two sessions match in the same
			// room, the later one overwrites the earlier.
			if(oggi.equals(testo(sessioni, sessione, "_V_D_GIORNO")) && testo(sessioni, sessione, "_ORA_INIZIO").compareTo(ora) <= 0 && ora.compareTo(testo(sessioni, sessione, "_ORA_FINE")) < 0)
				sale.put(sala, testo(sessioni, sessione, "_ORA_INIZIO")+" - "+testo(sessioni, sessione, "_ORA_FINE")+"  "+testo(sessioni, sessione, "Description"));
		}
		List<Map<String, String>> righe = new ArrayList<Map<String, String>>();
		for(Map.Entry<String, String> sala : sale.entrySet()) {
			HashMap<String, String> riga = new HashMap<String, String>();
			riga.put("sala", sala.getKey());
			riga.put("sessione", sala.getValue());
			righe.add(riga);
		}
		setListAdapter(new SimpleAdapter(getActivity(), righe, android.R.layout.simple_list_item_2,
				new String[]{"sala", "sessione"}, new int[]{android.R.id.text1, android.R.id.text2}));
	}

	/**
	 * A missing field gives "" instead of null, so the string comparisons above never see null.
	 */
	private static String testo(WauXMLDomParser parser, Node nodo, String campo) {
		Node figlio = parser.getChildWithName(nodo, campo);
		return figlio==null ? "" : figlio.getTextContent();
	}
}
