/*
 * Drives ContainerActivity for events 1, 2 and 3 and checks what its screen shows and what it
 * stores. Each test writes the preference keys the activity reads for an event: the selected id,
 * whether the menu uses buttons, and the title. It then builds the activity and polls with
 * TestSupport.idleUntil until the asynchronous loading reaches the state it expects. The cases
 * cover the left drawer menu and its help dialog, the sliding button panel and clearing of a
 * remembered badge, a panel built from edited section data, and the ads activity started for event
 * 3, both when it is cancelled and across a rotation. setUp and fine wrap every test with
 * TestSupport's backend start and its fineLavori call.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSinistra;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.stubs.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The event screen: ContainerActivity with the drawer menu or the button panel, and its ads. */
@RunWith(RobolectricTestRunner.class)
public class EventScreenTest {

	/**
	 * This is the same preferences file the activity reads, so values written here act as its
	 * input.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

	@Before
	public void setUp() {
		TestSupport.startBackend();
	}

	@After
	public void fine() {
		TestSupport.fineLavori();
	}

	/** The preferences PreLoginActivity leaves for a single event. */
	private ContainerActivity apriEvento(String idEvento, boolean menuBottoni, String titolo) {
		// The menu and title keys carry the event id as a suffix, so each event keeps its own
		// values, while ID_EVENTO picks the event to load. commit writes synchronously, so the
		// values are in place before setup() runs onCreate.
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", idEvento)
				.putBoolean("com.pellaTia.apptc20.fMenuBottoni" + idEvento, menuBottoni)
				.putString("com.pellaTia.apptc20.titoloEvento" + idEvento, titolo).commit();
		// setup() takes the activity through create, start, resume and visible. The data still
		// arrive later, so callers poll for them.
		return Robolectric.buildActivity(ContainerActivity.class).setup().get();
	}

	private static Fragment inContenitore(Activity a) {
		// Returns the fragment now in the main container, or null while none has been placed
		// there.
		return a.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Counts the sezionieventi items whose first child's text equals idEvento, which gives the
	 * number of drawer rows expected. For example, items whose first children read 1, 1 and 2 give
	 * 2 for "1".
	 */
	private static int vociDelMenu(String idEvento) {
		int n = 0;
		NodeList voci = StandInBackend.items("sezionieventi");
		for (int i = 0; i < voci.getLength(); i++) {
			if (voci.item(i).getFirstChild().getTextContent().equals(idEvento)) {
				n++;
			}
		}
		return n;
	}

	private static int colore(View v) {
		// Returns 0 for a missing or non-colour background, because instanceof is false on null. A
		// colour comparison then fails instead of throwing.
		return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
	}

	@Test
	public void menuASinistraApreLaHomeESceglieLeSezioni() {
		// With HAHELP set, the test expects the help dialog about the left menu to appear once the
		// event has loaded.
		prefs.edit().putBoolean("com.pellaTia.apptc20.HAHELP", true).commit();
		ContainerActivity evento = apriEvento("1", false, "Congresso di Cardiologia 2020");
		// For an event with the drawer menu, the button that forgets the badge stays hidden.
		assertEquals(View.GONE, evento.findViewById(R.id.clear_barcode).getVisibility());
		// A single poll covers several asynchronous results: home in place, parser loaded, toolbar
		// coloured from the event, and the help dialog shown. String.valueOf keeps a null message
		// from throwing while the loop waits.
		TestSupport.idleUntil(() -> inContenitore(evento) instanceof HomeFragment && evento.getParser() != null
				&& colore(evento.findViewById(R.id.my_toolbar)) == Color.parseColor("#6A1B9A") && ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Apri il menu a sinistra"));
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		// The main looper is idled after the click so the button's handler has run before
		// VISTOHELPAPP is read.
		help.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("com.pellaTia.apptc20.VISTOHELPAPP", false));
		// The drawer takes the same colour as the toolbar, and that colour is saved under SFONDO1.
		assertEquals(Color.parseColor("#6A1B9A"), colore(evento.findViewById(R.id.left_drawer)));
		assertEquals(Color.parseColor("#6A1B9A"), prefs.getInt("com.pellaTia.apptc20.SFONDO1", 0));
		assertEquals("CARD2020", evento.getSerialNumber());
		assertEquals("+1", prefs.getString("_N_GMT_OFFSET", null));
		// The home fragment can be attached before its view exists, so the test waits for the view
		// before reading its title.
		TestSupport.idleUntil(() -> inContenitore(evento).getView() != null);
		assertEquals("Congresso di Cardiologia 2020", ((TextView) inContenitore(evento).getView().findViewById(R.id.home_titolo)).getText().toString());
		assertEquals("Congresso di Cardiologia 2020", evento.getActionBar().getTitle().toString());
		// Opening personal data with no user logged in gives the not-logged-in message.
		inContenitore(evento).getView().findViewById(R.id.home_dati_personali).performClick();
		assertEquals(evento.getString(R.string.utente_non_loggato), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ListFragment menu = (ListFragment) evento.getFragmentManager().findFragmentById(R.id.left_drawer);
		assertTrue(menu instanceof MenuDinamicoSinistra);
		ListView lista = menu.getListView();
		// The drawer must list exactly the sections the backend has for event 1.
		assertEquals(vociDelMenu("1"), lista.getAdapter().getCount());
		assertEquals("Informazioni", lista.getAdapter().getItem(2).toString());
		// Row 2 is the Informazioni entry, and clicking it replaces home with a
		// MULTIListaFragment.
		shadowOf(lista).performItemClick(2);
		TestSupport.idleUntil(() -> inContenitore(evento) instanceof MULTIListaFragment);
	}

	@Test
	public void menuABottoniApreLaSezioneToccata() {
		// The key combines event 2 with a URL template, and its value is the same URL with the
		// badge filled in. The clearCacheBtn flag for event 2 is set next to it.
		String badge = "com.pellaTia.apptc20.BARCODE.2.http://127.0.0.1:8089/pagina.html?badge=[BARCODE]";
		prefs.edit().putBoolean("com.pellaTia.apptc20.clearCacheBtn.2", true).putString(badge, "http://127.0.0.1:8089/pagina.html?badge=AB12").commit();
		ContainerActivity evento = apriEvento("2", true, "Giornate di Neurologia 2020");
		View dimentica = evento.findViewById(R.id.clear_barcode);
		// With clearCacheBtn set, the forget-badge button is shown, and clicking it removes the
		// remembered URL.
		assertTrue(dimentica.isShown());
		dimentica.performClick();
		assertFalse(prefs.contains(badge));
		SlidingUpPanel pannello = (SlidingUpPanel) evento.findViewById(R.id.sliding_layout);
		List<View> bottoni = new ArrayList<>();
		// The panel animates, so each poll advances the main looper by 200 ms before scanning. The
		// list is cleared first because raccogliBottoni appends to it.
		TestSupport.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			bottoni.clear();
			raccogliBottoni(evento.findViewById(R.id.button_container), bottoni);
			return pannello.getPanelState() == SlidingUpPanel.PanelState.EXPANDED && bottoni.size() == 3
					&& colore(evento.findViewById(R.id.bar_iv)) == Color.parseColor("#00838F");
		});
		// Every button carries its Sezione as a tag, and the second one, in layout order, is the
		// Informazioni section.
		Sezione info = (Sezione) bottoni.get(1).getTag();
		assertEquals(Sezione.TipoSezione.INFORMAZIONI, info.getTipoSezione());
		assertEquals("Informazioni", info.getNome());
		bottoni.get(1).performClick();
		// Each poll advances 100 ms until the section is open and the panel has collapsed.
		TestSupport.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return inContenitore(evento) instanceof MULTIListaFragment && pannello.getPanelState() == SlidingUpPanel.PanelState.COLLAPSED;
		});
		// Back while the section is shown expands the panel again instead of leaving the screen.
		evento.onBackPressed();
		assertEquals(SlidingUpPanel.PanelState.EXPANDED, pannello.getPanelState());
	}

	@Test
	public void pannelloConLaPrimaVoceFigliaEUnaSezioneNonConosciuta() throws Exception {
		// Moves section 31 under section 32 by editing the backend's DOM in place, then changes
		// section 33's code to MAPPA through an update request. With both edits the panel is
		// expected to hold a single button.
		NodeList voci = StandInBackend.items("sezionieventi");
		for (int i = 0; i < voci.getLength(); i++)
			if ("31".equals(((Element) voci.item(i)).getAttribute("id")))
				((Element) voci.item(i)).getElementsByTagName("_ID_PADRE").item(0).setTextContent("32");
		TestSupport.modifica("sezionieventi.do?fun=upd&!nativeeditor_status=updated&_ID_SEZIONE_EVENTO=33&_COD_SEZIONE=MAPPA");
		ContainerActivity evento = apriEvento("2", true, "Giornate di Neurologia 2020");
		List<View> bottoni = new ArrayList<>();
		TestSupport.idleUntil(() -> {
			bottoni.clear();
			raccogliBottoni(evento.findViewById(R.id.button_container), bottoni);
			return bottoni.size() == 1;
		});
		assertEquals("Informazioni", ((Sezione) bottoni.get(0).getTag()).getNome());
		// The single button's container still gets a positive height.
		assertTrue(((View) bottoni.get(0).getParent()).getLayoutParams().height > 0);
	}

	/**
	 * Depth-first walk that collects views with a Sezione tag and a click listener, in layout
	 * order. A matching view's children are not visited.
	 */
	private static void raccogliBottoni(View v, List<View> bottoni) {
		if (v.getTag() instanceof Sezione && v.hasOnClickListeners()) {
			bottoni.add(v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				raccogliBottoni(((ViewGroup) v).getChildAt(i), bottoni);
			}
		}
	}

	@Test
	public void pubblicitaAnnullataLasciaLEvento() {
		ContainerActivity evento = apriEvento("3", false, "Corso riservato ai soci 2020");
		// One-slot array, because the lambda cannot assign a local variable.
		// getNextStartedActivity removes each intent it returns.
		Intent[] ads = new Intent[1];
		TestSupport.idleUntil(() -> (ads[0] = shadowOf(evento).getNextStartedActivity()) != null);
		assertEquals(AdsActivity.class.getName(), ads[0].getComponent().getClassName());
		assertEquals("ADVERTISING_EVENTO", ads[0].getStringExtra("tipo"));
		// The ids of the ads shown are stored per event, here under ELENCO_ADS3.
		assertTrue(prefs.getStringSet("com.pellaTia.apptc20.ELENCO_ADS3", null).contains("301"));
		// Cancelling the ads screen finishes the event screen.
		shadowOf(evento).receiveResult(ads[0], Activity.RESULT_CANCELED, null);
		assertTrue(evento.isFinishing());
	}

	@Test
	public void ruotatoLEventoSiRifaSenzaRiaprireLaPubblicita() {
		// Unlike apriEvento, this writes no fMenuBottoni key. The controller is kept so it can
		// drive a configuration change.
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "3").putString("com.pellaTia.apptc20.titoloEvento3", "Corso riservato ai soci 2020").commit();
		ActivityController<ContainerActivity> controller = Robolectric.buildActivity(ContainerActivity.class).setup();
		ContainerActivity evento = controller.get();
		Intent[] ads = new Intent[1];
		TestSupport.idleUntil(() -> (ads[0] = shadowOf(evento).getNextStartedActivity()) != null);
		// RESULT_OK lets the event carry on loading, which the wait for the parser confirms.
		shadowOf(evento).receiveResult(ads[0], Activity.RESULT_OK, null);
		TestSupport.idleUntil(() -> evento.getParser() != null);
		Configuration orizzontale = new Configuration(evento.getResources().getConfiguration());
		orizzontale.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric recreates the activity unless its manifest declares it handles the change,
		// so assertSame below tells the two outcomes apart.
		controller.configurationChange(orizzontale);
		TestSupport.fineLavori();
		// the screen handles the change itself, and the ads it has shown are not shown again
		assertSame(evento, controller.get());
		// No new ads intent is queued after the change.
		assertNull(shadowOf(evento).getNextStartedActivity());
	}
}
