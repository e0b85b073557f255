package com.pellaTia.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.pellaTia.apptc20.fragments.WebPageFragment;

import java.io.File;

public class GenericUtils {

	/** Gli utenti dell'app valgono anche per gli eventi (impostato da PreLoginActivity). */
	public static boolean propagaUtenti = false;

	private static String messaggioBarcode;
	/** La lettura in attesa del permesso l'ha chiesta l'activity (una voce del menu), non una pagina web. */
	private static boolean letturaDellActivity;

	/**
	 * Il file con l'anagrafica dell'utente che ha fatto login nell'evento ("0" = l'app):
	 * il task di login (LoginTask) vi scarica la risposta del server.
	 */
	public static File getFileUtente(Context context, String idEvento) {
		String cartella = "0".equals(idEvento) ? "appMULTI" : idEvento;
		return new File(context.getFilesDir(), cartella + File.separator + "utente.xml");
	}

	/** Avvia la lettura del barcode; il risultato torna a onActivityResult dell'activity. */
	public static void getBarcodeActivity(Activity activity, String messaggio) {
		messaggioBarcode = messaggio;
		letturaDellActivity = !PermissionUtils.checkPermissionCAMERA(activity);
		if (!letturaDellActivity)
			scansiona(new IntentIntegrator(activity), messaggio);
	}

	/** Avvia la lettura del barcode; il risultato torna a onActivityResult del frammento. */
	public static void openCameraReader(Fragment fragment, String messaggio) {
		messaggioBarcode = messaggio;
		scansiona(new IntentIntegrator(fragment), messaggio);
	}

	/** Dopo la richiesta del permesso: riprende la lettura chiesta dall'activity o dalla pagina web aperta. */
	public static void openCameraFromRequestPermission(Activity activity, FragmentManager fragmentManager, int permesso) {
		boolean dellActivity = letturaDellActivity;
		letturaDellActivity = false;
		if (permesso != PackageManager.PERMISSION_GRANTED)
			return;
		for (Fragment f : fragmentManager.getFragments()) {
			if (!dellActivity && f instanceof WebPageFragment && f.isResumed()) {
				openCameraReader(f, WebPageFragment.barcodeMessage);
				return;
			}
		}
		scansiona(new IntentIntegrator(activity), messaggioBarcode);
	}

	private static void scansiona(IntentIntegrator integrator, String messaggio) {
		if (messaggio != null && !"".equals(messaggio))
			integrator.addExtra("PROMPT_MESSAGE", messaggio);
		integrator.initiateScan();
	}

	/** Dimentica i barcode ricordati per le pagine web. */
	public static void clearBarcodeCache(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		for (String chiave : prefs.getAll().keySet()) {
			if (chiave.startsWith("com.pellaTia.apptc20.BARCODE."))
				editor.remove(chiave);
		}
		editor.commit();
	}
}
