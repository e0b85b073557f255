/*
 * Fetches help entries for a section from the server and shows them together in one HTML alert
 * dialog. creaDialogHelp builds a query URL from the server address in resources, the event id,
 * section, type and the device language. It then runs a UrlConnectionTask whose processResponse
 * parses the XML reply, joins each item's title and body, and opens the dialog. Pressing OK on a
 * section whose name starts with START stores a "help seen" flag in the app's shared preferences.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.InputStream;
import java.util.Locale;

import org.w3c.dom.Node;

/**
 * Mostra l'help di una sezione, scaricato dal server; l'help d'avvio (START...) resta segnato come visto.
 */
public class GestoreHelp {

	public static void creaDialogHelp(String idEvento, final Activity activity, final String sezione, String tipo) {
		// getISO3Language gives the three-letter code, e.g. "ita" for Italian, sent upper-cased as
		// "ITA".
		String url = activity.getResources().getString(R.string.indirizzo) + "model.do?model=HELP&fun=getAll&_ID_EVENTO=" + idEvento
				+ "&_SEZIONE=" + sezione + "&_TIPO=" + tipo + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase();
		new UrlConnectionTask<Void>(activity) {
			@Override
			protected Void processResponse(InputStream in) {
				try {
					WauXMLDomParser parser = new WauXMLDomParser(in);
					// With no items, or with the activity already finishing, no dialog is built,
					// because a dialog cannot be attached to a closing activity.
					if (parser.getItemsLength() == 0 || activity.isFinishing()) {
						return null;
					}
					StringBuilder testo = new StringBuilder();
					// Each item adds a bold title with a line break, then its body with two line
					// breaks, and a missing part is skipped. For example, title "A" and body "B"
					// give <b>A</b><br/>B<br/><br/>.
					for (int i = 0; i < parser.getItemsLength(); i++) {
						Node item = parser.getItems().item(i);
						Node titolo = parser.getChildWithName(item, "_TITOLO");
						Node corpo = parser.getChildWithName(item, "_TESTO");
						if (titolo != null) {
							testo.append("<b>").append(titolo.getTextContent()).append("</b><br/>");
						}
						if (corpo != null) {
							testo.append(corpo.getTextContent()).append("<br/><br/>");
						}
					}
					new AlertDialog.Builder(activity).setMessage(Html.fromHtml(testo.toString()))
							.setNeutralButton(activity.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only START sections set the flag; commit writes it to
									// preferences before returning.
									if (sezione.startsWith("START")) {
										activity.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit()
												.putBoolean("com.pellaTia.apptc20.VISTOHELPAPP", true).commit();
									}
								}
							}).create().show();
				} catch (Exception e) {
					// Parsing and dialog errors go to the shared activity handler; the task's
					// result is null on every path.
					ContainerActivity.handleException(e);
				}
				return null;
			}
		}.execute(url);
	}
}
