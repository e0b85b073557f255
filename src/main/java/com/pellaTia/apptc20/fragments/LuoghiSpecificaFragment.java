/*
 * Builds the detail card of a place from its arguments with MULTISchedaFragment.mostraScheda and,
 * when a map path is present, shows a button that opens the map screen with the same arguments.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;

/** Un luogo: nome, indirizzo, descrizione e immagine; con una mappa (plan_URL) il bottone apre LuoghiMappaFragment. */
public class LuoghiSpecificaFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.scheda_layout, container, false);
		final Bundle b = getArguments();
		String indirizzo = b.getString("indirizzo");
		String descrizione = b.getString("descrizione");
		// The address is HTML-escaped and followed by two line breaks, while the description stays
		// HTML: "A & B" with description "<i>x</i>" gives "A &amp; B<br/><br/><i>x</i>".
		MULTISchedaFragment.mostraScheda(v, b.getString("titolo"),
				(TextUtils.isEmpty(indirizzo) ? "" : TextUtils.htmlEncode(indirizzo) + "<br/><br/>") + (descrizione == null ? "" : descrizione), b.getString("url"));
		Button mappa = (Button) v.findViewById(R.id.scheda_bottone);
		if (!TextUtils.isEmpty(b.getString("plan_URL"))) {
			mappa.setVisibility(View.VISIBLE);
			mappa.setText(R.string.mappa);
			mappa.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LuoghiMappaFragment frag = new LuoghiMappaFragment();
					// The copy hands on every key, including the plan_ ones the map screen reads.
					frag.setArguments(new Bundle(b));
					((OnRowSelectedListener) getActivity()).onFragmentItemSelected(frag, R.id.fragment_container, null);
				}
			});
		}
		return v;
	}
}
