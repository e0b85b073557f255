package com.pellaTia.apptc20.bottomPanel;

import android.view.View;

/** Ascoltatore dei pulsanti del pannello: faiIlCLick() riprende il click rimasto in attesa della pubblicità. */
public interface BottomPanelClickListener extends View.OnClickListener {
	void faiIlCLick();
}
