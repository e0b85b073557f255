package com.pellaTia.apptc20.beans;

/** Una riga di una tabella (o vista) del database locale. */
public interface BeanInterface {

	String getTabella();

	String[] getColonne();

	/** Le colonne che identificano la riga (per aggiornarla). */
	String[] getChiavi();

	String getValore(String colonna);

	void setValore(String colonna, String valore);

	/** Gli argomenti dell'ultima query creata con i metodi createSelect... */
	String[] getArgomentiQuery();
}
