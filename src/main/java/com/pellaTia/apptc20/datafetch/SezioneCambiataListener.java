package com.pellaTia.apptc20.datafetch;

import com.pellaTia.apptc20.drawerLeft.Sezione;

/** Avvisato da CentraleNotificheDatiCambiati quando i dati di una sezione sono cambiati sul server. */
public interface SezioneCambiataListener {
	void onSezioneCambiata(Sezione.TipoSezione tipoSezione);
}
