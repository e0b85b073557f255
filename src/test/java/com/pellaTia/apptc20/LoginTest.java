/*
 * Logs in to event 3 and checks where LoginActivity goes next and what it stores. intentLogin
 * builds PreLoginActivity for event 3 and captures the intent it starts, and each test builds
 * LoginActivity from that intent. accedi fills in and submits the form. The waits poll either for
 * the next started activity or for a new email dialog. The cases cover a successful login that
 * saves the credentials, the email and the user file; saved wrong credentials being cleared with
 * the form shown in their place; a wrong typed password restarting the login screen; and a
 * username that is not an email asking for one, where a refusal is remembered per user.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.LoginFragment;
import com.pellaTia.utils.GenericUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Login to event 3 of the stand-in backend, which needs one (users in stubs/data/partecipanti.xml). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	/**
	 * The saved-credential keys are resource strings followed by the event id "3".
	 */
	private final String userKey = RuntimeEnvironment.getApplication().getString(R.string.username_salvato) + "3";
	private final String pwdKey = RuntimeEnvironment.getApplication().getString(R.string.password_salvata) + "3";

	@Before
	public void setUp() {
		TestSupport.startBackend();
	}

	@After
	public void fine() {
		TestSupport.fineLavori();
	}

	/** PreLoginActivity opens LoginActivity for event 3, as the app does from the event list. */
	private Intent intentLogin() {
		// The idEvento extra makes PreLoginActivity work on event 3.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreLoginActivity.class).putExtra("idEvento", "3");
		Activity pre = Robolectric.buildActivity(PreLoginActivity.class, intent).setup().get();
		Intent[] login = new Intent[1];
		TestSupport.idleUntil(() -> (login[0] = shadowOf(pre).getNextStartedActivity()) != null);
		assertEquals(LoginActivity.class.getName(), login[0].getComponent().getClassName());
		return login[0];
	}

	private static void accedi(Activity login, String user, String pwd) {
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(pwd);
		login.findViewById(R.id.login_button).performClick();
	}

	private static Intent attendiAvvio(Activity a) {
		Intent[] avviata = new Intent[1];
		// getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
		// only starts that come after it.
		TestSupport.idleUntil(() -> (avviata[0] = shadowOf(a).getNextStartedActivity()) != null);
		return avviata[0];
	}

	/** The ScegliEmail dialog (not the task's progress dialog) shown after the one given. */
	private static AlertDialog attendiScegliEmail(AlertDialog prima) {
		TestSupport.idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != prima && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void credenzialiGiusteApronoLEventoESonoSalvate() {
		Activity login = Robolectric.buildActivity(LoginActivity.class, intentLogin()).setup().get();
		accedi(login, "anna.bianchi@example.com", "socia2020");
		Intent evento = attendiAvvio(login);
		assertEquals(ContainerActivity.class.getName(), evento.getComponent().getClassName());
		// eventoInMulti tells ContainerActivity it was opened through this flow.
		assertTrue(evento.getBooleanExtra("eventoInMulti", false));
		assertTrue(login.isFinishing());
		assertEquals("anna.bianchi@example.com", prefs.getString(userKey, null));
		assertEquals("socia2020", prefs.getString(pwdKey, null));
		assertEquals("anna.bianchi@example.com", prefs.getString("com.pellaTia.apptc20.EMAIL3", null));
		// A successful login also leaves a user file for event 3.
		assertTrue(GenericUtils.getFileUtente(login, "3").exists());
	}

	@Test
	public void passwordErrataRimostraIlModuloECancellaLeCredenziali() {
		Intent intent = intentLogin();
		// The credentials are written after intentLogin and before LoginActivity is built, so they
		// are present when the login screen starts.
		prefs.edit().putString(userKey, "anna.bianchi@example.com").putString(pwdKey, "vecchia").commit();
		// saved credentials are tried at once; when refused the form takes their place
		Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		TestSupport.idleUntil(() -> login.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginFragment);
		// The refusal appears as a toast, and the username, password and email keys for event 3
		// are all removed.
		assertEquals(login.getString(R.string.login_errato), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains(userKey));
		assertFalse(prefs.contains(pwdKey));
		assertFalse(prefs.contains("com.pellaTia.apptc20.EMAIL3"));

		// a wrong password typed in the form starts the login screen again
		accedi(login, "anna.bianchi@example.com", "sbagliata");
		Intent di_nuovo = attendiAvvio(login);
		// A wrong typed password finishes this screen and starts LoginActivity again, with nothing
		// saved.
		assertEquals(LoginActivity.class.getName(), di_nuovo.getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertFalse(prefs.contains(userKey));
	}

	@Test
	public void usernameNonEmailChiedeLEmail() {
		Intent intent = intentLogin();
		Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		accedi(login, "lverdi", "socio2020");
		AlertDialog dialog = attendiScegliEmail(null);
		((EditText) shadowOf(dialog).getView()).setText("luca.verdi@example.com");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(ContainerActivity.class.getName(), attendiAvvio(login).getComponent().getClassName());
		assertEquals("luca.verdi@example.com", prefs.getString("com.pellaTia.apptc20.EMAIL3", null));
		// The typed username is saved as it is, and the email is saved under its own key.
		assertEquals("lverdi", prefs.getString(userKey, null));

		// refusing stores the denial, so the question is not asked again
		prefs.edit().remove(userKey).commit();
		Activity login2 = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		accedi(login2, "lverdi", "socio2020");
		// Passing the first dialog makes the wait find the new one, and the negative button
		// refuses to give an email.
		attendiScegliEmail(dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(ContainerActivity.class.getName(), attendiAvvio(login2).getComponent().getClassName());
		// The denial key carries both the event id and the username.
		assertTrue(prefs.getBoolean("com.pellaTia.apptc20.USER_EMAIL_DENIED3_lverdi", false));
	}
}
