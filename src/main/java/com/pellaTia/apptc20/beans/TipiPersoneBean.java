/*
 * Reads V_TIPI_PERSONE_SESSIONE, the view created in TCDBHelper.onCreate that lists each person
 * type once for every session that has persons of that type. As an SQLite view it can only be
 * read, and the programme loader does not write it.
 */
package com.pellaTia.apptc20.beans;

/** I tipi di persona di ogni sessione (vista su SESSIONI_PERSONE e TIPI_PERSONE). */
public class TipiPersoneBean extends BaseBean {

	public TipiPersoneBean() {
		super("V_TIPI_PERSONE_SESSIONE", 0, "ID_TIPO_PERSONA", "ID_EVENTO", "ID_SESSIONE", "DESCRIZIONE", "N_ORDINE");
	}

	public String get_ID_TIPO_PERSONA() { return getValore("ID_TIPO_PERSONA"); }
	public void set_ID_TIPO_PERSONA(String v) { setValore("ID_TIPO_PERSONA", v); }
	public String get_ID_EVENTO() { return getValore("ID_EVENTO"); }
	public void set_ID_EVENTO(String v) { setValore("ID_EVENTO", v); }
	public String get_ID_SESSIONE() { return getValore("ID_SESSIONE"); }
	public void set_ID_SESSIONE(String v) { setValore("ID_SESSIONE", v); }
	public String get_DESCRIZIONE() { return getValore("DESCRIZIONE"); }
	public String get_N_ORDINE() { return getValore("N_ORDINE"); }
}
