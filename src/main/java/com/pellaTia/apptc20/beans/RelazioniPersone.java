/*
 * Links a talk to a person of the same event in RELAZIONI_PERSONE; TCDBHelper loads these rows
 * from the programme file and matches them by their key columns.
 */
package com.pellaTia.apptc20.beans;

public class RelazioniPersone extends BaseBean {

	public RelazioniPersone() {
		super("RELAZIONI_PERSONE", 3, "ID_RELAZIONE", "ID_PERSONA", "ID_EVENTO");
	}

	public String get_ID_RELAZIONE() { return getValore("ID_RELAZIONE"); }
	public void set_ID_RELAZIONE(String v) { setValore("ID_RELAZIONE", v); }
	public String get_ID_PERSONA() { return getValore("ID_PERSONA"); }
	public void set_ID_PERSONA(String v) { setValore("ID_PERSONA", v); }
	public String get_ID_EVENTO() { return getValore("ID_EVENTO"); }
	public void set_ID_EVENTO(String v) { setValore("ID_EVENTO", v); }
}
