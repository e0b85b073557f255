package com.pellaTia.utils;

import android.content.SharedPreferences;
import android.text.Html;
import android.util.Patterns;

public class StringUtils {

	/** L'evento corrente; l'app multi-evento ("appMULTI") vale "0". */
	public static String getIdEvento(SharedPreferences prefs) {
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
		return "appMULTI".equals(idEvento) ? "0" : idEvento;
	}

	/** I flag del server: "1" vuol dire vero. */
	public static boolean string2logic(String valore) {
		return "1".equals(valore == null ? null : valore.trim());
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** Il testo con le entita' html del server risolte (es. "&amp;" in "&"). */
	public static String escapeHtml(String testo) {
		return testo == null ? null : Html.fromHtml(testo).toString();
	}

	public static String eliminaAmp(String testo) {
		return testo == null ? null : testo.replace("&amp;", "&");
	}
}
