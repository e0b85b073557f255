/*
 * Holds a session of an event from SESSIONI, with two query builders that share the tag filter of
 * BaseBean: one returns whole sessions, the other only the ids of their rooms.
 */
package com.pellaTia.apptc20.beans;

public class SessioniBean extends BaseBean {

	public SessioniBean() {
		super("SESSIONI", 2, "ID_SESSIONE", "ID_EVENTO", "TITOLO", "D_SESSIONE", "D_ORA_INIZIO", "D_ORA_FINE", "ID_SALA", "V_NOME_SALA", "NOTE");
	}

	/** Le sessioni dell'evento, filtrate per tag1 e tag2. */
	public String createSelectByTag() {
		// X.* keeps every session column, so each result row fills a complete SessioniBean.
		return createSelectByTag("X.*", "ID_SESSIONE");
	}

	/** Le sale (ID_SALA) delle sessioni dell'evento, filtrate per tag1 e tag2. */
	public String createSelectSale() {
		// DISTINCT lists each room once even when it hosts many sessions; getDatasFromQuery then
		// fills only ID_SALA in the returned beans, because it sets just the columns the query
		// returns.
		return createSelectByTag("DISTINCT X.ID_SALA", "ID_SESSIONE");
	}

	public String get_ID_SESSIONE() { return getValore("ID_SESSIONE"); }
	public void set_ID_SESSIONE(String v) { setValore("ID_SESSIONE", v); }
	public String get_ID_EVENTO() { return getValore("ID_EVENTO"); }
	public void set_ID_EVENTO(String v) { setValore("ID_EVENTO", v); }
	public String get_TITOLO() { return getValore("TITOLO"); }
	public void set_TITOLO(String v) { setValore("TITOLO", v); }
	public String get_D_SESSIONE() { return getValore("D_SESSIONE"); }
	public String get_D_ORA_INIZIO() { return getValore("D_ORA_INIZIO"); }
	public String get_D_ORA_FINE() { return getValore("D_ORA_FINE"); }
	public String get_ID_SALA() { return getValore("ID_SALA"); }
	public void set_ID_SALA(String v) { setValore("ID_SALA", v); }
	public String get_V_NOME_SALA() { return getValore("V_NOME_SALA"); }
	public String get_NOTE() { return getValore("NOTE"); }
	public void set_NOTE(String v) { setValore("NOTE", v); }
}
