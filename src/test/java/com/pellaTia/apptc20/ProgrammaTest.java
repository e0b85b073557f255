/*
 * Robolectric tests that open event 1 in ContainerActivity, go to its programme list and check day
 * tabs, sort orders, search, session and talk screens, favourites, the synoptic grid and the
 * room-status screen. Each test starts the backend in setUp and closes it in fine. apriEvento
 * writes the event id to preferences before building the activity, and apriProgramma adds the
 * drawer choice and waits for a filled list. Some tests edit the backend's DOM items before
 * opening the programme, so the first load already carries the change. Others edit them after
 * loading, so the change can only come through a refresh or an update check.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.PlanFragment;
import com.pellaTia.apptc20.fragments.ProgrammaFragment;
import com.pellaTia.apptc20.fragments.ProgrammaRelazioneContainerFragment;
import com.pellaTia.apptc20.fragments.RelazioneSpecificaFragment;
import com.pellaTia.apptc20.fragments.SituazioneSaleFragment;
import com.pellaTia.apptc20.sinottico.SinotticoFragment;
import com.pellaTia.stubs.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The programme (PROGRAMMA) of event 1: days, orders, search, sessions, favourites, synoptic, room status. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammaTest {

	/**
	 * The app's private preference file; the event id must be written here before the activity is
	 * built, because the activity reads it when it is created.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	/**
	 * Kept so a test can drive this activity through pause, stop and destroy before opening a
	 * second one.
	 */
	private ActivityController<ContainerActivity> controllo;
	private ContainerActivity evento;

	@Before
	public void setUp() {
		TestSupport.startBackend();
	}

	@After
	public void fine() {
		TestSupport.fineLavori();
	}

	/** Opens event 1 on its HOME. */
	private void apriEvento() {
		// commit writes synchronously, so both values are stored by the time setup below creates
		// the activity; the boolean's key ends with the event id.
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "1").putBoolean("com.pellaTia.apptc20.fMenuBottoni1", false).commit();
		// setup runs create, start, resume and makes the activity visible.
		controllo = Robolectric.buildActivity(ContainerActivity.class).setup();
		evento = controllo.get();
		// The home screen can appear after setup returns, so the test waits for it before using
		// the drawer.
		TestSupport.idleUntil(() -> inContenitore() instanceof HomeFragment);
	}

	/** Opens event 1 and taps the PROGRAMMA entry of its drawer menu. */
	private ProgrammaFragment apriProgramma() {
		apriEvento();
		ProgrammaCartaceoTest.scegli(evento, "Programma");
		// The wait also needs a non-empty adapter, because the rows arrive after the fragment is
		// attached and the tests index them directly.
		TestSupport.idleUntil(() -> inContenitore() instanceof ProgrammaFragment && ((ProgrammaFragment) inContenitore()).getListAdapter() != null
				&& ((ProgrammaFragment) inContenitore()).getListAdapter().getCount() > 0);
		return (ProgrammaFragment) inContenitore();
	}

	private Fragment inContenitore() {
		// Each screen replaces the fragment in this container, so tests identify the current
		// screen by this fragment's class.
		return evento.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static String testo(View riga, int id) {
		return ((TextView) riga.findViewById(id)).getText().toString();
	}

	private static View riga(ListAdapter adapter, int i) {
		// With a null convertView each call inflates a new row, so a row can only show leftovers
		// when a test passes an old row in on purpose.
		return adapter.getView(i, null, null);
	}

	private void ordina(int voce) {
		// Taps options-menu item voce. Judging by the assertions, 0 sorts by time from the first
		// day, 1 groups by room, 2 lists speakers and 3 lists favourite talks.
		shadowOf(evento).clickMenuItem(voce);
	}

	@Test
	public void programmaPerGiornoOrdineRicercaESessione() {
		ProgrammaFragment programma = apriProgramma();
		// The fixture has two days, hence two tabs. The room-status button stays hidden because
		// neither day is today, unlike in situazioneSaleSoloDuranteLEvento.
		assertEquals(2, programma.getTabLayout().getTabCount());
		assertEquals("12/10/2030", programma.getTabLayout().getTabAt(0).getText().toString());
		assertEquals(View.GONE, programma.getView().findViewById(R.id.btn_situazione_sale).getVisibility());
		ListAdapter adapter = programma.getListAdapter();
		// The first day has four sessions. Sorted by time, the header shows the start time and the
		// info line shows the room.
		assertEquals(4, adapter.getCount());
		assertEquals("Apertura dei lavori", testo(riga(adapter, 0), R.id.titolo_sessione));
		assertEquals("09:00", testo(riga(adapter, 0), R.id.programma_header));
		assertEquals("Sala Rossa", testo(riga(adapter, 0), R.id.info_sessione));
		assertEquals(View.VISIBLE, riga(adapter, 1).findViewById(R.id.icona_attionline).getVisibility());
		// a recycled row loses the icons of the session it showed before
		assertEquals(View.GONE, adapter.getView(0, riga(adapter, 1), null).findViewById(R.id.icona_attionline).getVisibility());

		// Selecting the second tab swaps in the adapter for that day, which has two sessions.
		programma.getTabLayout().getTabAt(1).select();
		assertEquals(2, programma.getListAdapter().getCount());
		assertEquals("Imaging cardiaco", testo(riga(programma.getListAdapter(), 0), R.id.titolo_sessione));
		// back from one of its sessions, the second day is still the one shown and selected
		programma.getListView().performItemClick(riga(programma.getListAdapter(), 0), 0, 0);
		TestSupport.idleUntil(() -> inContenitore() instanceof ProgrammaRelazioneContainerFragment);
		evento.getFragmentManager().popBackStackImmediate();
		// The list is rebuilt after the pop, so the wait also needs two tabs and no loading
		// dialog; checking the selected tab sooner could read a screen still being built.
		TestSupport.idleUntil(() -> programma.getView() != null && programma.getTabLayout().getTabCount() == 2 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, programma.getTabLayout().getSelectedTabPosition());
		assertEquals("Imaging cardiaco", testo(riga(programma.getListAdapter(), 0), R.id.titolo_sessione));

		// Sorted by room, the roles of the two labels swap: the header now holds the room and the
		// info line holds the time.
		ordina(1);
		adapter = programma.getListAdapter();
		assertEquals("Sala Blu", testo(riga(adapter, 0), R.id.programma_header));
		assertEquals("09:00", testo(riga(adapter, 0), R.id.info_sessione));
		assertEquals("Sala Verde", testo(riga(adapter, 1), R.id.programma_header));

		// sorting by time again starts from the first day
		ordina(0);
		assertEquals(0, programma.getTabLayout().getSelectedTabPosition());
		assertEquals("Apertura dei lavori", testo(riga(programma.getListAdapter(), 0), R.id.titolo_sessione));

		// the search finds a session by the surname of one of its speakers
		SearchView ricerca = (SearchView) ((Toolbar) evento.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_search).getActionView();
		// Passing true submits the query, which replaces the list with the single matching
		// session.
		ricerca.setQuery("verdi", true);
		adapter = programma.getListAdapter();
		assertEquals(1, adapter.getCount());
		assertEquals("Cardiologia interventistica", testo(riga(adapter, 0), R.id.titolo_sessione));

		programma.getListView().performItemClick(riga(adapter, 0), 0, 0);
		TestSupport.idleUntil(() -> inContenitore() instanceof ProgrammaRelazioneContainerFragment && inContenitore().getView() != null);
		View sessione = inContenitore().getView();
		assertEquals("Cardiologia interventistica", testo(sessione, R.id.sessione_titolo));
		// The session screen prefixes the room with "Sala: "; the same format appears on the talk
		// screen in relatoriEPreferiti.
		assertEquals("Sala: Sala Verde", testo(sessione, R.id.relazione_sala));
		ListAdapter relazioni = ((ListView) sessione.findViewById(R.id.lista_relazioni)).getAdapter();
		assertEquals(2, relazioni.getCount());
		assertEquals("Valvole percutanee", testo(riga(relazioni, 1), R.id.titolo_relazione));

		// The plan button passes the room name and the plan image path to PlanFragment as
		// arguments.
		sessione.findViewById(R.id.btn_planimetria).performClick();
		TestSupport.idleUntil(() -> inContenitore() instanceof PlanFragment);
		assertEquals("Sala Verde", inContenitore().getArguments().getString("plan_titolo"));
		assertEquals("img/planimetria.png", inContenitore().getArguments().getString("plan_URL"));
	}

	@Test
	public void trascinandoSiRicaricaDalServer() throws Exception {
		ProgrammaFragment programma = apriProgramma();
		((Element) StandInBackend.items("programma").item(0)).getElementsByTagName("Description").item(0).setTextContent("Apertura rinviata");
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) programma.getView().findViewById(R.id.section_swipe);
		// mListener is a private field of SwipeRefreshLayout. Reflection fetches the listener the
		// fragment registered and calls onRefresh on it directly, with no drag gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		TestSupport.idleUntil(() -> "Apertura rinviata".equals(testo(riga(programma.getListAdapter(), 0), R.id.titolo_sessione)));
		// Once the reloaded rows show, the refresh spinner must be off.
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void unAggiornamentoDelProgrammaSiVedeNellaListaAperta() throws Exception {
		apriProgramma();
		// The loading dialog of the first screen, checked at the end to be closed.
		Dialog caricamento = ShadowDialog.getLatestDialog();
		// Destroys the first activity, so only the second one should react to the update.
		controllo.pause().stop().destroy();
		ProgrammaFragment programma = apriProgramma();
		// The app stores an update date per event, with the event id as the key suffix. The check
		// must not run before this date exists.
		TestSupport.idleUntil(() -> prefs.getString("com.pellaTia.apptc20.UPDATE_DATE1", null) != null);
		Element sessioni = (Element) ((Element) StandInBackend.items("programma").item(0)).getElementsByTagName("Sessioni").item(0);
		// A deep clone of the first session, given id 99, a new title and an 18:00 start, so it
		// becomes a fifth row sorted last.
		Element nuova = (Element) sessioni.getFirstChild().cloneNode(true);
		nuova.setAttribute("id", "99");
		nuova.getElementsByTagName("_ID_SESSIONE").item(0).setTextContent("99");
		nuova.getElementsByTagName("Description").item(0).setTextContent("Sessione aggiunta");
		nuova.getElementsByTagName("_ORA_INIZIO").item(0).setTextContent("18:00");
		sessioni.appendChild(nuova);
		// Records an inserted AGGIORNAMENTI row for event 1, section PROGRAMMA, with a URL-encoded
		// modification timestamp.
		TestSupport.modifica("model.do?model=AGGIORNAMENTI&fun=upd&!nativeeditor_status=inserted"
				+ "&_ID_EVENTO=1&_COD_SEZIONE=PROGRAMMA&_V_D_MODIFICA=01%2F01%2F2030%2012%3A00%3A00");
		// After the next update check the open list must grow to five rows without being reopened.
		TestSupport.prossimoControllo();
		TestSupport.idleUntil(() -> programma.getListAdapter().getCount() == 5);
		assertEquals("Sessione aggiunta", testo(riga(programma.getListAdapter(), 4), R.id.titolo_sessione));
		// the programme of the event screen closed before does not load again
		assertFalse(caricamento.isShowing());
	}

	@Test
	public void senzaIlFileDelProgrammaLaListaVuotaNonSiBlocca() {
		apriEvento();
		// The backend stops after the home screen has loaded, so the programme request fails.
		StandInBackend.stop();
		ProgrammaCartaceoTest.scegli(evento, "Programma");
		TestSupport.idleUntil(() -> inContenitore() instanceof ProgrammaFragment && ((ProgrammaFragment) inContenitore()).getListAdapter() != null);
		// No loading dialog may stay open over the empty list.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Runs sort modes 0 to 3 on the empty list; the test passes as long as none of them
		// throws.
		for (int voce = 0; voce < 4; voce++)
			ordina(voce);
	}

	@Test
	public void unaSessioneInUnaSalaSenzaPlanimetriaSiApre() {
		// Removes the second Planimetria element before the first load, so the session in row 1
		// has a room with no plan.
		Node pianta = ((Element) StandInBackend.items("programma").item(0)).getElementsByTagName("Planimetria").item(1);
		pianta.getParentNode().removeChild(pianta);
		ProgrammaFragment programma = apriProgramma();
		programma.getListView().performItemClick(riga(programma.getListAdapter(), 1), 1, 1);
		TestSupport.idleUntil(() -> inContenitore() instanceof ProgrammaRelazioneContainerFragment && inContenitore().getView() != null);
		assertEquals("Cardiologia interventistica", testo(inContenitore().getView(), R.id.sessione_titolo));
		// With no plan for the room, the plan button is hidden instead of leading to an empty
		// plan.
		assertEquals(View.GONE, inContenitore().getView().findViewById(R.id.btn_planimetria).getVisibility());
	}

	@Test
	public void relatoriEPreferiti() {
		ProgrammaFragment programma = apriProgramma();
		// The speaker order puts a letter header above each name, and hides the day tabs because
		// this list is not split by day.
		ordina(2);
		ListAdapter relatori = programma.getListAdapter();
		assertEquals(4, relatori.getCount());
		assertEquals("B", testo(riga(relatori, 0), R.id.informazioni_header));
		assertEquals("Bianchi Laura", testo(riga(relatori, 0), R.id.info2_list_item_title));
		assertEquals(View.GONE, programma.getTabLayout().getVisibility());

		// Verdi Giulia: her two talks, the first marked as favourite by its star
		programma.getListView().performItemClick(riga(relatori, 3), 3, 3);
		TestSupport.idleUntil(() -> inContenitore() instanceof ProgrammaRelazioneContainerFragment && inContenitore().getView() != null);
		assertEquals("Giulia Verdi", testo(inContenitore().getView(), R.id.relatore_nome));
		ListView relazioni = (ListView) inContenitore().getView().findViewById(R.id.lista_relazioni);
		assertEquals(2, relazioni.getAdapter().getCount());
		View prima = riga(relazioni.getAdapter(), 0);
		assertEquals("Valvole percutanee", testo(prima, R.id.titolo_relazione));
		// Starring stores true under the talk id "3" in the separate relatori preference file.
		prima.findViewById(R.id.cb_star).performClick();
		SharedPreferences preferiti = RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
		assertTrue(preferiti.getBoolean("3", false));

		// back (Robolectric's Activity.onBackPressed only finishes): the platform pops the back stack
		evento.getFragmentManager().popBackStackImmediate();
		// the list comes back in the speakers' order and its loading dialog goes
		TestSupport.idleUntil(() -> inContenitore() == programma && programma.getView() != null && !ShadowDialog.getLatestDialog().isShowing());
		// The favourites order lists only the single starred talk.
		ordina(3);
		ListAdapter lista = programma.getListAdapter();
		assertEquals(1, lista.getCount());
		assertEquals("Valvole percutanee", testo(riga(lista, 0), R.id.titolo_relazione));
		programma.getListView().performItemClick(riga(lista, 0), 0, 0);
		TestSupport.idleUntil(() -> inContenitore() instanceof RelazioneSpecificaFragment && inContenitore().getView() != null);
		View relazione = inContenitore().getView();
		assertEquals("Valvole percutanee", testo(relazione, R.id.titolo_relazione));
		assertEquals("Verdi Giulia", testo(relazione, R.id.relatore));
		assertEquals("12/10/2030  10:15", testo(relazione, R.id.relazione_data_e_ora));
		assertEquals("Sala: Sala Verde", testo(relazione, R.id.relazione_sala));
		CheckBox stella = (CheckBox) relazione.findViewById(R.id.cb_star);
		assertTrue(stella.isChecked());
		// The default of true makes the assertion pass only if the key is now false or gone.
		stella.performClick();
		assertFalse(preferiti.getBoolean("3", true));
	}

	@Test
	public void sinotticoPerSalaEOrario() {
		ProgrammaFragment programma = apriProgramma();
		// The synoptic button opens SinotticoFragment for the first day.
		programma.getView().findViewById(R.id.sinottico_btn).performClick();
		TestSupport.idleUntil(() -> inContenitore() instanceof SinotticoFragment && inContenitore().getView() != null);
		LinearLayout griglia = (LinearLayout) inContenitore().getView().findViewById(R.id.griglia_sinottico);
		// The first day's grid has three children. Child 1 is a room column: its first child is
		// the room name, and its second is the group of session cells.
		assertEquals(3, griglia.getChildCount());
		ViewGroup salaRossa = (ViewGroup) griglia.getChildAt(1);
		assertEquals("Sala Rossa", ((TextView) salaRossa.getChildAt(0)).getText().toString());
		ViewGroup celle = (ViewGroup) salaRossa.getChildAt(1);
		assertEquals(2, celle.getChildCount());
		assertTrue(((TextView) celle.getChildAt(1)).getText().toString().contains("Tavola rotonda"));
		// 09:00 is the top of the day: the 11:00 session starts 120 minutes (2dp each) lower
		float dp = evento.getResources().getDisplayMetrics().density;
		// topMargin is truncated to int: with density 1.0 the offset is 240 px, with density 1.5
		// it is 360 px.
		assertEquals((int) (120 * 2 * dp), ((ViewGroup.MarginLayoutParams) celle.getChildAt(1).getLayoutParams()).topMargin);

		((ViewGroup) inContenitore().getView().findViewById(R.id.giorni_sinottico)).getChildAt(1).performClick();
		assertEquals(2, griglia.getChildCount());
	}

	@Test
	public void situazioneSaleSoloDuranteLEvento() {
		// the first day becomes today, with its first session under way all day
		String oggi = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		// Only elements whose first child is a text node are changed, so a parent element whose
		// joined text happened to match would not be rewritten.
		NodeList campi = ((Element) StandInBackend.items("programma").item(0)).getElementsByTagName("*");
		for (int i = 0; i < campi.getLength(); i++)
			if (campi.item(i).getFirstChild() instanceof org.w3c.dom.Text && "12/10/2030".equals(campi.item(i).getTextContent()))
				campi.item(i).setTextContent(oggi);
		Element sessione = (Element) ((Element) StandInBackend.items("programma").item(0)).getElementsByTagName("Sessioni").item(0).getFirstChild();
		// A span of 00:00 to 23:59 keeps this session under way at any time the test runs.
		sessione.getElementsByTagName("_ORA_INIZIO").item(0).setTextContent("00:00");
		sessione.getElementsByTagName("_ORA_FINE").item(0).setTextContent("23:59");

		ProgrammaFragment programma = apriProgramma();
		View bottone = programma.getView().findViewById(R.id.btn_situazione_sale);
		// The room-status button shows now that one programme day is today.
		assertEquals(View.VISIBLE, bottone.getVisibility());
		bottone.performClick();
		TestSupport.idleUntil(() -> inContenitore() instanceof SituazioneSaleFragment && ((ListFragment) inContenitore()).getListAdapter() != null);
		ListAdapter sale = ((ListFragment) inContenitore()).getListAdapter();
		// Three rooms are listed. Row 1 shows the running session's times and title, and a room
		// with nothing running shows the fixed no-session text.
		assertEquals(3, sale.getCount());
		View rossa = riga(sale, 1);
		assertEquals("Sala Rossa", testo(rossa, android.R.id.text1));
		assertEquals("00:00 - 23:59  Apertura dei lavori", testo(rossa, android.R.id.text2));
		assertEquals("Nessuna sessione in corso", testo(riga(sale, 0), android.R.id.text2));
	}
}
