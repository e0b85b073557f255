/*
 * A row of the NEWS table, keyed by ID_NEWS and ID_EVENTO as its first two columns. Values live in
 * BaseBean's map, so a setter given null removes that column's value.
 */
package com.pellaTia.apptc20.beans;

public class NewsBean extends BaseBean {

	public NewsBean() {
		super("NEWS", 2, "ID_NEWS", "ID_EVENTO", "TITOLO", "TESTO", "D_NEWS", "F_LETTA");
	}

	public void set_ID_NEWS(String v) { setValore("ID_NEWS", v); }
	public String get_ID_EVENTO() { return getValore("ID_EVENTO"); }
	public void set_ID_EVENTO(String v) { setValore("ID_EVENTO", v); }
	public String get_TITOLO() { return getValore("TITOLO"); }
	public void set_TITOLO(String v) { setValore("TITOLO", v); }
	public String get_TESTO() { return getValore("TESTO"); }
	public void set_TESTO(String v) { setValore("TESTO", v); }
	public void set_D_NEWS(String v) { setValore("D_NEWS", v); }
	public void set_F_LETTA(String v) { setValore("F_LETTA", v); }
}
