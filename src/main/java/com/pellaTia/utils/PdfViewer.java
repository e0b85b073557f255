/*
 * Opens a PDF address in whichever installed app handles the application/pdf type. When no
 * activity can take the view intent, it shows a short toast instead.
 */
package com.pellaTia.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class PdfViewer {

	/** Apre il pdf all'indirizzo dato con l'app che lo gestisce. */
	public static void showPdf(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "application/pdf");
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
		}
	}
}
