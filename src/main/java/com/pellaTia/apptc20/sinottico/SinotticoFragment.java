/*
 * Draws the programme as a time-scaled grid. onCreate reads the background and main colours for
 * the current event. onCreateView adds a button per entry of the "giorni" argument and shows the
 * first day. mostraGiorno selects the day's sessions from the Sessioni tag of the inherited
 * domParser and finds the earliest start and latest end in minutes. It then places each session in
 * its room's FrameLayout, with a top margin and a height proportional to its minutes. Rooms become
 * columns in alphabetical order of name. Any failure goes to ContainerActivity.handleException,
 * and griglia stays empty because columns are added only at the end.
 */
package com.pellaTia.apptc20.sinottico;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.fragments.ProgrammaRelazioneContainerFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The synoptic view of the programme: for the chosen day one column per room, each session
 * placed and sized by its start and end time.
 */
public class SinotticoFragment extends BasicFragment {

	/**
	 * Read only in onCreateOptionsMenu, so setMostraHelp matters only if called before the menu is
	 * built.
	 */
	private Boolean mostraHelp = false;
	private LinearLayout griglia;
	private int sfondo;
	private int principale;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = StringUtils.getIdEvento(prefs);
		// Both colours fall back from the per-event key to the multi-event key, then to a resource
		// colour.
		sfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(R.color.grigino)));
		principale = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(R.color.neretto)));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sinottico_layout, container, false);
		griglia = (LinearLayout) v.findViewById(R.id.griglia_sinottico);
		LinearLayout giorniLayout = (LinearLayout) v.findViewById(R.id.giorni_sinottico);
		// the days are null while the programme is still loading
		ArrayList<String> giorni = getArguments().getStringArrayList("giorni");
		if(giorni==null) giorni = new ArrayList<String>();
		for(final String giorno : giorni) {
			Button b = new Button(getActivity());
			b.setText(giorno);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mostraGiorno(giorno);
				}
			});
			giorniLayout.addView(b);
		}
		// An empty day list leaves the grid blank. Otherwise the first day in argument order is
		// shown.
		if(!giorni.isEmpty()) mostraGiorno(giorni.get(0));
		return v;
	}

	private void mostraGiorno(String giorno) {
		// Clearing first makes a day switch replace the previous columns instead of appending to
		// them.
		griglia.removeAllViews();
		try {
			// Keeps the sessions whose _V_D_GIORNO equals the chosen day string. The loops below
			// walk them by filtered index.
			WauXMLDomParser sessioni = new WauXMLDomParser(domParser.getTagWithName("Sessioni").getChildNodes(), new String[]{"_ORA_INIZIO"}, "_V_D_GIORNO", giorno);
			// Starting from the opposite extremes lets the first session set both bounds. With no
			// sessions they stay 1440 and 0, and no column is created.
			int inizioGiorno = 24*60;
			int fineGiorno = 0;
			for(int i = 0; i < sessioni.getItemsLength(); i++) {
				Node sessione = sessioni.getItem(sessioni.getItemIdByFilteredIndex(i));
				inizioGiorno = Math.min(inizioGiorno, minuti(sessioni, sessione, "_ORA_INIZIO"));
				fineGiorno = Math.max(fineGiorno, minuti(sessioni, sessione, "_ORA_FINE"));
			}
			// Two dp per minute. For example, density 1.5 gives 3 px per minute, so a 90-minute
			// session is 270 px tall, minus the 4 px gap.
			float scala = getResources().getDisplayMetrics().density*2;
			int larghezza = (int) (getResources().getDisplayMetrics().density*160);
			TreeMap<String, FrameLayout> colonne = new TreeMap<String, FrameLayout>();
			for(int i = 0; i < sessioni.getItemsLength(); i++) {
				Node sessione = sessioni.getItem(sessioni.getItemIdByFilteredIndex(i));
				String sala = testo(sessioni, sessione, "_V_NOME_SALA");
				if(!colonne.containsKey(sala)) {
					FrameLayout colonna = new FrameLayout(getActivity());
					// Every column gets the same minimum height covering the whole day, so the
					// columns line up. For example, 09:00 to 18:00 is 540 minutes, or 1080 dp.
					colonna.setMinimumHeight((int) ((fineGiorno-inizioGiorno)*scala));
					colonne.put(sala, colonna);
				}
				int inizio = minuti(sessioni, sessione, "_ORA_INIZIO");
				TextView cella = new TextView(getActivity());
				cella.setText(testo(sessioni, sessione, "_ORA_INIZIO")+" - "+testo(sessioni, sessione, "_ORA_FINE")+"\n"+testo(sessioni, sessione, "Description"));
				cella.setBackgroundColor(sfondo);
				cella.setTextColor(principale);
				cella.setPadding(4, 4, 4, 4);
				// With a 4 px left margin, width larghezza-8 leaves 4 px on the right too. The 4
				// px cut from the height keeps back-to-back sessions visibly apart.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(larghezza-8, (int) ((minuti(sessioni, sessione, "_ORA_FINE")-inizio)*scala)-4);
				// The offset is measured from the day's earliest start. A 10:30 session on a day
				// starting at 09:00 sits 90 minutes times scala down.
				lp.topMargin = (int) ((inizio-inizioGiorno)*scala);
				lp.leftMargin = 4;
				colonne.get(sala).addView(cella, lp);
			}
			// TreeMap keys make the columns alphabetical by room name, not ordered by any room
			// position.
			for(String sala : colonne.keySet()) {
				LinearLayout colonna = new LinearLayout(getActivity());
				colonna.setOrientation(LinearLayout.VERTICAL);
				TextView titolo = new TextView(getActivity());
				titolo.setText(sala);
				titolo.setTextColor(principale);
				titolo.setPadding(8, 8, 8, 8);
				colonna.addView(titolo);
				colonna.addView(colonne.get(sala));
				griglia.addView(colonna, new LinearLayout.LayoutParams(larghezza, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}catch(Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	/**
	 * A missing field yields an empty string rather than null.
	 */
	private static String testo(WauXMLDomParser parser, Node nodo, String campo) {
		Node figlio = parser.getChildWithName(nodo, campo);
		return figlio==null ? "" : figlio.getTextContent();
	}

	/** "HH:mm" as minutes from midnight. */
	private static int minuti(WauXMLDomParser parser, Node nodo, String campo) {
		// For example, "09:30" gives 9*60+30 = 570. A missing field gives "", so parseInt throws
		// and mostraGiorno's catch handles it.
		String[] ora = testo(parser, nodo, campo).split(":");
		return Integer.parseInt(ora[0].trim())*60+Integer.parseInt(ora[1].trim());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ProgrammaRelazioneContainerFragment.creaMenu(this, menu, inflater, mostraHelp, "3");
		super.onCreateOptionsMenu(menu, inflater);
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}
}
