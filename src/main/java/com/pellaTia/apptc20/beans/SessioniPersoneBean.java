/*
 * Links persons to sessions, with a person type for each link, in SESSIONI_PERSONE, and builds the
 * query for the distinct person types of one session.
 */
package com.pellaTia.apptc20.beans;

public class SessioniPersoneBean extends BaseBean {

	public SessioniPersoneBean() {
		super("SESSIONI_PERSONE", 4, "ID_SESSIONE", "ID_PERSONA", "ID_TIPO_PERSONA", "ID_EVENTO");
	}

	/** I tipi di persona (distinti) della sessione, nell'ordine dei tipi. */
	public String createSelectTipiPersona() {
		// Both arguments come from this bean, so ID_EVENTO and ID_SESSIONE must be set first;
		// their order matches the two placeholders, and getDatasFromQuery reads them back from
		// argomentiQuery.
		argomentiQuery = new String[]{get_ID_EVENTO(), get_ID_SESSIONE()};
		// The LEFT JOIN keeps types that have no row in TIPI_PERSONE; SQLite sorts their null
		// N_ORDINE ahead of the others.
		return "SELECT DISTINCT SP.ID_EVENTO, SP.ID_SESSIONE, SP.ID_TIPO_PERSONA FROM SESSIONI_PERSONE SP"
				+ " LEFT JOIN TIPI_PERSONE T ON T.ID_TIPO_PERSONA = SP.ID_TIPO_PERSONA AND T.ID_EVENTO = SP.ID_EVENTO"
				+ " WHERE SP.ID_EVENTO = ? AND SP.ID_SESSIONE = ? ORDER BY T.N_ORDINE";
	}

	public String get_ID_SESSIONE() { return getValore("ID_SESSIONE"); }
	public void set_ID_SESSIONE(String v) { setValore("ID_SESSIONE", v); }
	public String get_ID_PERSONA() { return getValore("ID_PERSONA"); }
	public void set_ID_PERSONA(String v) { setValore("ID_PERSONA", v); }
	public String get_ID_TIPO_PERSONA() { return getValore("ID_TIPO_PERSONA"); }
	public void set_ID_TIPO_PERSONA(String v) { setValore("ID_TIPO_PERSONA", v); }
	public String get_ID_EVENTO() { return getValore("ID_EVENTO"); }
	public void set_ID_EVENTO(String v) { setValore("ID_EVENTO", v); }
}
