/*
 * Builds the personal-data dialog. It picks the event id and reads the stored e-mail. When an
 * e-mail is stored and the user file exists, the default not-logged-in text is replaced by the
 * name, surname and e-mail from the file's first item.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Html;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;

/**
 * Il dialog dei dati personali dell'utente dell'app (isApp) o dell'evento corrente, letti dal file
 * utente; senza login mostra lo stato NO_LOGIN. Un avviso non si chiude toccando fuori.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

	public AlertDialogBuilder(Activity activity, boolean isApp, String codApp, Boolean avviso, DialogInterface.OnClickListener onOk) {
		super(activity);
		SharedPreferences prefs = activity.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The user of the app is kept under event id 0, and the user of an event under the current
		// event id.
		String idEvento = isApp ? "0" : StringUtils.getIdEvento(prefs);
		String email = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");
		String messaggio = activity.getString(R.string.utente_non_loggato);
		File fileUtente = "NO_LOGIN".equals(email) ? null : GenericUtils.getFileUtente(activity, idEvento);
		if (fileUtente != null && fileUtente.exists()) {
			try {
				WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(fileUtente));
				Node utente = parser.getItems().item(0);
				messaggio = activity.getString(R.string.nome_utente) + ": " + testo(parser, utente, "_NOME") + " " + testo(parser, utente, "_COGNOME")
						+ "\n" + activity.getString(R.string.email_utente) + ": " + testo(parser, utente, "_EMAIL");
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
		// codApp is the title when it is given; otherwise the stored event title with its HTML
		// removed, or the generic personal-data text.
		String titolo = codApp != null ? codApp
				: Html.fromHtml(prefs.getString("com.pellaTia.apptc20.titoloEvento" + idEvento, activity.getString(R.string.dati_personali))).toString();
		setTitle(titolo);
		setMessage(messaggio);
		// Only avviso equal to TRUE blocks dismissal; null and false leave the dialog cancelable.
		setCancelable(!Boolean.TRUE.equals(avviso));
		setPositiveButton(R.string.dialog_ok, onOk);
	}

	private static String testo(WauXMLDomParser parser, Node utente, String campo) {
		Node nodo = parser.getChildWithName(utente, campo);
		// A missing field gives an empty string, and HTML in a value is reduced to plain text.
		return nodo == null ? "" : Html.fromHtml(nodo.getTextContent()).toString();
	}
}
