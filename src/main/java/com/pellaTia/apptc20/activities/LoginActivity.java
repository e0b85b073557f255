/*
 * Logs in to either the multi-event app (extra loginAMulti) or the current event. onCreate looks
 * for credentials saved under the current event id. If a real username is stored, it puts a blank
 * fragment in the container and calls login at once. Otherwise it shows LoginFragment, with three
 * intent flags copied into its arguments. login builds the server query and runs a LoginTask,
 * which saves the reply to the user's file and decides the outcome. lanciaContainterActivity opens
 * the next screen after a successful login.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.LoginFragment;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Login all'app (extra loginAMulti) o all'evento corrente: con le credenziali salvate prova subito
 * l'accesso, altrimenti mostra LoginFragment. Il controllo lo fa il task LoginTask.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		// On recreation the fragment manager restores the fragment already added, so neither a
		// second fragment nor a second login request is started.
		if (savedInstanceState != null)
			return;
		SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = StringUtils.getIdEvento(prefs);
		// Each key is a string resource followed by the event id, so every event keeps its own
		// credentials. Missing values read as "".
		String username = prefs.getString(getString(R.string.username_salvato) + idEvento, "");
		String password = prefs.getString(getString(R.string.password_salvata) + idEvento, "");
		// The NO_LOGIN_USER placeholder counts as not logged in. The blank Fragment only fills the
		// container while LoginTask runs. LoginTask later checks for a non-LoginFragment there to
		// decide how to return after a failed login.
		if (!"".equals(username) && !PreLoginActivity.NO_LOGIN_USER.equals(username)) {
			getFragmentManager().beginTransaction().add(R.id.fragment_container, new Fragment()).commit();
			login(username, password);
		} else {
			Fragment loginFragment = new LoginFragment();
			Bundle extras = new Bundle();
			extras.putBoolean("eventoInMulti", getIntent().getBooleanExtra("eventoInMulti", false));
			extras.putBoolean("fAccesscode", getIntent().getBooleanExtra("fAccesscode", false));
			extras.putBoolean("fRegistrazione", getIntent().getBooleanExtra("fRegistrazione", false));
			loginFragment.setArguments(extras);
			getFragmentManager().beginTransaction().add(R.id.fragment_container, loginFragment).commit();
		}
	}

	/** Chiede al server l'utente con queste credenziali, per l'app o per l'evento corrente. */
	public void login(String username, String password) {
		SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		boolean loginAMulti = getIntent().getBooleanExtra("loginAMulti", false);
		String idEvento = StringUtils.getIdEvento(prefs);
		// Only a username that is a valid email is stored as the event's email. LoginTask reads
		// that value back for push registration.
		if (StringUtils.isValidEmail(username))
			prefs.edit().putString("com.pellaTia.apptc20.EMAIL" + idEvento, username).commit();
		String url = getString(R.string.indirizzo);
		try {
			if (loginAMulti)
				url += "partecipanti_app.do?fun=getOne&sprq=FROMAPP&_V_ID_ANDROID=" + getPackageName();
			else
				url += "partecipanti.do?fun=getOne&_ID_EVENTO=" + idEvento;
			// Both credentials are URL-encoded, so characters such as '&' or spaces cannot split
			// the query.
			url += "&_USERNAME=" + URLEncoder.encode(username, "UTF-8") + "&_PASSWORD=" + URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ContainerActivity.handleException(e);
		}
		// The reply is written to the per-event user file. This call passes no DopoLoginInterface
		// and sets apriActivity to true, so a successful login opens the next screen.
		new LoginTask(url, GenericUtils.getFileUtente(this, idEvento).getAbsolutePath(), this, true, idEvento,
				username, loginAMulti, password, null, true, getString(R.string.login_errato), getIntent(), prefs).execute();
	}

	/** Dopo il login apre l'app multi-evento o l'evento (passando gli extra ricevuti) e chiude il login. */
	public static void lanciaContainterActivity(Context context, Intent oldIntent, boolean loginAMulti) {
		// Every extra of the login intent is forwarded, so flags such as eventoInMulti reach the
		// next activity. The calling activity is then finished when it is one.
		Intent intent = new Intent(context, loginAMulti ? AppActivity.class : ContainerActivity.class);
		if (oldIntent.getExtras() != null)
			intent.putExtras(oldIntent.getExtras());
		context.startActivity(intent);
		if (context instanceof Activity)
			((Activity) context).finish();
	}
}
