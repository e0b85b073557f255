/*
 * Registers this device's ANDROID_ID as its push id with the server, for one event and email, on a
 * new background thread. After an HTTP 200 the pair "idPush|email" is stored under ID_PUSH plus
 * the event id. A later call with the same pair returns at once. A failed attempt stores nothing,
 * so the next call tries again.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.pellaTia.apptc20.commons.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registra presso il server l'id push di questo dispositivo per l'evento e l'email dati. Una
 * registrazione riuscita viene ricordata; una fallita si ripete alla chiamata successiva.
 */
public class GestoreSottoscrizioni {

	private final Context context;

	public GestoreSottoscrizioni(Context context) {
		// Keeps the application context, so the worker thread holds no activity.
		this.context = context.getApplicationContext();
	}

	public void registraIdPush(final String idEvento, final String email) {
		final SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		final String idPush = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		final String registrato = idPush + "|" + email;
		// The stored value includes the email, so a different email for the same event registers
		// again.
		if (registrato.equals(prefs.getString("com.pellaTia.apptc20.ID_PUSH" + idEvento, null))) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					// Every parameter is URL-encoded, so characters such as "@" or "+" in the
					// email survive the query string.
					String url = context.getResources().getString(R.string.indirizzo)
							+ "model.do?model=SOTTOSCRIZIONI_PUSH&fun=upd&!nativeeditor_status=inserted&_ID_EVENTO=" + URLEncoder.encode(idEvento, "UTF-8")
							+ "&_EMAIL=" + URLEncoder.encode(email, "UTF-8") + "&_ID_PUSH=" + URLEncoder.encode(idPush, "UTF-8");
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(20000);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new java.io.IOException("HTTP " + conn.getResponseCode());
					}
					// commit writes synchronously, which blocks only this worker thread.
					prefs.edit().putString("com.pellaTia.apptc20.ID_PUSH" + idEvento, registrato).commit();
				} catch (Exception e) {
					Log.w("PUSH", "registrazione push non riuscita: " + e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}
}
