/*
 * Reads V_SESSIONI_PERSONE, which pairs each person of a session with the description of that
 * person's type. The LEFT JOIN in TCDBHelper.onCreate keeps persons whose type is unknown, with
 * V_DESCRIZIONE_TIPO left null. The setters serve as filters for getDatas.
 */
package com.pellaTia.apptc20.beans;

/** Le persone delle sessioni con la descrizione del loro tipo. */
public class ViewSessioniPersoneBean extends BaseBean {

	public ViewSessioniPersoneBean() {
		super("V_SESSIONI_PERSONE", 0, "ID_SESSIONE", "ID_PERSONA", "ID_TIPO_PERSONA", "ID_EVENTO", "V_DESCRIZIONE_TIPO");
	}

	public String get_ID_SESSIONE() { return getValore("ID_SESSIONE"); }
	public void set_ID_SESSIONE(String v) { setValore("ID_SESSIONE", v); }
	public String get_ID_PERSONA() { return getValore("ID_PERSONA"); }
	public void set_ID_PERSONA(String v) { setValore("ID_PERSONA", v); }
	public String get_ID_TIPO_PERSONA() { return getValore("ID_TIPO_PERSONA"); }
	public void set_ID_TIPO_PERSONA(String v) { setValore("ID_TIPO_PERSONA", v); }
	public String get_ID_EVENTO() { return getValore("ID_EVENTO"); }
	public void set_ID_EVENTO(String v) { setValore("ID_EVENTO", v); }
	public String get_V_DESCRIZIONE_TIPO() { return getValore("V_DESCRIZIONE_TIPO"); }
}
