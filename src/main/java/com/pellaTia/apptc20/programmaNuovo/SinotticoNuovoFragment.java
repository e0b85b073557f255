/*
 * Shows a grid of sessions for one day. onCreateView reads the event id and main colour from
 * shared preferences. It loads the filtered sessions once through
 * ListaSessioniFragment.getSessioni and adds one button per day from getGiorni. Each button, and
 * the initial call, runs mostraGiorno, which rebuilds the columns: it groups that day's sessions
 * by room id, looks up each room's record in the database, sorts rooms and sessions, and adds one
 * fixed-width column per room. Tapping a cell opens the session through
 * SessioneDettaglioFragment.apriSessione, so the hosting activity must implement
 * OnRowSelectedListener.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.utils.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/** Il sinottico del programma cartaceo: per il giorno scelto, una colonna per sala con le sue sessioni in ordine di ora. */
public class SinotticoNuovoFragment extends Fragment {

	/**
	 * mostraGiorno empties and refills this container on every day switch. It sits in a horizontal
	 * scroll inside a vertical one, so a grid that is both wide and long scrolls both ways.
	 */
	private LinearLayout colonne;
	/**
	 * Loaded once per view creation. mostraGiorno casts every element to SessioniBean.
	 */
	private ArrayList<BeanInterface> sessioni;
	private String idEvento;
	private int colorePrincipale;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		// The colour falls back from the per-event key to the multi-event key, then to dark gray.
		colorePrincipale = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", Color.DKGRAY));
		// When the fragment has no arguments, an empty Bundle makes both tags null for the query.
		Bundle argomenti = getArguments() != null ? getArguments() : new Bundle();
		sessioni = ListaSessioniFragment.getSessioni(getActivity(), idEvento, argomenti.getString("tag1"), argomenti.getString("tag2"));

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout giorni = new LinearLayout(getActivity());
		layout.addView(giorni);
		colonne = new LinearLayout(getActivity());
		HorizontalScrollView orizzontale = new HorizontalScrollView(getActivity());
		orizzontale.addView(colonne);
		ScrollView verticale = new ScrollView(getActivity());
		verticale.addView(orizzontale);
		layout.addView(verticale);

		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
		// The Long key is used as a Date timestamp for the button label. The String value is the
		// day text that mostraGiorno compares with _D_SESSIONE. TreeMap iteration gives buttons in
		// ascending key order.
		TreeMap<Long, String> mappaGiorni = ListaSessioniFragment.getGiorni(sessioni);
		for (final Map.Entry<Long, String> giorno : mappaGiorni.entrySet()) {
			Button bottone = new Button(getActivity());
			bottone.setText(dateFormat.format(new Date(giorno.getKey())));
			bottone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mostraGiorno(giorno.getValue());
				}
			});
			giorni.addView(bottone);
		}
		// With no sessions there are no buttons and no columns. Otherwise the day with the
		// smallest key is shown first.
		if (!mappaGiorni.isEmpty())
			mostraGiorno(mappaGiorni.firstEntry().getValue());
		return layout;
	}

	private void mostraGiorno(String giorno) {
		colonne.removeAllViews();
		// Parses both start and end times. The same pattern must match the format of _D_ORA_INIZIO
		// and _D_ORA_FINE, or the time line is dropped.
		final SimpleDateFormat parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
		TreeMap<String, ArrayList<SessioniBean>> perSala = new TreeMap<>();
		for (BeanInterface bean : sessioni) {
			SessioniBean sessione = (SessioniBean) bean;
			// Only sessions whose _D_SESSIONE equals the day string exactly are grouped. Any other
			// spelling of the same day is skipped.
			if (giorno.equals(sessione.get_D_SESSIONE())) {
				if (!perSala.containsKey(sessione.get_ID_SALA()))
					perSala.put(sessione.get_ID_SALA(), new ArrayList<SessioniBean>());
				perSala.get(sessione.get_ID_SALA()).add(sessione);
			}
		}
		// 160 dp converted to pixels. For example, density 2 gives 320 px per column.
		int larghezza = (int) (160 * getResources().getDisplayMetrics().density);
		ArrayList<SaleBean> sale = new ArrayList<>();
		for (String idSala : perSala.keySet()) {
			SaleBean sala = new SaleBean();
			sala.set_ID_EVENTO(idEvento);
			sala.set_ID_SALA(idSala);
			ArrayList<BeanInterface> trovate = TCDBHelper.getInstance(getActivity()).getDatas(sala);
			// If the query finds no room record, the bean holding only the event and room ids is
			// added anyway, so that room's sessions still get a column.
			sale.add(trovate.isEmpty() ? sala : (SaleBean) trovate.get(0));
		}
		Collections.sort(sale, new Comparator<SaleBean>() {
			@Override
			public int compare(SaleBean s1, SaleBean s2) {
				// Rooms are compared on the string form of N_ORDINE, so the order is textual. For
				// example, "10" sorts before "9".
				return String.valueOf(s1.get_N_ORDINE()).compareTo(String.valueOf(s2.get_N_ORDINE()));
			}
		});
		for (SaleBean sala : sale) {
			LinearLayout colonna = new LinearLayout(getActivity());
			colonna.setOrientation(LinearLayout.VERTICAL);
			TextView intestazione = new TextView(getActivity());
			intestazione.setText(ProgrammaNuovoSessioniAdapter.formatString(sala.get_DESCRIZIONE()));
			intestazione.setBackgroundColor(colorePrincipale);
			intestazione.setTextColor(SessioneDettaglioAdapter.getTextColor(colorePrincipale));
			intestazione.setPadding(8, 8, 8, 8);
			colonna.addView(intestazione);
			ArrayList<SessioniBean> sessioniSala = perSala.get(sala.get_ID_SALA());
			Collections.sort(sessioniSala, new Comparator<SessioniBean>() {
				@Override
				public int compare(SessioniBean s1, SessioniBean s2) {
					try {
						// Sessions sort by parsed start time. If either start fails to parse, the
						// pair counts as equal.
						return parseFormat.parse(s1.get_D_ORA_INIZIO()).compareTo(parseFormat.parse(s2.get_D_ORA_INIZIO()));
					} catch (Exception e) {
						return 0;
					}
				}
			});
			for (final SessioniBean sessione : sessioniSala) {
				TextView cella = new TextView(getActivity());
				String ora = "";
				try {
					// Both times use the device's time format. If either parse fails, ora stays
					// empty and the cell shows only the title.
					ora = timeFormat.format(parseFormat.parse(sessione.get_D_ORA_INIZIO())) + " - " + timeFormat.format(parseFormat.parse(sessione.get_D_ORA_FINE())) + "\n";
				} catch (Exception e) {
					e.printStackTrace();
				}
				cella.setText(ora + ProgrammaNuovoSessioniAdapter.formatString(sessione.get_TITOLO()));
				cella.setPadding(8, 16, 8, 16);
				cella.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SessioneDettaglioFragment.apriSessione(SinotticoNuovoFragment.this, (OnRowSelectedListener) getActivity(), sessione.get_ID_SESSIONE());
					}
				});
				colonna.addView(cella);
			}
			// Every column has the same fixed width and wraps its height to its cells.
			colonne.addView(colonna, new LinearLayout.LayoutParams(larghezza, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
}
