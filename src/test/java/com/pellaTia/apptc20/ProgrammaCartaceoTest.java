/*
 * Exercises the printed programme of event 1. MenuProgrammaFragment.aggiornaProgramma loads it
 * from the backend into the database read through TCDBHelper, and the drawer screens list it. The
 * static helpers apriEvento, scegli, inContenitore and testo are also used by EventSectionsTest.
 * The tests check room tabs by day and that the chosen day survives going back, the faculty list
 * with accented names and grouped roles, programme buttons tagged with their filter, search by
 * name, rows with no title or room, leaving a list during a refresh, an update file that changes a
 * session but keeps the user's note, and logEvent writing an analytics row.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.AnalyticsBean;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.programmaNuovo.DettaglioPersonaFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaPersoneFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaSaleFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaSessioniFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The printed programme: loaded into SQLite from the backend, its lists, search, updates; logEvent. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammaCartaceoTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

	@Before
	public void setUp() {
		TestSupport.startBackend();
		// Each test starts from event 1 being selected.
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "1").commit();
	}

	@After
	public void fine() {
		TestSupport.fineLavori();
	}

	/** Event 1 with its left menu, the first entry (home) open. */
	static ContainerActivity apriEvento() {
		ContainerActivity evento = Robolectric.buildActivity(ContainerActivity.class).setup().get();
		// Polls until home is in the container, so callers start from the home screen.
		TestSupport.idleUntil(() -> inContenitore(evento) instanceof HomeFragment);
		return evento;
	}

	static Fragment inContenitore(ContainerActivity evento) {
		return evento.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Taps the left menu entry with that title. */
	static void scegli(ContainerActivity evento, String voce) {
		// Entries are matched by their adapter item's toString. The click goes through the
		// ListView's shadow, and an AssertionError names any entry that is not found.
		ListView menu = ((ListFragment) evento.getFragmentManager().findFragmentById(R.id.left_drawer)).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (voce.equals(menu.getAdapter().getItem(i).toString())) {
				shadowOf(menu).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no menu entry " + voce);
	}

	static String testo(ListAdapter adapter, int posizione, ListView parent, int id) {
		// A fresh row view is built with no view to recycle, so positions off screen can be read
		// too.
		return ((TextView) adapter.getView(posizione, null, parent).findViewById(id)).getText().toString();
	}

	static void caricaProgramma(Context context) {
		// aggiornaProgramma reports completion through the callback. The AtomicBoolean lets the
		// poll see that, because a lambda cannot set a local boolean.
		AtomicBoolean fatto = new AtomicBoolean();
		MenuProgrammaFragment.aggiornaProgramma(context, "1", () -> fatto.set(true));
		TestSupport.idleUntil(fatto::get);
	}

	private static SessioniBean sessione(Context context, String id) {
		SessioniBean sessione = new SessioniBean();
		sessione.set_ID_EVENTO("1");
		sessione.set_ID_SESSIONE(id);
		// The bean acts as a filter on the event and session ids, and the first match is returned.
		// get(0) throws IndexOutOfBoundsException if nothing matches.
		return (SessioniBean) TCDBHelper.getInstance(context).getDatas(sessione).get(0);
	}

	@Test
	public void leSaleLaFacultyELeSessioniDiUnaSala() {
		ContainerActivity evento = apriEvento();
		scegli(evento, "Sale");
		TestSupport.idleUntil(() -> inContenitore(evento) instanceof ListaSaleFragment && ((ListaSaleFragment) inContenitore(evento)).getListAdapter() != null);
		ListaSaleFragment sale = (ListaSaleFragment) inContenitore(evento);
		ListView lista = sale.getListView();
		// The first day lists three rooms, and the tab layout has two days.
		assertEquals(3, lista.getAdapter().getCount());
		assertEquals("Sala A", ((TextView) lista.getAdapter().getView(0, null, lista)).getText().toString());
		assertEquals("Sala C", ((TextView) lista.getAdapter().getView(2, null, lista)).getText().toString());
		assertEquals(2, sale.getTabLayout().getTabCount());

		// second day, by its tab, Sala A
		View giorno2 = sale.getTab(1).view;
		assertTrue(giorno2.isShown());
		giorno2.performClick();
		shadowOf(lista).performItemClick(0);
		TestSupport.idleUntil(() -> inContenitore(evento) instanceof ListaSessioniFragment);
		ListaSessioniFragment sessioni = (ListaSessioniFragment) inContenitore(evento);
		TestSupport.idleUntil(() -> sessioni.getListAdapter() != null);
		assertEquals(1, sessioni.getListAdapter().getCount());
		assertEquals("Cardiologia interventistica", testo(sessioni.getListAdapter(), 0, sessioni.getListView(), R.id.sessione_titolo));

		// Back (the platform's Back pops the back stack; Robolectric's only finishes): the rooms show the day picked before, and a room opens that day's sessions
		evento.getFragmentManager().popBackStackImmediate();
		TestSupport.idleUntil(() -> inContenitore(evento) instanceof ListaSaleFragment && ((ListaSaleFragment) inContenitore(evento)).getListAdapter() != null);
		ListaSaleFragment saleDiNuovo = (ListaSaleFragment) inContenitore(evento);
		// The room list built again after going back still has tab 1 selected.
		assertEquals(1, saleDiNuovo.getTabLayout().getSelectedTabPosition());
		shadowOf(saleDiNuovo.getListView()).performItemClick(0);
		TestSupport.idleUntil(() -> inContenitore(evento) instanceof ListaSessioniFragment && ((ListaSessioniFragment) inContenitore(evento)).getListAdapter() != null);
		ListView sessioniDiNuovo = ((ListaSessioniFragment) inContenitore(evento)).getListView();
		assertEquals("Cardiologia interventistica", testo(sessioniDiNuovo.getAdapter(), 0, sessioniDiNuovo, R.id.sessione_titolo));

		scegli(evento, "Faculty");
		TestSupport.idleUntil(() -> inContenitore(evento) instanceof ListaPersoneFragment && ((ListaPersoneFragment) inContenitore(evento)).getListAdapter() != null);
		ListaPersoneFragment persone = (ListaPersoneFragment) inContenitore(evento);
		ListView listaPersone = persone.getListView();
		assertEquals(5, listaPersone.getAdapter().getCount());
		assertEquals("Bianchi Laura", testo(listaPersone.getAdapter(), 0, listaPersone, R.id.relatore_nome));
		// The accented name keeps its È, both in the name and in its section header.
		assertEquals("Èrcoli Luca", testo(listaPersone.getAdapter(), 1, listaPersone, R.id.relatore_nome));
		assertEquals("È", testo(listaPersone.getAdapter(), 1, listaPersone, R.id.relatore_header));
		// The role line gives the session kind and the number of sessions.
		assertTrue(testo(listaPersone.getAdapter(), 0, listaPersone, R.id.relatore_cosa_fa).contains("Relatori - 2"));
		// two kinds of session, each on its line
		String cosaFa = testo(listaPersone.getAdapter(), 1, listaPersone, R.id.relatore_cosa_fa);
		// The text is passed as the message so a failure shows the actual lines.
		assertTrue(cosaFa, cosaFa.contains("Moderatori - 1 sessione\n") && cosaFa.contains("Relatori - 1 sessione\n"));
		shadowOf(listaPersone).performItemClick(2);
		TestSupport.idleUntil(() -> inContenitore(evento) instanceof DettaglioPersonaFragment);
		TestSupport.idleUntil(() -> inContenitore(evento).getView() != null);
		ListView dettaglio = ((ListFragment) inContenitore(evento)).getListView();
		// The detail list holds one row for the person plus two more.
		assertEquals(1 + 2, dettaglio.getAdapter().getCount());
		assertEquals("Nicolò Ferrà - Ospedale di Torino", ((TextView) dettaglio.getAdapter().getView(0, null, dettaglio).findViewById(R.id.relatore_nome)).getText().toString());
	}

	/**
	 * Collects every clickable view tagged with a String, checking the view first and then its
	 * children, so, unlike raccogliBottoni, children of a match are visited too. Order is
	 * depth-first in layout order.
	 */
	private static List<View> bottoni(View v, List<View> bottoni) {
		if (v.hasOnClickListeners() && v.getTag() instanceof String)
			bottoni.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				bottoni(((ViewGroup) v).getChildAt(i), bottoni);
		return bottoni;
	}

	@Test
	public void iPulsantiDelProgrammaApronoLeListeDelLoroTag() {
		ContainerActivity evento = apriEvento();
		scegli(evento, "Programma cartaceo");
		TestSupport.idleUntil(() -> inContenitore(evento) instanceof MenuProgrammaFragment && inContenitore(evento).getView() != null
				&& bottoni(inContenitore(evento).getView(), new ArrayList<>()).size() == 7);
		View aritmologia = bottoni(inContenitore(evento).getView(), new ArrayList<>()).get(6);
		// The tag gives the filter: this button opens a session list with exactly one session.
		assertEquals("ORARIO#1", aritmologia.getTag());
		aritmologia.performClick();
		TestSupport.idleUntil(() -> inContenitore(evento) instanceof ListaSessioniFragment && ((ListFragment) inContenitore(evento)).getListAdapter() != null);
		ListaSessioniFragment sessioni = (ListaSessioniFragment) inContenitore(evento);
		assertEquals(1, sessioni.getListAdapter().getCount());
		assertEquals("Aritmie: novità 2020", testo(sessioni.getListAdapter(), 0, sessioni.getListView(), R.id.sessione_titolo));
	}

	@Test
	public void laRicercaTrovaUnaPersonaDalNomeAccentato() {
		ContainerActivity evento = apriEvento();
		caricaProgramma(context);
		Fragment home = inContenitore(evento);
		// A PopupMenu supplies a Menu outside the action bar. The programme's action bar menu is
		// inflated into it so creaRicerca can attach its SearchView there.
		Menu menu = new PopupMenu(evento, home.getView()).getMenu();
		evento.getMenuInflater().inflate(R.menu.programma_actionbar_menu, menu);
		MenuProgrammaFragment.creaRicerca(menu, evento, 0, 0, home, evento);
		SearchView ricerca = (SearchView) menu.findItem(R.id.action_search).getActionView();

		// Passing true submits the query, and the results appear in an AlertDialog list.
		ricerca.setQuery("Nicolò", true);
		AlertDialog risultati = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListAdapter righe = risultati.getListView().getAdapter();
		assertEquals(2, righe.getCount());
		// Result 1 lists the person as surname then name, and tapping it opens that person's
		// detail with idPersona "3".
		assertEquals("Ferrà Nicolò", righe.getItem(1).toString().trim());
		shadowOf(risultati.getListView()).performItemClick(1);
		TestSupport.idleUntil(() -> inContenitore(evento) instanceof DettaglioPersonaFragment);
		assertEquals("3", inContenitore(evento).getArguments().getString("idPersona"));

		ricerca.setQuery("Nessuno", true);
		// With no match, the dialog's title is the no-results string.
		AlertDialog nessuno = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(context.getString(R.string.norisultatiricerca), shadowOf(nessuno).getTitle().toString());
	}

	@Test
	public void unaSessioneSenzaTitoloNeSalaNonFermaSaleERicerca() {
		ContainerActivity evento = apriEvento();
		caricaProgramma(context);
		// Adds a session with room 9 and a date but no title, plus a relation that has only its
		// ids. Rooms then show four rows with Sala A still first, and the search still returns two
		// results.
		SessioniBean sessione = new SessioniBean();
		sessione.set_ID_EVENTO("1");
		sessione.set_ID_SESSIONE("9");
		sessione.set_ID_SALA("9");
		sessione.setValore("D_SESSIONE", "12/03/2020 00:00:00");
		TCDBHelper.getInstance(context).insertInTable(sessione);
		RelazioniBean relazione = new RelazioniBean();
		relazione.set_ID_EVENTO("1");
		relazione.set_ID_RELAZIONE("9");
		TCDBHelper.getInstance(context).insertInTable(relazione);

		scegli(evento, "Sale");
		TestSupport.idleUntil(() -> inContenitore(evento) instanceof ListaSaleFragment && ((ListaSaleFragment) inContenitore(evento)).getListAdapter() != null);
		ListView lista = ((ListaSaleFragment) inContenitore(evento)).getListView();
		assertEquals(4, lista.getAdapter().getCount());
		assertEquals("Sala A", ((TextView) lista.getAdapter().getView(0, null, lista)).getText().toString());

		Menu menu = new PopupMenu(evento, lista).getMenu();
		evento.getMenuInflater().inflate(R.menu.programma_actionbar_menu, menu);
		MenuProgrammaFragment.creaRicerca(menu, evento, 0, 0, inContenitore(evento), evento);
		((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("Nicolò", true);
		assertEquals(2, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter().getCount());
	}

	@Test
	public void lasciandoUnaListaMentreSiAggiornaLaNuovaSchermataResta() throws Exception {
		ContainerActivity evento = apriEvento();
		// SwipeRefreshLayout's private mListener is read by reflection so a refresh can start
		// without a swipe gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// For each list, the test opens it, starts a refresh and switches to Home at once. After
		// fineLavori, home must still be shown, so the end of the refresh must not bring the list
		// back.
		for (String voce : new String[]{"Faculty", "Sale"}) {
			scegli(evento, voce);
			TestSupport.idleUntil(() -> inContenitore(evento) instanceof ListFragment && ((ListFragment) inContenitore(evento)).getListAdapter() != null);
			((SwipeRefreshLayout.OnRefreshListener) listener.get(inContenitore(evento).getView().findViewById(R.id.section_swipe))).onRefresh();
			scegli(evento, "Home");
			TestSupport.fineLavori();
			assertTrue(inContenitore(evento) instanceof HomeFragment);
		}
	}

	@Test
	public void unFileDiModificheCambiaLaSessioneETieneLaNota() {
		caricaProgramma(context);
		assertEquals("Scompenso cardiaco", sessione(context, "3").get_TITOLO());
		// The first load stores the programme's date under dProgramma.1.
		assertEquals("01/03/2020 10:00:00", prefs.getString("com.pellaTia.apptc20.dProgramma.1", null));
		SessioniBean nota = new SessioniBean();
		nota.set_ID_EVENTO("1");
		nota.set_ID_SESSIONE("3");
		nota.set_NOTE("da vedere");
		// A bean holding only the ids and NOTE updates that session, and the return value counts
		// the rows changed.
		assertEquals(1, TCDBHelper.getInstance(context).updateBeanInDB(nota, false));

		// The second load applies the changes: new title and start time, the note kept, and the
		// stored date moved on. Five sessions remain, so the update adds no duplicate rows.
		caricaProgramma(context);
		SessioniBean aggiornata = sessione(context, "3");
		assertEquals("Scompenso cardiaco: nuove linee guida", aggiornata.get_TITOLO());
		assertEquals("12/03/2020 10:30:00", aggiornata.get_D_ORA_INIZIO());
		assertEquals("da vedere", aggiornata.get_NOTE());
		assertEquals("05/03/2020 18:00:00", prefs.getString("com.pellaTia.apptc20.dProgramma.1", null));
		SessioniBean tutte = new SessioniBean();
		tutte.set_ID_EVENTO("1");
		assertEquals(5, TCDBHelper.getInstance(context).getDatas(tutte).size());
	}

	@Test
	public void logEventSalvaLaSuaRiga() {
		// get() without setup() returns the activity without running its lifecycle, and logEvent
		// is called on it directly.
		ContainerActivity evento = Robolectric.buildActivity(ContainerActivity.class).get();
		evento.logEvent("Sale", "PROGRAMMA_CARTACEO", "apertura", 3);
		// An empty AnalyticsBean used as the filter returns every analytics row, and exactly one
		// is expected. The int value 3 comes back as the string "3".
		ArrayList<BeanInterface> righe = TCDBHelper.getInstance(context).getDatas(new AnalyticsBean());
		assertEquals(1, righe.size());
		AnalyticsBean riga = (AnalyticsBean) righe.get(0);
		assertEquals("Sale", riga.get_EVENT_LABEL());
		assertEquals("PROGRAMMA_CARTACEO", riga.get_EVENT_CATEGORY());
		assertEquals("apertura", riga.get_EVENT_ACTION());
		assertEquals("3", riga.get_EVENT_VALUE());
	}
}
