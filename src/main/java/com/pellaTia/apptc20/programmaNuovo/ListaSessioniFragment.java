/*
 * Lists sessions sorted by start time, read from the local database and narrowed by the tag1 and
 * tag2 arguments. With a filtro argument the tab bar is hidden and only the given day and room are
 * shown. Otherwise one tab per session day is built, the earliest day is shown, and selecting a
 * tab switches the day. The options menu adds the programme search, pull-to-refresh downloads
 * programme changes on a background thread and reloads, and a tap on a row opens the session.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.utils.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Le sessioni per orario: con l'argomento filtro {giorno, idSala} quelle del giorno (se dato) e della sala,
 * altrimenti una scheda per giorno. Tag1 e tag2 restringono le sessioni.
 */
public class ListaSessioniFragment extends SectionFragment implements TabLayout.OnTabSelectedListener {

	private String idEvento;
	private String tag1;
	private String tag2;
	/**
	 * Optional {giorno, idSala} pair. Either entry may be null, as apriRisultato passes {null,
	 * idSala} to show one room across all days.
	 */
	private String[] filtro;
	private int coloreSfondo;
	private int coloreTesti;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle arguments = getArguments();
		tag1 = arguments.getString("tag1");
		tag2 = arguments.getString("tag2");
		filtro = arguments.getStringArray("filtro");
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		// Each colour falls back from the event-specific key to the app-wide MULTI key and finally
		// to the platform light background, which is the final default for both colours.
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		caricaDati();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu);
		MenuProgrammaFragment.creaRicerca(menu, getActivity(), coloreTesti, coloreSfondo, this, mCallback);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void caricaDati() {
		if (filtro != null) {
			// The filtered view has no day tabs, so a null filtro[0] means every day.
			setTabVisible(false);
			mostraSessioni(filtro[0], filtro[1]);
		} else {
			TreeMap<Long, String> giorni = creaSchedeGiorni(this, idEvento, tag1, tag2, coloreTesti, coloreSfondo);
			// giorni is sorted by timestamp, so firstEntry is the earliest day. An empty map (no
			// sessions, or none with a parsable date) shows every session of the tags, unfiltered
			// by day.
			mostraSessioni(giorni.isEmpty() ? null : giorni.firstEntry().getValue(), null);
		}
	}

	/** Una scheda per giorno delle sessioni (il tag e' il D_SESSIONE del giorno), ascoltata dal fragment; restituisce i giorni. */
	static <F extends SectionFragment & TabLayout.OnTabSelectedListener> TreeMap<Long, String> creaSchedeGiorni(F fragment, String idEvento, String tag1, String tag2, int coloreTesti, int coloreSfondo) {
		// The bound on F lets one object both create the tabs (SectionFragment) and receive their
		// selection events.
		TreeMap<Long, String> giorni = getGiorni(getSessioni(fragment.getActivity(), idEvento, tag1, tag2));
		String[] etichette = new String[giorni.size()];
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(fragment.getActivity());
		int i = 0;
		for (Long giorno : giorni.keySet())
			etichette[i++] = dateFormat.format(new java.util.Date(giorno));
		fragment.createTabs(etichette, coloreTesti, coloreSfondo);
		i = 0;
		for (String giorno : giorni.values())
			fragment.getTab(i++).setTag(giorno);
		fragment.setTabListener(fragment);
		return giorni;
	}

	/** Le sessioni dell'evento filtrate per tag. */
	static ArrayList<BeanInterface> getSessioni(Context context, String idEvento, String tag1, String tag2) {
		SessioniBean sessione = new SessioniBean();
		sessione.set_ID_EVENTO(idEvento);
		sessione.setTag1(tag1);
		sessione.setTag2(tag2);
		// createSelectByTag builds the query from the bean's tag fields. The database is read
		// again on every call, including each tab switch.
		return TCDBHelper.getInstance(context).getDatasFromQuery(sessione, sessione.createSelectByTag());
	}

	/** I giorni (D_SESSIONE) delle sessioni, in ordine di data. */
	static TreeMap<Long, String> getGiorni(ArrayList<BeanInterface> sessioni) {
		TreeMap<Long, String> giorni = new TreeMap<>();
		// D_SESSIONE is parsed as dd/MM/yyyy HH:mm:ss. Sessions with the same day text collapse to
		// one key, and unparsable values are logged and skipped, so they get no tab. Example:
		// "05/03/2020 00:00:00" from three sessions yields one entry keyed by its epoch
		// milliseconds.
		SimpleDateFormat parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		for (BeanInterface bean : sessioni) {
			String giorno = ((SessioniBean) bean).get_D_SESSIONE();
			try {
				giorni.put(parseFormat.parse(giorno).getTime(), giorno);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return giorni;
	}

	private void mostraSessioni(String giorno, String idSala) {
		ArrayList<BeanInterface> sessioni = new ArrayList<>();
		for (BeanInterface bean : getSessioni(getActivity(), idEvento, tag1, tag2)) {
			SessioniBean sessione = (SessioniBean) bean;
			// A null day or room means no restriction on that field. Matching is exact string
			// equality, so the day must equal the stored D_SESSIONE text, as the tab tags do.
			if ((giorno == null || giorno.equals(sessione.get_D_SESSIONE())) && (idSala == null || idSala.equals(sessione.get_ID_SALA())))
				sessioni.add(sessione);
		}
		setListAdapter(new ProgrammaNuovoSessioniAdapter(getActivity(), sessioni));
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// The tag was set in creaSchedeGiorni to the day's D_SESSIONE string; selecting a tab
		// shows all rooms of that day.
		mostraSessioni(tab.getTag().toString(), null);
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// mCallback is inherited from SectionFragment; the cast holds because the list adapter
		// holds only sessions.
		SessioneDettaglioFragment.apriSessione(this, mCallback, ((SessioniBean) l.getItemAtPosition(position)).get_ID_SESSIONE());
	}

	@Override
	protected void refreshContent() {
		// Called here off the main thread, aggiornaProgramma does its download inline and posts
		// the callback to the main thread, where views may be touched.
		new Thread(new Runnable() {
			@Override
			public void run() {
				MenuProgrammaFragment.aggiornaProgramma(getActivity(), idEvento, new Runnable() {
					@Override
					public void run() {
						// the user may have left the screen during the update
						if (getActivity() == null)
							return;
						// caricaDati runs again in full, so without a filter the day tabs are
						// rebuilt from the updated data through creaSchedeGiorni.
						caricaDati();
						// Stops the refresh spinner; after the early return above, a detached
						// fragment's spinner is left as it was.
						mSwipeRefreshLayout.setRefreshing(false);
					}
				});
			}
		}).start();
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}
}
