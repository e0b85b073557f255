/*
 * Holds one row of RELAZIONI, the talks of an event, and builds their tag-filtered query through
 * the shared builder in BaseBean. The query is meant for TCDBHelper.getDatasFromQuery, which turns
 * each result row back into a bean of this class.
 */
package com.pellaTia.apptc20.beans;

public class RelazioniBean extends BaseBean {

	public RelazioniBean() {
		super("RELAZIONI", 2, "ID_RELAZIONE", "ID_EVENTO", "ID_SESSIONE", "TITOLO", "D_ORA_RELAZIONE", "V_MAIN_SPEAKER", "URL_ABSTRACT", "URL_ATTIONLINE");
	}

	/** Le relazioni dell'evento, filtrate per tag1 e tag2. */
	public String createSelectByTag() {
		// Passes the select list X.* and the column name ID_RELAZIONE to the BaseBean overload,
		// which builds the actual SQL.
		return createSelectByTag("X.*", "ID_RELAZIONE");
	}

	public String get_ID_RELAZIONE() { return getValore("ID_RELAZIONE"); }
	public void set_ID_RELAZIONE(String v) { setValore("ID_RELAZIONE", v); }
	public String get_ID_EVENTO() { return getValore("ID_EVENTO"); }
	public void set_ID_EVENTO(String v) { setValore("ID_EVENTO", v); }
	public String get_ID_SESSIONE() { return getValore("ID_SESSIONE"); }
	public void set_ID_SESSIONE(String v) { setValore("ID_SESSIONE", v); }
	public String get_TITOLO() { return getValore("TITOLO"); }
	public void set_TITOLO(String v) { setValore("TITOLO", v); }
	public String get_D_ORA_RELAZIONE() { return getValore("D_ORA_RELAZIONE"); }
	public String get_V_MAIN_SPEAKER() { return getValore("V_MAIN_SPEAKER"); }
	public String get_URL_ABSTRACT() { return getValore("URL_ABSTRACT"); }
	public String get_URL_ATTIONLINE() { return getValore("URL_ATTIONLINE"); }
}
