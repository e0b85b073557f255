/*
 * A row of the CRITERI_VALUTAZIONE table. The first two columns, ID_CRITERIO and ID_EVENTO, form
 * the key that getChiavi returns.
 */
package com.pellaTia.apptc20.beans;

public class CriteriValutazione extends BaseBean {

	public CriteriValutazione() {
		super("CRITERI_VALUTAZIONE", 2, "ID_CRITERIO", "ID_EVENTO", "TESTO", "N_ORDINE");
	}

	public String get_ID_CRITERIO() { return getValore("ID_CRITERIO"); }
	public String get_ID_EVENTO() { return getValore("ID_EVENTO"); }
	public void set_ID_EVENTO(String v) { setValore("ID_EVENTO", v); }
	public String get_TESTO() { return getValore("TESTO"); }
	public void set_TESTO(String v) { setValore("TESTO", v); }
	public String get_N_ORDINE() { return getValore("N_ORDINE"); }
}
