/*
 * Opens a link. execute first resolves the barcode placeholder, then optionally checks that the
 * address responds in the background, then calls apri. apri chooses between an external
 * ACTION_VIEW intent and an in-app WebPageFragment. Each flag counts as on only when it equals
 * "1"; any other value, null included, means off. When a scan is started, execute returns without
 * opening anything, and the result must come back through setUrl followed by another execute.
 */
package com.pellaTia.apptc20.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Apre l'indirizzo di una sezione o di un item. Un indirizzo con [BARCODE] prende il codice ricordato
 * (BARCODE.<idEvento>.<url>, con fRememberBarcode "1") o avvia la scansione: l'onActivityResult
 * dell'activity sostituisce il codice con setUrl e richiama execute(). Con fCheckUrl "1" controlla
 * prima che l'indirizzo risponda; fLinkEsterni "1" apre il browser, altrimenti goToWebPageFragment().
 */
public class OpenUrlTask {

	protected Activity activity;
	private String url;
	private String fLinkEsterni;
	private String fCheckUrl;
	private String errorMessage;
	private String fRememberBarcode;
	private String barcodeMessage;

	public OpenUrlTask(Activity activity, String url, String fLinkEsterni, String fCheckUrl, String errorMessage, String fRememberBarcode, String barcodeMessage) {
		this.activity = activity;
		this.url = url;
		this.fLinkEsterni = fLinkEsterni;
		this.fCheckUrl = fCheckUrl;
		this.errorMessage = errorMessage;
		this.fRememberBarcode = fRememberBarcode;
		this.barcodeMessage = barcodeMessage;
	}

	public void execute() {
		if (url.contains(WebPageFragment.barcode)) {
			SharedPreferences prefs = activity.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			// The key joins the event id with the full url, placeholder included, so each link is
			// remembered separately per event.
			String salvato = prefs.getString("com.pellaTia.apptc20.BARCODE." + StringUtils.getIdEvento(prefs) + "." + url, "");
			// A scan starts unless remembering is on and a saved code exists.
			if (!"1".equals(fRememberBarcode) || "".equals(salvato)) {
				GenericUtils.getBarcodeActivity(activity, barcodeMessage);
				return;
			}
			// The saved value replaces the whole url, not just the placeholder.
			url = salvato;
		}
		if ("1".equals(fCheckUrl)) {
			final String daControllare = url;
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(daControllare).openConnection();
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(10000);
						int codice = conn.getResponseCode();
						conn.disconnect();
						// Any status below 400 counts as reachable, including 3xx redirects; 404,
						// for example, does not. A timeout or exception counts as unreachable.
						return codice < 400;
					} catch (Exception e) {
						return false;
					}
				}

				@Override
				protected void onPostExecute(Boolean risponde) {
					if (risponde) {
						apri();
					} else if (!activity.isFinishing()) {
						new AlertDialog.Builder(activity).setMessage(errorMessage)
								.setNeutralButton(activity.getString(R.string.dialog_ok), null).create().show();
					}
				}
			}.execute();
		} else {
			apri();
		}
	}

	private void apri() {
		if ("1".equals(fLinkEsterni)) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			goToWebPageFragment();
		}
	}

	/** Apre l'indirizzo in un WebPageFragment attraverso la scelta di sezione dell'activity. */
	protected void goToWebPageFragment() {
		WebPageFragment frag = new WebPageFragment(url);
		frag.fRememberBarcode = fRememberBarcode;
		// barcodeMessage is a static field, so this value is shared by every WebPageFragment until
		// it is assigned again.
		WebPageFragment.barcodeMessage = barcodeMessage;
		((OnRowSelectedListener) activity).onFragmentItemSelected(frag, R.id.fragment_container, null);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getfRememberBarcode() {
		return fRememberBarcode;
	}

	public String getfLinkEsterni() {
		return fLinkEsterni;
	}

	public String getfCheckUrl() {
		return fCheckUrl;
	}
}
