package com.pellaTia.apptc20.notifiche_push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Riceve la notifica push (broadcast ordinato &lt;package&gt;.GOT_PUSH) mentre un'activity e' attiva:
 * se l'activity la puo' mostrare la apre e ferma il broadcast, altrimenti lo lascia proseguire.
 */
public abstract class PrimaryBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null && controllaNonEssereInChat() && mostra(extras)) {
			lanciaFragment(extras);
			if (isOrderedBroadcast()) {
				abortBroadcast();
			}
		}
	}

	/** Se l'activity mostra questa notifica: di norma tutte. */
	protected boolean mostra(Bundle bundle) {
		return true;
	}

	public abstract void lanciaFragment(Bundle bundle);

	public abstract boolean controllaNonEssereInChat();
}
