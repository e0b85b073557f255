/*
 * Reads a URL's whole body into memory on a background thread, then hands it to the subclass's
 * processResponse on the main thread as a new stream over those bytes. Failures are logged and
 * yield null. In that case processResponse is not called, so subclasses only ever see a body that
 * was read to the end.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Legge l'indirizzo in memoria e passa la risposta a processResponse sul thread principale. */
public abstract class UrlConnectionTask<T> extends AsyncTask<String, Void, byte[]> {

	protected Context context;

	public UrlConnectionTask(Context context) {
		this.context = context;
	}

	@Override
	protected byte[] doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			// Only params[0] is used. Timeouts are in milliseconds: 10 s to connect and 20 s
			// between reads.
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				FileFinder.copia(in, out);
			} finally {
				in.close();
			}
			return out.toByteArray();
		} catch (Exception e) {
			Log.w("UrlConnectionTask", "richiesta fallita: " + params[0] + " " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(byte[] risposta) {
		if (risposta != null)
			processResponse(new ByteArrayInputStream(risposta));
	}

	protected abstract T processResponse(InputStream in);
}
