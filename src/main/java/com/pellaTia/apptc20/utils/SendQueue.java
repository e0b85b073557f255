package com.pellaTia.apptc20.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Coda degli invii al backend: ogni indirizzo aggiunto resta salvato nelle preferenze finche' non
 * viene inviato; a ogni addUrl si ritenta tutta la coda e, per ogni invio riuscito, si chiama
 * seRiesce con la chiave con cui quell'indirizzo era stato aggiunto.
 */
public abstract class SendQueue {

	private static final String CODA = "com.pellaTia.apptc20.CODA_INVII";
	private static final Object lock = new Object();
	private final SharedPreferences prefs;
	private final String key;

	public SendQueue(Context context, String key) {
		this.prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		this.key = key;
	}

	public void addUrl(String url) {
		synchronized (lock) {
			JSONArray coda = leggi();
			try {
				coda.put(new JSONObject().put("key", key).put("url", url));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			prefs.edit().putString(CODA, coda.toString()).commit();
		}
		new AsyncTask<Void, Void, List<String>>() {
			@Override
			protected List<String> doInBackground(Void... params) {
				return inviaTutti();
			}

			@Override
			protected void onPostExecute(List<String> inviati) {
				for (String k : inviati)
					seRiesce(k);
			}
		}.execute();
	}

	/** Chiamato sul thread principale dopo l'invio riuscito di un indirizzo aggiunto con la chiave key. */
	public abstract void seRiesce(String key);

	/** Invia ogni indirizzo in coda, tiene quelli non riusciti e restituisce le chiavi di quelli inviati. */
	private List<String> inviaTutti() {
		JSONArray coda;
		synchronized (lock) {
			coda = leggi();
		}
		List<String> inviati = new ArrayList<>();
		List<String> vociInviate = new ArrayList<>();
		for (int i = 0; i < coda.length(); i++) {
			JSONObject voce = coda.optJSONObject(i);
			if (voce != null && invia(voce.optString("url"))) {
				inviati.add(voce.optString("key"));
				vociInviate.add(voce.toString());
			}
		}
		synchronized (lock) {
			JSONArray attuale = leggi();
			JSONArray rimasti = new JSONArray();
			for (int i = 0; i < attuale.length(); i++) {
				JSONObject voce = attuale.optJSONObject(i);
				if (voce != null && !vociInviate.remove(voce.toString()))
					rimasti.put(voce);
			}
			prefs.edit().putString(CODA, rimasti.toString()).commit();
		}
		return inviati;
	}

	private boolean invia(String indirizzo) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(indirizzo).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Log.w("SendQueue", "invio non riuscito, resta in coda: " + indirizzo + " " + e);
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private JSONArray leggi() {
		try {
			return new JSONArray(prefs.getString(CODA, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}
}
