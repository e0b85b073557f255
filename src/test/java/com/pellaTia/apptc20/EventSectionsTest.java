/*
 * Walks the sections of event 1 opened from its drawer and checks the screen each one reaches.
 * setUp selects event 1 with the drawer menu, builds ContainerActivity and waits for home. The
 * helpers then tap a drawer entry through ProgrammaCartaceoTest.scegli, wait for the expected
 * fragment type with its view, and tap list rows found by their title text. The single test goes
 * through nested Informazioni lists down to a detail, an entry that opens a detail directly,
 * places and their map, exhibitors with letter headers and a stand, and finally Documenti, which
 * must leave the previous screen in place.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.EspositoriIntermedioFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.InformazioniDettaglioFragment;
import com.pellaTia.apptc20.fragments.LuoghiIntermedioFragment;
import com.pellaTia.apptc20.fragments.LuoghiMappaFragment;
import com.pellaTia.apptc20.fragments.LuoghiSpecificaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.PlanFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The event sections opened from the event menu: info, places, exhibitors; DOCUMENTI opens nothing. */
@RunWith(RobolectricTestRunner.class)
public class EventSectionsTest {

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	/**
	 * Rebuilt by setUp for every test.
	 */
	private ContainerActivity evento;

	@Before
	public void setUp() {
		TestSupport.startBackend();
		// fMenuBottoni1 set to false gives the drawer menu, which voce depends on.
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "1").putBoolean("com.pellaTia.apptc20.fMenuBottoni1", false).commit();
		evento = Robolectric.buildActivity(ContainerActivity.class).setup().get();
		TestSupport.idleUntil(() -> corrente() instanceof HomeFragment);
	}

	@After
	public void fine() {
		TestSupport.fineLavori();
	}

	private Fragment corrente() {
		return evento.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Taps the drawer entry with that title and waits for the screen it opens. */
	private <T extends Fragment> T voce(String titolo, Class<T> atteso) {
		ProgrammaCartaceoTest.scegli(evento, titolo);
		return aspetta(atteso);
	}

	private <T extends Fragment> T aspetta(Class<T> atteso) {
		// The wait covers both the type and the view, because callers read rows and text from the
		// view straight away.
		TestSupport.idleUntil(() -> atteso.isInstance(corrente()) && corrente().getView() != null);
		return atteso.cast(corrente());
	}

	/** Waits for the list of the screen and taps its row with that title. */
	private void riga(Fragment f, String titolo) {
		// The adapter arrives asynchronously, so the wait lasts until the list exists and has at
		// least one row.
		TestSupport.idleUntil(() -> lista(f) != null && lista(f).getAdapter() != null && lista(f).getAdapter().getCount() > 0);
		ListView l = lista(f);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Each row view is built from the adapter rather than taken from the visible children,
			// so rows off screen are found too. The click passes the index as both position and
			// id.
			View r = l.getAdapter().getView(i, null, l);
			if (titolo.equals(((TextView) r.findViewById(R.id.info2_list_item_title)).getText().toString())) {
				l.performItemClick(r, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + titolo);
	}

	private static ListView lista(Fragment f) {
		// A ListFragment counts as not ready (null) while it has no adapter. Any other fragment's
		// root view is cast to ListView.
		if (f instanceof ListFragment)
			return ((ListFragment) f).getListAdapter() == null ? null : ((ListFragment) f).getListView();
		return (ListView) f.getView();
	}

	private static String testo(Fragment f, int id) {
		// The text is trimmed, unlike the View overload at the end of the class.
		return ((TextView) f.getView().findViewById(id)).getText().toString().trim();
	}

	@Test
	public void ogniVoceApreLaSuaSchermata() {
		MULTIListaFragment info = voce("Informazioni", MULTIListaFragment.class);
		riga(info, "Sede congressuale");
		// The row opens another MULTIListaFragment, so the wait also needs a different instance,
		// not just the same type.
		TestSupport.idleUntil(() -> corrente() instanceof MULTIListaFragment && corrente() != info);
		riga(corrente(), "Come arrivare");
		assertEquals("Metro linea 1, fermata Centro.", testo(aspetta(InformazioniDettaglioFragment.class), R.id.scheda_testo));

		InformazioniDettaglioFragment voce = voce("Parcheggi", InformazioniDettaglioFragment.class);
		// The detail's title fills in after the view exists, so the test waits for it before
		// reading the body.
		TestSupport.idleUntil(() -> testo(voce, R.id.scheda_titolo).length() > 0);
		assertEquals("Parcheggio gratuito per i congressisti.", testo(voce, R.id.scheda_testo));

		riga(voce("Luoghi", LuoghiIntermedioFragment.class), "Palazzo dei Congressi");
		LuoghiSpecificaFragment luogo = aspetta(LuoghiSpecificaFragment.class);
		assertTrue(testo(luogo, R.id.scheda_testo).startsWith("Piazza Centrale 1, Roma"));
		luogo.getView().findViewById(R.id.scheda_bottone).performClick();
		assertEquals("Palazzo dei Congressi", testo(aspetta(LuoghiMappaFragment.class), R.id.scheda_titolo));

		EspositoriIntermedioFragment espositori = voce("Espositori", EspositoriIntermedioFragment.class);
		riga(espositori, "Medica Srl");
		ListView righe = lista(espositori);
		// Row 0 of the exhibitor list shows the letter header "C".
		assertEquals("C", testo(righe.getAdapter().getView(0, null, righe), R.id.informazioni_header));
		PlanFragment stand = aspetta(PlanFragment.class);
		assertEquals("Medica Srl", testo(stand, R.id.scheda_titolo));
		assertTrue(testo(stand, R.id.scheda_testo).contains("Stand: B2"));

		// Documenti opens nothing. voce's wait passes at once on the PlanFragment already shown,
		// and the looper idle lets any pending transaction run before the check that stand is
		// still the same instance.
		voce("Documenti", PlanFragment.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(corrente() == stand);
	}

	private static String testo(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
