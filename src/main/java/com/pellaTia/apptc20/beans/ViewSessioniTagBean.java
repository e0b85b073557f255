/*
 * Reads V_SESSIONI_TAG, which gives the session id as V_ID_SESSIONE; setting it and calling
 * TCDBHelper.getDatas yields that session's distinct tags with their description and colour.
 */
package com.pellaTia.apptc20.beans;

/** I tag di ogni sessione (quelli delle sue relazioni). */
public class ViewSessioniTagBean extends BaseBean {

	public ViewSessioniTagBean() {
		super("V_SESSIONI_TAG", 0, "V_ID_SESSIONE", "ID_TAG", "ID_EVENTO", "V_DESCRIZIONE", "V_COLORE");
	}

	public void set_V_ID_SESSIONE(String v) { setValore("V_ID_SESSIONE", v); }
	public String get_ID_TAG() { return getValore("ID_TAG"); }
	public void set_ID_TAG(String v) { setValore("ID_TAG", v); }
	public String get_ID_EVENTO() { return getValore("ID_EVENTO"); }
	public void set_ID_EVENTO(String v) { setValore("ID_EVENTO", v); }
	public String get_V_DESCRIZIONE() { return getValore("V_DESCRIZIONE"); }
	public String get_V_COLORE() { return getValore("V_COLORE"); }
}
