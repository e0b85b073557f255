package com.pellaTia.androidAppUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Scarica l'indirizzo dato a execute (o quello del costruttore) in un file e poi chiama doWithFile
 * sul thread principale, solo quando lo scaricamento e' riuscito.
 * Costruttore: (cartella, nomeFile, ...) oppure (url, percorsoFile, ...).
 */
public abstract class HttpToFileTask extends AsyncTask<String, Void, File> {

	protected Context context;
	private String url;
	private File destinazione;
	private boolean mostraDialog;
	private ProgressDialog dialog;

	public HttpToFileTask(String primo, String secondo, Context context, boolean mostraDialog) {
		this.context = context;
		this.mostraDialog = mostraDialog;
		if (primo != null && primo.contains("://")) {
			url = primo;
			destinazione = new File(secondo);
		} else {
			destinazione = new File(primo, secondo);
		}
	}

	@Override
	protected void onPreExecute() {
		if (mostraDialog) {
			try {
				dialog = ProgressDialog.show(context, null, "Loading...", true);
			} catch (Exception e) {
				dialog = null;
			}
		}
	}

	@Override
	protected File doInBackground(String... params) {
		String indirizzo = params.length > 0 ? params[0] : url;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(indirizzo).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new java.io.IOException("HTTP " + conn.getResponseCode() + " " + indirizzo);
			InputStream in = conn.getInputStream();
			try {
				return processResponse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			processException(e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** Scrive la risposta nel file di destinazione e lo restituisce. */
	protected File processResponse(InputStream response) {
		try {
			destinazione.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(destinazione);
			try {
				FileFinder.copia(response, out);
			} finally {
				out.close();
			}
			return destinazione;
		} catch (Exception e) {
			processException(e);
			return null;
		}
	}

	protected void processException(Exception e) {
		Log.w("HttpToFileTask", "errore: " + e);
	}

	@Override
	protected void onPostExecute(File file) {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			dialog = null;
		}
		if (file != null) {
			try {
				doWithFile(file);
			} catch (Exception e) {
				processException(e);
			}
		}
	}

	protected abstract void doWithFile(File file) throws Exception;
}
