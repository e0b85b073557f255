/*
 * Holds a room of an event from the SALE table; TCDBHelper loads it from the programme file like
 * every table listed there, and every value stays a string.
 */
package com.pellaTia.apptc20.beans;

public class SaleBean extends BaseBean {

	public SaleBean() {
		super("SALE", 2, "ID_SALA", "ID_EVENTO", "DESCRIZIONE", "N_ORDINE");
	}

	public String get_ID_SALA() { return getValore("ID_SALA"); }
	public void set_ID_SALA(String v) { setValore("ID_SALA", v); }
	public String get_ID_EVENTO() { return getValore("ID_EVENTO"); }
	public void set_ID_EVENTO(String v) { setValore("ID_EVENTO", v); }
	public String get_DESCRIZIONE() { return getValore("DESCRIZIONE"); }
	public String get_N_ORDINE() { return getValore("N_ORDINE"); }
}
