/*
 * Holds one event-menu entry read from MENU_EVENTO: its label, icon, type, id, and the string
 * flags and extras that decide how it opens. The constructor sets the identifying fields, and the
 * URL, barcode, error-message and type-specific fields are set afterwards through setters.
 * toString returns the name, which is the text an ArrayAdapter shows for each row.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.graphics.drawable.Drawable;

import org.w3c.dom.NodeList;

/**
 * Una voce del menu dell'evento (MENU_EVENTO), letta da MenuDinamicoParser o da MenuBottoniViewCreator.
 */
public class Sezione {

	/**
	 * The constant names must match the server codes after MenuDinamicoParser's mapping, which
	 * turns PC_ codes into the PROGRAMMA_CARTACEO_ names. Renaming a constant breaks that lookup
	 * for its code.
	 */
	public enum TipoSezione {
		HOME, DOCUMENTI, INFORMAZIONI, INFORMAZIONE, LUOGHI, PROGRAMMA, ESPOSITORI, EPOSTER, LIVE, FOTO_MANAGER, CHAT,
		TELEVOTER, WEB, PROGRAMMA_CARTACEO, PROGRAMMA_CARTACEO_ORARIO, PROGRAMMA_CARTACEO_SALE, PROGRAMMA_CARTACEO_FACULTY,
		PROGRAMMA_CARTACEO_SINOTTICO, PROGRAMMA_CARTACEO_TAG, PROGRAMMA_CARTACEO_AGENDA, DATI_PERSONALI, NEWS_EVENTO,
		MENU_EVENTO, MENU_APP, DATI_APP
	}

	private String nome;
	private Drawable icona;
	private TipoSezione tipoSezione;
	private String idSezioneEvento;
	/**
	 * These are flag strings. MenuDinamicoGestoreClick treats fHelp as on only when it equals "1".
	 */
	private String fHelp;
	private String fCategorieCollassabili;
	private String url;
	/**
	 * These defaults match the "0" that the parser's valore uses for missing flags.
	 */
	private String f_link_esterni = "0";
	private String f_check_url = "0";
	private String error_message;
	/**
	 * Empty by default; the parser overwrites it only when _TESTO_SCANSIONE is present.
	 */
	private String barcode_message = "";
	private String f_remember_barcode = "0";
	/**
	 * Its meaning depends on the type: the info id for INFORMAZIONI and INFORMAZIONE, and the
	 * ordering flag for ESPOSITORI.
	 */
	private String param2;
	/**
	 * Set only for PROGRAMMA_CARTACEO; each holds the item's child nodes from the parsed DOM.
	 */
	private NodeList coloriBottoni;
	private NodeList pulsanti;

	public Sezione(String nome, Drawable icona, TipoSezione tipoSezione, String idSezioneEvento, String fHelp, String fCategorieCollassabili) {
		this.nome = nome;
		this.icona = icona;
		this.tipoSezione = tipoSezione;
		this.idSezioneEvento = idSezioneEvento;
		this.fHelp = fHelp;
		this.fCategorieCollassabili = fCategorieCollassabili;
	}

	public String getNome() {
		return nome;
	}

	public Drawable getIcona() {
		return icona;
	}

	public TipoSezione getTipoSezione() {
		return tipoSezione;
	}

	public String getIdSezioneEvento() {
		return idSezioneEvento;
	}

	public String getfHelp() {
		return fHelp;
	}

	public String getfCategorieCollassabili() {
		return fCategorieCollassabili;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getF_link_esterni() {
		return f_link_esterni;
	}

	public void setF_link_esterni(String f_link_esterni) {
		this.f_link_esterni = f_link_esterni;
	}

	public String getF_check_url() {
		return f_check_url;
	}

	public void setF_check_url(String f_check_url) {
		this.f_check_url = f_check_url;
	}

	public String getError_message() {
		return error_message;
	}

	public void setError_message(String error_message) {
		this.error_message = error_message;
	}

	public String getBarcode_message() {
		return barcode_message;
	}

	public void setBarcode_message(String barcode_message) {
		this.barcode_message = barcode_message;
	}

	public String getF_remember_barcode() {
		return f_remember_barcode;
	}

	public void setF_remember_barcode(String f_remember_barcode) {
		this.f_remember_barcode = f_remember_barcode;
	}

	public String getParam2() {
		return param2;
	}

	public void setParam2(String param2) {
		this.param2 = param2;
	}

	public NodeList getColoriBottoni() {
		return coloriBottoni;
	}

	public void setColoriBottoni(NodeList coloriBottoni) {
		this.coloriBottoni = coloriBottoni;
	}

	public NodeList getPulsanti() {
		return pulsanti;
	}

	public void setPulsanti(NodeList pulsanti) {
		this.pulsanti = pulsanti;
	}

	@Override
	public String toString() {
		// The list label; when built by MenuDinamicoParser it is never null, though it may be
		// empty.
		return nome;
	}
}
