package com.pellaTia.apptc20.beans;

import java.util.ArrayList;
import java.util.HashMap;

/** Base dei bean: nome della tabella, colonne (le prime nChiavi sono la chiave) e valori impostati. */
public abstract class BaseBean implements BeanInterface {

	private final String tabella;
	private final String[] colonne;
	private final int nChiavi;
	private final HashMap<String, String> valori = new HashMap<>();
	protected String[] argomentiQuery;
	protected String tag1;
	protected String tag2;

	protected BaseBean(String tabella, int nChiavi, String... colonne) {
		this.tabella = tabella;
		this.nChiavi = nChiavi;
		this.colonne = colonne;
	}

	public String getTabella() {
		return tabella;
	}

	public String[] getColonne() {
		return colonne;
	}

	public String[] getChiavi() {
		String[] chiavi = new String[nChiavi];
		System.arraycopy(colonne, 0, chiavi, 0, nChiavi);
		return chiavi;
	}

	public String getValore(String colonna) {
		return valori.get(colonna);
	}

	public void setValore(String colonna, String valore) {
		if (valore == null)
			valori.remove(colonna);
		else
			valori.put(colonna, valore);
	}

	public String[] getArgomentiQuery() {
		return argomentiQuery;
	}

	public void setTag1(String tag1) {
		this.tag1 = tag1;
	}

	public void setTag2(String tag2) {
		this.tag2 = tag2;
	}

	/**
	 * Select sulla tabella per evento, tenendo solo le righe (con colonna idRelazioni verso RELAZIONI)
	 * che hanno una relazione con il tag1 e/o il tag2 impostati.
	 */
	protected String createSelectByTag(String colonne, String colonnaId) {
		ArrayList<String> argomenti = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT " + colonne + " FROM " + tabella + " X WHERE X.ID_EVENTO = ?");
		argomenti.add(getValore("ID_EVENTO"));
		for (String tag : new String[]{tag1, tag2}) {
			if (tag != null && !"".equals(tag)) {
				sql.append(" AND X.").append(colonnaId).append(" IN (SELECT R.").append(colonnaId)
						.append(" FROM RELAZIONI R JOIN RELAZIONI_TAG RT ON RT.ID_RELAZIONE = R.ID_RELAZIONE AND RT.ID_EVENTO = R.ID_EVENTO")
						.append(" WHERE R.ID_EVENTO = X.ID_EVENTO AND RT.ID_TAG = ?)");
				argomenti.add(tag);
			}
		}
		argomentiQuery = argomenti.toArray(new String[0]);
		return sql.toString();
	}
}
