/*
 * Converts MENU_EVENTO XML items into Sezione objects for the left menu. getSezioni walks every
 * item and keeps only top-level entries that have a recognised section code and an id. For each
 * kept entry it copies the title, icon, flags, URL data and type-specific extras into a Sezione.
 * getTipoSezione maps the server code to the enum, testo reads a child's text or null, and valore
 * turns a missing flag into "0".
 */
package com.pellaTia.apptc20.drawerLeft;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.pellaTia.apptc20.bottomPanel.MenuBottoniViewCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Legge il MENU_EVENTO nelle Sezione del menu a sinistra: le voci di primo livello con _COD_SEZIONE
 * conosciuto, con gli stessi campi che MenuBottoniViewCreator mette sui bottoni.
 */
public class MenuDinamicoParser {

	public static ArrayList<Sezione> getSezioni(WauXMLDomParser parser, Context context) {
		ArrayList<Sezione> sezioni = new ArrayList<>();
		for (int i = 0; i < parser.getItemsLength(); i++) {
			Node node = parser.getItems().item(i);
			String padre = testo(parser, node, "_ID_PADRE");
			Sezione.TipoSezione tipo = getTipoSezione(testo(parser, node, "_COD_SEZIONE"));
			String idSezioneEvento = testo(parser, node, "_ID_SEZIONE_EVENTO");
			// An item is skipped when it has a parent other than "-1", an unknown code, or no
			// _ID_SEZIONE_EVENTO; a missing _ID_PADRE counts as top level.
			if ((padre != null && !"-1".equals(padre)) || tipo == null || idSezioneEvento == null) {
				continue;
			}
			String nome = testo(parser, node, "Titolo");
			// The title goes through Html.fromHtml so entities become plain text, and a missing
			// title becomes the empty string.
			Sezione sezione = new Sezione(nome == null ? "" : Html.fromHtml(nome).toString(),
					MenuBottoniViewCreator.getButtonIcon(testo(parser, node, "_ICONA"), context), tipo, idSezioneEvento,
					valore(testo(parser, node, "_F_HELP")), valore(testo(parser, node, "_F_CATEGORIE_COLLASSABILI")));
			sezione.setUrl(testo(parser, node, "_URL"));
			sezione.setF_link_esterni(valore(testo(parser, node, "_F_LINK_ESTERNI")));
			sezione.setF_check_url(valore(testo(parser, node, "_F_CHECK_URL")));
			sezione.setError_message(testo(parser, node, "_MESSAGGIO_ERRORE"));
			// Only a present _TESTO_SCANSIONE replaces the empty default kept in Sezione.
			if (testo(parser, node, "_TESTO_SCANSIONE") != null) {
				sezione.setBarcode_message(testo(parser, node, "_TESTO_SCANSIONE"));
			}
			sezione.setF_remember_barcode(valore(testo(parser, node, "_F_CACHE_BARCODE")));
			// param2 holds _ID_TIPO for the two information types and the ordering flag for
			// ESPOSITORI. PROGRAMMA_CARTACEO instead keeps the child lists of Colori and
			// PulsantiProgramma, or null when either is absent.
			if (tipo == Sezione.TipoSezione.INFORMAZIONI || tipo == Sezione.TipoSezione.INFORMAZIONE) {
				sezione.setParam2(testo(parser, node, "_ID_TIPO"));
			} else if (tipo == Sezione.TipoSezione.ESPOSITORI) {
				sezione.setParam2(testo(parser, node, "_F_ESPOSITORI_ORD"));
			} else if (tipo == Sezione.TipoSezione.PROGRAMMA_CARTACEO) {
				Node colori = parser.getChildWithName(node, "Colori");
				Node pulsanti = parser.getChildWithName(node, "PulsantiProgramma");
				sezione.setColoriBottoni(colori != null ? colori.getChildNodes() : null);
				sezione.setPulsanti(pulsanti != null ? pulsanti.getChildNodes() : null);
			}
			sezioni.add(sezione);
		}
		return sezioni;
	}

	/** Il tipo di un _COD_SEZIONE; i PC_* sono le voci del programma cartaceo. Null se sconosciuto. */
	public static Sezione.TipoSezione getTipoSezione(String codSezione) {
		if (codSezione == null) {
			return null;
		}
		// "PC_SALE" becomes PROGRAMMA_CARTACEO_SALE and "home" becomes HOME. The part after "PC_"
		// is not upper-cased, so "PC_sale" has no match and ends as null.
		String nome = codSezione.startsWith("PC_") ? "PROGRAMMA_CARTACEO_" + codSezione.substring(3) : codSezione.toUpperCase();
		try {
			// valueOf throws IllegalArgumentException for unknown names; the catch logs it and
			// returns null, so the caller skips the item.
			return Sezione.TipoSezione.valueOf(nome);
		} catch (IllegalArgumentException e) {
			Log.e(MenuDinamicoParser.class.getName(), "Codice sezione non conosciuto: " + codSezione);
			return null;
		}
	}

	private static String testo(WauXMLDomParser parser, Node node, String campo) {
		Node figlio = parser.getChildWithName(node, campo);
		return figlio == null ? null : figlio.getTextContent();
	}

	private static String valore(String flag) {
		// A missing flag becomes "0", the same default Sezione gives its own flag fields.
		return flag == null ? "0" : flag;
	}
}
