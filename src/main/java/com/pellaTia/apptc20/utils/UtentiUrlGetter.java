package com.pellaTia.apptc20.utils;

import android.content.Context;
import android.provider.Settings;

import com.pellaTia.apptc20.commons.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Indirizzi del backend che registrano cio' che l'utente invia (risposte alla survey, voti del televoter). */
public class UtentiUrlGetter {

	/** Registra le risposte date (id delle risposte separati da ", ") dall'utente mail per l'evento. */
	public static String getInvioSurvey(Context context, String idEvento, String mail, String risposte) {
		return context.getResources().getString(R.string.indirizzo)
				+ "rispostesurvey.do?fun=upd&!nativeeditor_status=inserted&sprq=FROMAPP&_ID_EVENTO=" + idEvento
				+ "&_V_EMAIL=" + codifica(mail) + "&_V_ID_DEVICE=" + idDevice(context) + "&_V_RISPOSTE=" + codifica(risposte);
	}

	/** Registra il voto (la risposta scelta di una domanda) della sessione di televoter. */
	public static String getInvioVoto(Context context, String idEvento, String mail, String sessione, String idDomanda, String idRisposta) {
		return context.getResources().getString(R.string.indirizzo)
				+ "model.do?model=VOTI&fun=upd&!nativeeditor_status=inserted&sprq=FROMAPP&_ID_EVENTO=" + idEvento
				+ "&_V_COD_SESSIONE=" + codifica(sessione) + "&_ID_DOMANDA=" + idDomanda + "&_ID_RISPOSTA=" + idRisposta
				+ "&_V_EMAIL=" + codifica(mail) + "&_V_ID_DEVICE=" + idDevice(context);
	}

	private static String idDevice(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String codifica(String valore) {
		try {
			return URLEncoder.encode(valore == null ? "" : valore, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return valore;
		}
	}
}
