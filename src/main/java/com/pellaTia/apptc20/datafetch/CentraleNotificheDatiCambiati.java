/*
 * Polls for changed data while an activity is active. resume posts a Runnable on the main looper
 * that reschedules itself, and each run sends the AGGIORNAMENTI request for the current event and
 * e-mail. FetcherDatiCambiati then calls notificaSezioneCambiata, which passes each changed
 * section to the registered listeners, and pause stops the loop. Every caller shares one instance.
 */
package com.pellaTia.apptc20.datafetch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finche' un'activity e' attiva chiede al server, a intervalli, quali sezioni sono cambiate
 * dall'ultimo aggiornamento e lo comunica ai listener registrati.
 */
public class CentraleNotificheDatiCambiati {

	/**
	 * The interval between checks in milliseconds: one minute.
	 */
	public static final long INTERVALLO_CONTROLLO = 60000;

	private static CentraleNotificheDatiCambiati instance;

	private Context context;
	/**
	 * This insertion-ordered set tells listeners in the order they registered, and a listener
	 * added twice is told once.
	 */
	private final Set<SezioneCambiataListener> listeners = new LinkedHashSet<>();
	/**
	 * Sent as _V_EMAIL until setEmail replaces it.
	 */
	private String email = "NO_LOGIN";
	private Handler handler;
	private final Runnable controllo = new Runnable() {
		@Override
		public void run() {
			controllaAggiornamenti();
			// Reposts itself after every check, so the checks go on until pause removes the
			// callback.
			handler.postDelayed(this, INTERVALLO_CONTROLLO);
		}
	};

	private CentraleNotificheDatiCambiati() {
	}

	public static synchronized CentraleNotificheDatiCambiati getInstance(Context context) {
		if (instance == null) {
			instance = new CentraleNotificheDatiCambiati();
		}
		// Only the application context is kept, so the singleton holds no activity.
		instance.context = context.getApplicationContext();
		return instance;
	}

	public void addListener(SezioneCambiataListener listener) {
		listeners.add(listener);
	}

	public void removeListener(SezioneCambiataListener listener) {
		listeners.remove(listener);
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/** Controlla subito e poi ogni INTERVALLO_CONTROLLO, fino a pause(). */
	public void resume() {
		// Cancelling first prevents a second loop when resume is called twice.
		pause();
		handler = new Handler(Looper.getMainLooper());
		handler.post(controllo);
	}

	public void pause() {
		if (handler != null) {
			handler.removeCallbacks(controllo);
			handler = null;
		}
	}

	private void controllaAggiornamenti() {
		SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idDevice = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String dataUrl = context.getResources().getString(R.string.indirizzo) + "model.do?model=AGGIORNAMENTI&fun=getAll&sprq=FROMAPP&IdDevice=" + idDevice;
		new FetcherDatiCambiati(context, dataUrl, this).fetchData("&_ID_EVENTO=" + StringUtils.getIdEvento(prefs) + "&_V_EMAIL=" + UtentiUrlGetter.codifica(email));
	}

	void notificaSezioneCambiata(Sezione.TipoSezione tipoSezione) {
		// Iterates over a copy so that a listener may remove itself during the callback.
		for (SezioneCambiataListener listener : new ArrayList<>(listeners)) {
			listener.onSezioneCambiata(tipoSezione);
		}
	}
}
