/*
 * Holds a tag of an event from TAG and builds a query that can narrow the tags to those sharing a
 * talk with a chosen tag.
 */
package com.pellaTia.apptc20.beans;

public class TagBean extends BaseBean {

	public TagBean() {
		super("TAG", 2, "ID_TAG", "ID_EVENTO", "DESCRIZIONE", "COLORE");
	}

	/** I tag dell'evento; con un tag, quelli delle relazioni che hanno anche quel tag. */
	public String createSelectTag(String tag) {
		java.util.ArrayList<String> argomenti = new java.util.ArrayList<>();
		// WHERE 1 = 1 lets each optional condition begin with AND.
		String sql = "SELECT * FROM TAG T WHERE 1 = 1";
		if (get_ID_EVENTO() != null) {
			sql += " AND T.ID_EVENTO = ?";
			argomenti.add(get_ID_EVENTO());
		}
		if (tag != null && !"".equals(tag)) {
			// The self-join pairs the tag links of the same talk: a talk tagged A and B makes both
			// A and B match when tag is A, and A matches through its own link.
			sql += " AND T.ID_TAG IN (SELECT RT.ID_TAG FROM RELAZIONI_TAG RT JOIN RELAZIONI_TAG RT2 ON RT2.ID_RELAZIONE = RT.ID_RELAZIONE AND RT2.ID_EVENTO = RT.ID_EVENTO WHERE RT.ID_EVENTO = T.ID_EVENTO AND RT2.ID_TAG = ?)";
			argomenti.add(tag);
		}
		// The arguments are stored on the bean in placeholder order for getDatasFromQuery.
		argomentiQuery = argomenti.toArray(new String[0]);
		return sql + " ORDER BY T.DESCRIZIONE";
	}

	public String get_ID_TAG() { return getValore("ID_TAG"); }
	public void set_ID_TAG(String v) { setValore("ID_TAG", v); }
	public String get_ID_EVENTO() { return getValore("ID_EVENTO"); }
	public void set_ID_EVENTO(String v) { setValore("ID_EVENTO", v); }
	public String get_DESCRIZIONE() { return getValore("DESCRIZIONE"); }
	public String get_COLORE() { return getValore("COLORE"); }
}
