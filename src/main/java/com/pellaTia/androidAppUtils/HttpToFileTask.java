package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Scarica l'indirizzo dato a execute (o quello del costruttore) in un file e poi chiama doWithFile
 * sul thread principale, solo quando lo scaricamento e' riuscito.
 * Costruttore: (cartella, nomeFile, ...) oppure (url, percorsoFile, ...).
 */
public abstract class HttpToFileTask extends FileFinder {

	private String url;
	private File destinazione;

	public HttpToFileTask(String primo, String secondo, Context context, boolean mostraDialog) {
		super(context, mostraDialog);
		if (primo != null && primo.contains("://")) {
			url = primo;
			destinazione = new File(secondo);
		} else {
			destinazione = new File(primo, secondo);
		}
	}

	@Override
	protected File doInBackground(String... params) {
		String indirizzo = params.length > 0 ? params[0] : url;
		HttpURLConnection conn = null;
		try {
			conn = connetti(indirizzo);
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
		super.onPostExecute(file);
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
