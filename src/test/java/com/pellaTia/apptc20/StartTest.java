/*
 * Starts PreLoginActivity under Robolectric against StandInBackend and checks which activity it
 * leads to and what it stores in the app's SharedPreferences. Robolectric only records the intents
 * an activity starts, so each test builds the next activity itself and forwards results by hand.
 * TestSupport.idleUntil waits until a started intent, a preference or a dialog appears. setUp
 * starts the backend before each test and fine calls TestSupport.fineLavori after it. messaggio
 * returns the latest dialog's text only while that dialog is showing, so a dismissed dialog never
 * satisfies a wait.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.stubs.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.file.Files;

/** Starting the app: PreLoginActivity as the launcher, with an event id, and without a connection. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Read through the application context, so the tests see what the activities wrote under the
	 * name com.pellaTia.apptc20.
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

	@Test
	public void multiEventoMostraLaPubblicitaPoiApreAppActivity() {
		Activity pre = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
		Intent[] avviata = new Intent[1];
		// The one-element array lets the lambda hand back the intent it found, because a lambda
		// can only capture effectively final locals.
		TestSupport.idleUntil(() -> (avviata[0] = shadowOf(pre).getNextStartedActivity()) != null);
		assertEquals(AdsActivity.class.getName(), avviata[0].getComponent().getClassName());
		// With no idEvento extra, the launcher first opens the app's advertising and names it in
		// the tipo extra.
		assertEquals("ADVERTISING_APP", avviata[0].getStringExtra("tipo"));

		Activity ads = Robolectric.buildActivity(AdsActivity.class, avviata[0]).setup().get();
		ads.findViewById(R.id.ads_chiudi).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(ads).getResultCode());
		// The result has to be forwarded by hand; only after RESULT_OK arrives does the launcher
		// go on to AppActivity.
		shadowOf(pre).receiveResult(avviata[0], Activity.RESULT_OK, null);

		TestSupport.idleUntil(() -> (avviata[0] = shadowOf(pre).getNextStartedActivity()) != null);
		assertEquals(AppActivity.class.getName(), avviata[0].getComponent().getClassName());
		assertTrue(pre.isFinishing());
		assertEquals("appMULTI", prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null));
		assertEquals(false, prefs.getBoolean("com.pellaTia.apptc20.fMenuAppBottoni", true));
	}

	@Test
	public void indietroDallaPubblicitaChiudeSenzaAprireAltro() {
		Activity pre = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
		Intent[] avviata = new Intent[1];
		TestSupport.idleUntil(() -> (avviata[0] = shadowOf(pre).getNextStartedActivity()) != null);
		Activity ads = Robolectric.buildActivity(AdsActivity.class, avviata[0]).setup().get();
		// Back on the ad yields whatever result code the ad has set; the launcher then finishes
		// without starting anything.
		ads.onBackPressed();
		shadowOf(pre).receiveResult(avviata[0], shadowOf(ads).getResultCode(), null);
		assertTrue(pre.isFinishing());
		// Waiting until fMenuAppBottoni is written lets the launcher's remaining work run before
		// checking that no further activity was started.
		TestSupport.idleUntil(() -> prefs.contains("com.pellaTia.apptc20.fMenuAppBottoni"));
		assertNull(shadowOf(pre).getNextStartedActivity());
	}

	@Test
	public void conIdEventoApreContainerActivitySenzaLogin() {
		// An idEvento extra opens that event directly in ContainerActivity without the ad or the
		// login. The event's title and the NO_LOGIN_USER username are stored under keys ending in
		// the id, here 2.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreLoginActivity.class).putExtra("idEvento", "2");
		Activity pre = Robolectric.buildActivity(PreLoginActivity.class, intent).setup().get();
		Intent[] avviata = new Intent[1];
		TestSupport.idleUntil(() -> (avviata[0] = shadowOf(pre).getNextStartedActivity()) != null);
		assertEquals(ContainerActivity.class.getName(), avviata[0].getComponent().getClassName());
		assertTrue(avviata[0].getBooleanExtra("eventoInMulti", false));
		assertEquals("2", prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null));
		assertEquals(true, prefs.getBoolean("com.pellaTia.apptc20.fMenuBottoni2", false));
		assertEquals("Giornate di Neurologia 2020", prefs.getString("com.pellaTia.apptc20.titoloEvento2", null));
		assertEquals(PreLoginActivity.NO_LOGIN_USER,
				prefs.getString(RuntimeEnvironment.getApplication().getString(R.string.username_salvato) + "2", null));
	}

	@Test
	public void unSoloEventoSalvaIlTitoloSottoIlSuoId() {
		// With the menuapp items taken out of the backend's data before the launcher starts, the
		// test expects the remaining event's title under a key ending in its id, 1.
		NodeList eventiDelMenu = StandInBackend.items("menuapp");
		for (int i = 0; i < eventiDelMenu.getLength(); i++)
			eventiDelMenu.item(i).getParentNode().removeChild(eventiDelMenu.item(i));
		Robolectric.buildActivity(PreLoginActivity.class).setup();
		TestSupport.idleUntil(() -> prefs.contains("com.pellaTia.apptc20.fMenuBottoni1"));
		assertEquals("Congresso di Cardiologia 2020", prefs.getString("com.pellaTia.apptc20.titoloEvento1", null));
	}

	@Test
	public void dopoIlLoginDellAppLeSueRichiestePortanoLEmail() {
		// ID_EVENTO set to appMULTI together with the loginAMulti extra makes this the app's own
		// login rather than an event's.
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("loginAMulti", true);
		Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText("anna.bianchi+soci@example.com");
		((EditText) login.findViewById(R.id.login_password)).setText("socia2020");
		login.findViewById(R.id.login_button).performClick();
		Intent[] avviata = new Intent[1];
		TestSupport.idleUntil(() -> (avviata[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(AppActivity.class.getName(), avviata[0].getComponent().getClassName());
		Robolectric.buildActivity(AppActivity.class, avviata[0]).setup();
		// The email must reach the advertisingapp request URL-encoded, with + as %2B and @ as %40;
		// the & on both sides checks it is a whole parameter.
		TestSupport.idleUntil(() -> StandInBackend.richieste().stream()
				.anyMatch(r -> r.startsWith("/advertisingapp.do?") && r.contains("&_V_EMAIL=anna.bianchi%2Bsoci%40example.com&")));
	}

	@Test
	public void senzaConnessioneMostraIlDialogo() {
		// With the backend stopped, a start without an id shows errore_download, and the neutral
		// button makes the launcher finish.
		StandInBackend.stop();
		Activity pre = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
		TestSupport.idleUntil(() -> pre.getString(R.string.errore_download).equals(messaggio()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestSupport.idleUntil(pre::isFinishing);

		// A second offline start, this time with idEvento 1, shows dialog_no_connection instead.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreLoginActivity.class).putExtra("idEvento", "1");
		Robolectric.buildActivity(PreLoginActivity.class, intent).setup();
		TestSupport.idleUntil(() -> pre.getString(R.string.dialog_no_connection).equals(messaggio()));
	}

	@Test
	public void fileIlleggibiliNonFermanoLAvvio() throws Exception {
		// a damaged copy of the app's menu: the error, and the next start downloads it again
		File menu = new XmlUrlCreator(RuntimeEnvironment.getApplication()).getFileForSezione("MULTIMenu");
		// The menu file is cut to an unclosed <items> tag, so parsing it as XML fails.
		menu.getParentFile().mkdirs();
		Files.write(menu.toPath(), "<items>".getBytes());
		Activity pre = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
		TestSupport.idleUntil(() -> pre.getString(R.string.errore_download).equals(messaggio()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestSupport.idleUntil(pre::isFinishing);

		Activity seconda = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
		// fineLavori runs before fMenuAppBottoni is checked; that preference shows the second
		// start got past the damaged menu.
		TestSupport.fineLavori();
		assertTrue(prefs.contains("com.pellaTia.apptc20.fMenuAppBottoni"));
		shadowOf(seconda).clearNextStartedActivities();
		// offline, with a damaged copy of the ads: the app opens without them
		Files.write(new XmlUrlCreator(RuntimeEnvironment.getApplication()).getFileForSezione("ADVERTISING_APP").toPath(), "<items>".getBytes());
		// Offline and with an unreadable ads file, the third start is expected to go straight to
		// AppActivity instead of AdsActivity.
		StandInBackend.stop();
		Activity terza = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
		Intent[] avviata = new Intent[1];
		TestSupport.idleUntil(() -> (avviata[0] = shadowOf(terza).getNextStartedActivity()) != null);
		assertEquals(AppActivity.class.getName(), avviata[0].getComponent().getClassName());
	}

	private static String messaggio() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}
}
