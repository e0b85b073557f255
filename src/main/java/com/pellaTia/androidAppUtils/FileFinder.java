package com.pellaTia.androidAppUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Trova il file locale di una sezione (o di un percorso di risorsa sotto la cartella delle sezioni),
 * scaricandolo prima quando manca. Con due parametri (percorsoLocale, url) scarica url in percorsoLocale.
 * Risultato null quando il file non c'e' e non si puo' scaricare.
 */
public class FileFinder extends AsyncTask<String, Void, File> {

	protected Context context;
	private boolean mostraDialog;
	private ProgressDialog dialog;

	public FileFinder(Context context) {
		this(context, false);
	}

	public FileFinder(Context context, boolean mostraDialog) {
		this.context = context;
		this.mostraDialog = mostraDialog;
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
		File locale = fileLocale(params);
		if (locale == null)
			return null;
		if (locale.isFile())
			return locale;
		return scarica(urlRemoto(params), locale) ? locale : null;
	}

	@Override
	protected void onPostExecute(File result) {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			dialog = null;
		}
	}

	protected File fileLocale(String... params) {
		if (params.length > 1)
			return new File(params[0]);
		return new XmlUrlCreator(context).getFileForSezione(params[0]);
	}

	protected String urlRemoto(String... params) {
		if (params.length > 1)
			return params[1];
		return new XmlUrlCreator(context).getRemoteUrl(params[0]);
	}

	/** Scarica url in destinazione passando da un file temporaneo: un errore lascia la copia precedente. */
	static boolean scarica(String url, File destinazione) {
		if (url == null || destinazione.isDirectory())
			return false;
		File temp = new File(destinazione.getPath() + ".part");
		HttpURLConnection conn = null;
		try {
			destinazione.getParentFile().mkdirs();
			conn = connetti(url);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				copia(in, out);
			} finally {
				out.close();
				in.close();
			}
			if (destinazione.exists())
				destinazione.delete();
			return temp.renameTo(destinazione);
		} catch (Exception e) {
			Log.w("FileFinder", "download fallito: " + url + " " + e);
			temp.delete();
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** Apre la connessione a url; una risposta diversa da 200 e' un errore. */
	static HttpURLConnection connetti(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		int codice = conn.getResponseCode();
		if (codice != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + codice + " " + url);
		}
		return conn;
	}

	static void copia(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int letti;
		while ((letti = in.read(buffer)) != -1)
			out.write(buffer, 0, letti);
	}
}
