/*
 * Links a talk to a tag of the same event in RELAZIONI_TAG; these rows feed the V_SESSIONI_TAG
 * view and the tag filter of TagBean.
 */
package com.pellaTia.apptc20.beans;

public class RelazioniTag extends BaseBean {

	public RelazioniTag() {
		super("RELAZIONI_TAG", 3, "ID_RELAZIONE", "ID_TAG", "ID_EVENTO");
	}

	public String get_ID_RELAZIONE() { return getValore("ID_RELAZIONE"); }
	public void set_ID_RELAZIONE(String v) { setValore("ID_RELAZIONE", v); }
	public String get_ID_TAG() { return getValore("ID_TAG"); }
	public void set_ID_TAG(String v) { setValore("ID_TAG", v); }
	public String get_ID_EVENTO() { return getValore("ID_EVENTO"); }
	public void set_ID_EVENTO(String v) { setValore("ID_EVENTO", v); }
}
