package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.view.View;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoGestoreClick;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.OpenUrlTask;

/**
 * Il tocco su un bottone del pannello dell'evento: apre la Sezione del bottone come il menu a sinistra e
 * ne mostra l'icona nella barra in basso. Le voci WEB restano in urlTask per il ritorno del barcode.
 */
public class BottomPanelEventoClickListener implements BottomPanelClickListener {

	public static OpenUrlTask urlTask;

	private final Activity activity;
	private final BottomPanelEvento bottomPanel;
	private final MenuDinamicoSceltaSelezionata onScelta;
	private Sezione sezioneScelta;

	public BottomPanelEventoClickListener(Activity activity, BottomPanelEvento bottomPanel, MenuDinamicoSceltaSelezionata onScelta) {
		this.activity = activity;
		this.bottomPanel = bottomPanel;
		this.onScelta = onScelta;
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() instanceof Sezione) {
			sezioneScelta = (Sezione) v.getTag();
			faiIlCLick();
		}
	}

	@Override
	public void faiIlCLick() {
		if (sezioneScelta == null || !bottomPanel.isAdded()) {
			return;
		}
		if (sezioneScelta.getIcona() != null && ((ContainerActivity) activity).getIconaSezione() != null) {
			((ContainerActivity) activity).getIconaSezione().setImageDrawable(sezioneScelta.getIcona());
		}
		OpenUrlTask task = new MenuDinamicoGestoreClick(activity, onScelta).apriSezione(sezioneScelta);
		if (task != null) {
			urlTask = task;
		}
	}
}
