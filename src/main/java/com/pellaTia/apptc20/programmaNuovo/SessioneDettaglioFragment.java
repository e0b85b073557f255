package com.pellaTia.apptc20.programmaNuovo;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;

/** Il dettaglio di una sessione del programma cartaceo (argomento idSessione). */
public class SessioneDettaglioFragment extends ListFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setListAdapter(new SessioneDettaglioAdapter(getActivity(), getArguments().getString("idSessione"), this));
	}

	/** Apre la scheda della persona il cui id e' il tag della vista toccata. */
	public void apriPersona(View v) {
		DettaglioPersonaFragment frammento = new DettaglioPersonaFragment();
		Bundle argomenti = new Bundle();
		argomenti.putString("idPersona", (String) v.getTag());
		frammento.setArguments(argomenti);
		((OnRowSelectedListener) getActivity()).onFragmentItemSelected(frammento, getId(), null);
	}

	/** Apre il dettaglio della sessione con l'elenco che lo chiede. */
	static void apriSessione(android.app.Fragment chiamante, OnRowSelectedListener callback, String idSessione) {
		SessioneDettaglioFragment frammento = new SessioneDettaglioFragment();
		Bundle argomenti = new Bundle();
		argomenti.putString("idSessione", idSessione);
		frammento.setArguments(argomenti);
		callback.onFragmentItemSelected(frammento, chiamante.getId(), null);
	}
}
