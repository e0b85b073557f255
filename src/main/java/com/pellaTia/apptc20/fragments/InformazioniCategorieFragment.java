package com.pellaTia.apptc20.fragments;

/** Le categorie delle informazioni dell'app (INFORMAZIONI_APP), con le loro voci, fino al dettaglio. */
public class InformazioniCategorieFragment extends MULTIListaFragment {

	public InformazioniCategorieFragment() {
		setInfoEvento(true);
	}

	@Override
	protected String getSezione() {
		return "INFORMAZIONI_APP";
	}
}
