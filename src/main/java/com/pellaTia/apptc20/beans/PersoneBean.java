/*
 * Holds one row of the PERSONE table and builds two display strings from the person's name fields.
 */
package com.pellaTia.apptc20.beans;

public class PersoneBean extends BaseBean {

	public PersoneBean() {
		super("PERSONE", 2, "ID_PERSONA", "ID_EVENTO", "NOME", "COGNOME", "ENTE", "URL_FOTO");
	}

	public String getDescrizione() {
		// Gives the surname first, then the name, joined by one space; a field that is not set is
		// printed as the text null by string concatenation.
		return get_COGNOME() + " " + get_NOME();
	}

	public String getDescrizioneEstesa() {
		// Gives the name before the surname; ENTE is added after a dash only when it is set, as in
		// NOME COGNOME - ENTE.
		return get_NOME() + " " + get_COGNOME() + (get_ENTE() != null ? " - " + get_ENTE() : "");
	}

	public String get_ID_PERSONA() { return getValore("ID_PERSONA"); }
	public void set_ID_PERSONA(String v) { setValore("ID_PERSONA", v); }
	public String get_ID_EVENTO() { return getValore("ID_EVENTO"); }
	public void set_ID_EVENTO(String v) { setValore("ID_EVENTO", v); }
	public String get_NOME() { return getValore("NOME"); }
	public String get_COGNOME() { return getValore("COGNOME"); }
	public String get_ENTE() { return getValore("ENTE"); }
	public String get_URL_FOTO() { return getValore("URL_FOTO"); }
}
