/*
 * Robolectric tests of CentraleNotificheDatiCambiati, which asks the backend's AGGIORNAMENTI model
 * what changed and tells listeners and open screens. Each test sets event 1 as current. The
 * UPDATE_DATE1 preference holds the last modification date seen, and a change is reported only
 * when the backend's date moves past it. Tests edit backend data with TestSupport.modifica and
 * trigger the next check with TestSupport.prossimoControllo. They then wait for a new colour, a
 * new stored date, or for no report at all after pause.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.FetcherDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.stubs.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Data updates: CentraleNotificheDatiCambiati asks the backend what changed and tells the screens. */
@RunWith(RobolectricTestRunner.class)
public class DataUpdatesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

	@Before
	public void setUp() {
		TestSupport.startBackend();
		// Event 1 makes the update keys end in 1, as in SFONDO1 and UPDATE_DATE1.
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "1").commit();
	}

	@After
	public void fine() {
		TestSupport.fineLavori();
	}

	@Test
	public void homeCambiataApplicaIlNuovoColore() throws Exception {
		ContainerActivity evento = Robolectric.buildActivity(ContainerActivity.class).setup().get();
		// The first check on opening stores the backend's current modification date, and the
		// toolbar takes the event's colour.
		TestSupport.idleUntil(() -> "01/03/2020 10:00:00".equals(prefs.getString("com.pellaTia.apptc20.UPDATE_DATE1", null))
				&& ((ColorDrawable) evento.findViewById(R.id.my_toolbar).getBackground()).getColor() == Color.parseColor("#6A1B9A"));
		// Changes the event colour, then moves the update row's date forward so that the next
		// check treats the home as changed.
		TestSupport.modifica("eventi.do?fun=upd&!nativeeditor_status=updated&_ID_EVENTO=1&_COLORE_SFONDO=%23C62828");
		TestSupport.modifica("model.do?model=AGGIORNAMENTI&fun=upd&!nativeeditor_status=updated&_ID_AGGIORNAMENTO=1&_V_D_MODIFICA=01%2F01%2F2030%2012%3A00%3A00");
		TestSupport.prossimoControllo();
		TestSupport.idleUntil(() -> ((ColorDrawable) evento.findViewById(R.id.my_toolbar).getBackground()).getColor() == Color.parseColor("#C62828"));
		assertEquals(Color.parseColor("#C62828"), prefs.getInt("com.pellaTia.apptc20.SFONDO1", 0));
		assertEquals("01/01/2030 12:00:00", prefs.getString("com.pellaTia.apptc20.UPDATE_DATE1", null));
	}

	@Test
	public void homeCambiataConMenoSponsorLaRotazioneProsegue() throws Exception {
		// Adds a second sponsor by cloning the first and giving it its own id, before the activity
		// reads the event.
		Element sponsor = (Element) ((Element) StandInBackend.items("eventi").item(0)).getElementsByTagName("RisorseSponsor").item(0);
		Element secondo = (Element) sponsor.appendChild(sponsor.getFirstChild().cloneNode(true));
		secondo.setAttribute("id", "PHONE_SPONSOR_2");
		Robolectric.buildActivity(ContainerActivity.class).setup();
		TestSupport.fineLavori();
		// Ten seconds of main-looper time advance the sponsor rotation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// the second sponsor is due next when the organiser drops it; the next check sees the change
		sponsor.removeChild(secondo);
		TestSupport.modifica("model.do?model=AGGIORNAMENTI&fun=upd&!nativeeditor_status=updated&_ID_AGGIORNAMENTO=1&_V_D_MODIFICA=01%2F01%2F2030%2012%3A00%3A00");
		// resume starts the checks again. The test has no assertion, so it passes as long as the
		// rotation goes on without the removed sponsor and nothing throws.
		CentraleNotificheDatiCambiati.getInstance(app).resume();
		TestSupport.idleUntil(() -> "01/01/2030 12:00:00".equals(prefs.getString("com.pellaTia.apptc20.UPDATE_DATE1", null)));
		TestSupport.fineLavori();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	@Test
	public void senzaModificheNienteDaSegnalareEPauseSmetteDiChiedere() throws Exception {
		// The stored date matches the backend's, so no section counts as changed.
		prefs.edit().putString("com.pellaTia.apptc20.UPDATE_DATE1", "01/03/2020 10:00:00").commit();
		List<Sezione.TipoSezione> segnalate = new ArrayList<>();
		// Every reported section is appended to segnalate.
		SezioneCambiataListener ascoltatore = segnalate::add;
		CentraleNotificheDatiCambiati centrale = CentraleNotificheDatiCambiati.getInstance(app);
		centrale.addListener(ascoltatore);
		centrale.resume();
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.fineLavori();
		TestSupport.prossimoControllo();
		TestSupport.fineLavori();
		assertTrue(segnalate.isEmpty());
		assertEquals("01/03/2020 10:00:00", prefs.getString("com.pellaTia.apptc20.UPDATE_DATE1", null));
		// nor does an answer with no items whose root holds only its indentation
		new FetcherDatiCambiati(app, app.getString(R.string.indirizzo), centrale) {{
			processResponse(new ByteArrayInputStream("<items>\n\t\n</items>".getBytes()));
		}};
		assertEquals("01/03/2020 10:00:00", prefs.getString("com.pellaTia.apptc20.UPDATE_DATE1", null));

		// After pause, a newer update row goes unreported, because no check runs.
		centrale.pause();
		TestSupport.modifica("model.do?model=AGGIORNAMENTI&fun=upd&!nativeeditor_status=updated&_ID_AGGIORNAMENTO=2&_V_D_MODIFICA=01%2F01%2F2030%2012%3A00%3A00");
		TestSupport.prossimoControllo();
		TestSupport.fineLavori();
		assertTrue(segnalate.isEmpty());
		// The instance from getInstance is shared, so the listener is removed to keep it out of
		// later tests.
		centrale.removeListener(ascoltatore);
	}
}
