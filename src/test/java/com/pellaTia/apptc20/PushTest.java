/*
 * Robolectric tests for the GOT_PUSH broadcast and for push registration. Pushes are sent as
 * ordered broadcasts, so an open activity can consume the ones it handles. The receiver from
 * proseguite collects the pushes that were not consumed. ContainerActivity opens news and surveys
 * for its own event, and AppActivity forwards an event push to PreLoginActivity.
 * GestoreSottoscrizioni must leave a SOTTOSCRIZIONI_PUSH item on the backend and an ID_PUSH key in
 * preferences.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.SurveyDomandeContainerFragment;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.stubs.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/** Push: the GOT_PUSH broadcast opening screens, and the device's registration with the backend. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

	@Before
	public void setUp() {
		TestSupport.startBackend();
	}

	@After
	public void fine() {
		TestSupport.fineLavori();
	}

	/**
	 * Reads the arguments as alternating key and value extras; an odd count throws at i + 1.
	 */
	private void push(String... chiaviValori) {
		Intent push = new Intent(app.getPackageName() + ".GOT_PUSH");
		for (int i = 0; i < chiaviValori.length; i += 2) {
			push.putExtra(chiaviValori[i], chiaviValori[i + 1]);
		}
		// Ordered delivery runs receivers one after another, so a handler can abort the broadcast
		// before the test's receiver sees it; null means no permission is required.
		app.sendOrderedBroadcast(push, null);
	}

	/** The pushes that no activity stopped: they reach this receiver, of the lowest priority. */
	private List<Intent> proseguite() {
		List<Intent> proseguite = new ArrayList<>();
		// The receiver stays registered for the rest of the test, and each push that reaches it
		// adds one entry to the returned list.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				proseguite.add(intent);
			}
		}, new IntentFilter(app.getPackageName() + ".GOT_PUSH"));
		return proseguite;
	}

	private static Fragment inContenitore(Activity a) {
		return a.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Test
	public void pushApreNewsESurveyNellEvento() {
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "1").commit();
		ContainerActivity evento = Robolectric.buildActivity(ContainerActivity.class).setup().get();
		TestSupport.idleUntil(() -> inContenitore(evento) instanceof HomeFragment);
		List<Intent> proseguite = proseguite();
		// another event's push is not opened here: it goes on
		push("idEvento", "2", "idNews", "2");
		// Nothing changes on screen for the other event's push, so the test waits on the
		// receiver's count instead.
		TestSupport.idleUntil(() -> proseguite.size() == 1);
		assertTrue(inContenitore(evento) instanceof HomeFragment);
		push("idEvento", "1", "idNews", "1");
		TestSupport.idleUntil(() -> inContenitore(evento) instanceof NewsFragment);
		assertEquals("1", inContenitore(evento).getArguments().getString("idNews"));
		push("idEvento", "1", "idSurvey", "1");
		TestSupport.idleUntil(() -> inContenitore(evento) instanceof SurveyDomandeContainerFragment);
		assertEquals("1", inContenitore(evento).getArguments().getString("idSurvey"));
		// Both event-1 pushes were consumed by the activity, so the count is still the one from
		// the other event.
		assertEquals(1, proseguite.size());
	}

	@Test
	public void pushDiUnEventoPassaDaPreLogin() {
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI").commit();
		AppActivity multi = Robolectric.buildActivity(AppActivity.class).setup().get();
		// An event-2 push with a survey id and a string-array extra, all three expected on the
		// started PreLoginActivity intent.
		app.sendOrderedBroadcast(new Intent(app.getPackageName() + ".GOT_PUSH").putExtra("idEvento", "2").putExtra("idSurvey", "3")
				.putExtra("ids", new String[] {"2", "3"}), null);
		Intent[] aperta = new Intent[1];
		// Takes started intents one by one, skipping any that are not for PreLoginActivity; the
		// one-element array lets the lambda keep its match.
		TestSupport.idleUntil(() -> {
			Intent i = shadowOf(multi).getNextStartedActivity();
			if (i != null && PreLoginActivity.class.getName().equals(i.getComponent().getClassName())) {
				aperta[0] = i;
			}
			return aperta[0] != null;
		});
		assertEquals("2", aperta[0].getStringExtra("idEvento"));
		assertEquals("3", aperta[0].getStringExtra("idSurvey"));
		assertArrayEquals(new String[] {"2", "3"}, aperta[0].getStringArrayExtra("ids"));
		// a chat message with no event has nothing to open on the app's home, and stops nothing there
		push("mailMittente", "anna.bianchi@example.com");
		TestSupport.fineLavori();
	}

	@Test
	public void registrazioneSalvataDalServer() {
		// The device's ANDROID_ID, which the registration must send as _ID_PUSH.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
		new GestoreSottoscrizioni(app).registraIdPush("1", "mario.rossi@example.com");
		// Waits for both the backend item and the ID_PUSH1 preference key, whose suffix is the
		// event id.
		TestSupport.idleUntil(() -> StandInBackend.items("SOTTOSCRIZIONI_PUSH").getLength() == 1
				&& prefs.contains("com.pellaTia.apptc20.ID_PUSH1"));
		Element registrata = (Element) StandInBackend.items("SOTTOSCRIZIONI_PUSH").item(0);
		assertEquals("1", testo(registrata, "_ID_EVENTO"));
		assertEquals("mario.rossi@example.com", testo(registrata, "_EMAIL"));
		assertEquals("a1b2c3d4e5f6", testo(registrata, "_ID_PUSH"));
	}

	private static String testo(Element item, String campo) {
		NodeList l = item.getElementsByTagName(campo);
		// Returns "" for a missing field, so an absent value fails the assertEquals check instead
		// of throwing.
		return l.getLength() == 0 ? "" : l.item(0).getTextContent();
	}
}
