package com.pellaTia.apptc20.drawerLeft;

import android.app.Fragment;

/** Riceve il fragment della voce di menu scelta, da mostrare nell'activity. */
public interface MenuDinamicoSceltaSelezionata {
	void onSceltoFrammento(Fragment fragment, String tag);
}
