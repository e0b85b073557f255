/*
 * Completes a login once HttpToFileTask has saved the server reply to a file. doWithFile registers
 * the push id with the saved email and then parses the reply, where at least one item means the
 * credentials matched. On a match it either opens ScegliEmail, which later calls finishLogin, or
 * calls finishLogin directly. On no match it shows the error, clears the event's saved email and
 * credentials, and returns to a LoginFragment or restarts the activity.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.fragments.LoginFragment;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;

final class LoginTask extends HttpToFileTask {
	final String idEvento;
	final String username;
	final boolean loginAMulti;
	final String password;
	final DopoLoginInterface dLInt;
	/**
	 * When true, a successful login opens the next screen through
	 * LoginActivity.lanciaContainterActivity.
	 */
	final Boolean apriActivity;
	final String errore;
	final Intent oldIntent;
	/**
	 * Used by finishLogin for writing. doWithFile reads and clears through its own lookup of the
	 * "com.pellaTia.apptc20" preferences instead.
	 */
	final SharedPreferences prefs;
	LoginTask(String url, String tempFilePath, Context context, boolean isDialogAvailable, String idEvento, String username, boolean loginAMulti, String password, DopoLoginInterface dLInt, Boolean apriActivity, String errore, Intent oldIntent, SharedPreferences prefs) {
		// Passed in the (url, path) order. HttpToFileTask treats the first argument as an address
		// only when it contains "://".
		super(url, tempFilePath, context, isDialogAvailable);
		this.idEvento = idEvento;
		this.username = username;
		this.loginAMulti = loginAMulti;
		this.password = password;
		this.dLInt = dLInt;
		this.apriActivity = apriActivity;
		this.errore = errore;
		this.oldIntent = oldIntent;
		this.prefs = prefs;
	}

	@Override
	protected void doWithFile(File scaricato) throws Exception {

		if(scaricato != null) {
			SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			String email = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
			Log.i("USERNAME", "gestore sottoscrizioni in login con email = " +email);
			// Push registration runs before the reply is checked, so it also happens for a
			// rejected login.
			new GestoreSottoscrizioni(context).registraIdPush(idEvento, email); //aggiornamento idpush fatto!
			//parsa
			WauXMLDomParser parserXml = new WauXMLDomParser(new FileInputStream(scaricato));
			// Any item in the reply counts as a match. An empty item list is the failed-login
			// case.
			if( parserXml.getItemsLength() > 0) {
				// The email dialog appears only when the username is not an email, the user has
				// not declined for this event, and either has not declined for event 0 or
				// propagaUtenti is off.
				if(!StringUtils.isValidEmail(username) && !prefs.getBoolean("com.pellaTia.apptc20.USER_EMAIL_DENIED"+idEvento+"_"+username, false) && (!prefs.getBoolean("com.pellaTia.apptc20.userEmailDenied_0_"+username, false) || !prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false))) {
						new ScegliEmail(context, this, username, loginAMulti, idEvento, password, prefs, email);
				}else {
					finishLogin(context, username, password, email, dLInt, apriActivity);
				}

			}else {
				//se login errato
				Toast.makeText(context, errore, Toast.LENGTH_SHORT).show();

				// dLInt is null when the task comes from LoginActivity.
				if(dLInt!=null) {
					dLInt.fallito();
				}

				//per pulizia drastica
				SharedPreferences.Editor editor = prefs.edit();
				// Removing the email and both credentials stops LoginActivity.onCreate from
				// retrying automatically with them next time.
				editor.remove("com.pellaTia.apptc20.EMAIL"+idEvento);
				editor.remove(context.getString(R.string.username_salvato)+idEvento);
				editor.remove(context.getString(R.string.password_salvata)+idEvento);
				editor.commit();
				Log.i("USERNAME", "tolta mail dalle prefs = "+username);


				// context must be an Activity here, or the cast throws.
				Activity currentContext = (Activity) context;
				Fragment fragment = currentContext.getFragmentManager().findFragmentById(R.id.fragment_container);
				// After an automatic login the container holds the blank fragment, so it is
				// replaced by a LoginFragment carrying the original flags. If LoginFragment is
				// already shown, or the container is empty, the activity restarts with its own
				// intent.
				if(fragment != null && !LoginFragment.class.equals(fragment.getClass())) {
					Fragment loginFragment = new LoginFragment();
					//riporta nel bundle gli extra dell'intent originale
					Bundle extras = new Bundle();
					boolean eventoInMulti = oldIntent.getBooleanExtra("eventoInMulti", false);
					boolean fAccesscode = oldIntent.getBooleanExtra("fAccesscode", false);
					boolean fRegistrazione = oldIntent.getBooleanExtra("fRegistrazione", false);
					extras.putBoolean("eventoInMulti", eventoInMulti); 
					extras.putBoolean("fAccesscode", fAccesscode); 
					extras.putBoolean("fRegistrazione", fRegistrazione);
					loginFragment.setArguments(extras);

					currentContext.getFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container, loginFragment)
					.commit();
				} else {
					//restarttiamo
					currentContext.finish();
					context.startActivity(currentContext.getIntent());
				}

			}			
		}
	}
	/**
	 * Saves the credentials under this event. With propagaUtenti set, it also saves them under
	 * event 0 and stores the username as the event-0 email. It then notifies dLInt, passes the
	 * email to CentraleNotificheDatiCambiati, and opens the next screen if apriActivity is set.
	 */
	public void finishLogin(Context context, String username, String password, String email, DopoLoginInterface dLInt, Boolean apriActivity) {
		SharedPreferences.Editor editor = prefs.edit();
		if(prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false)) {
			editor.putString("com.pellaTia.apptc20.EMAIL0", username);

			editor.putString(context.getString(R.string.username_salvato)+"0", username);
			editor.putString(context.getString(R.string.password_salvata)+"0", password);
		}
		editor.putString(context.getString(R.string.username_salvato)+idEvento, username);
		editor.putString(context.getString(R.string.password_salvata)+idEvento, password);

		editor.commit();	
		if(dLInt!=null) {
			dLInt.risucito();
		}
		CentraleNotificheDatiCambiati.getInstance(context).setEmail (email);
		if(apriActivity) {
			LoginActivity.lanciaContainterActivity(context, oldIntent, loginAMulti);	
		}
	}
}
