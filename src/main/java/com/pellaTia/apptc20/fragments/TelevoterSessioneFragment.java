/*
 * Asks for a session code and checks it by downloading "TELEVOTER#<code>" with OnlineFinder and
 * counting the parsed items. The session is passed to ContainerActivity only when at least one
 * question is found. The hand-off is a direct call to onActivityResult with request code -1,
 * RESULT_OK and the extras "sessione" and "id". An unknown or unreadable session gets a toast
 * instead.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Televoter: chiede il codice della sessione, ne scarica le domande (TELEVOTER#codice) e, se ce ne
 * sono, passa la sessione all'activity come risultato della richiesta -1, che apre TelevoterDomandeFragment.
 */
public class TelevoterSessioneFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.televoter_sessione_layout, container, false);
		view.findViewById(R.id.televoter_entra).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming keeps surrounding spaces out of the file name. A blank code does
				// nothing at all.
				String codice = ((EditText) view.findViewById(R.id.televoter_codice)).getText().toString().trim();
				if (!"".equals(codice))
					cercaSessione(codice);
			}
		});
		return view;
	}

	private void cercaSessione(final String codice) {
		new OnlineFinder(getActivity(), true) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// The download can finish after the fragment is detached, when getActivity would
				// be null.
				if (!isAdded())
					return;
				// The count stays 0 when the result is null or parsing throws, so both cases end
				// in the invalid-session toast.
				int domande = 0;
				if (result != null) {
					try {
						InputStream input = new FileInputStream(result);
						domande = new WauXMLDomParser(input).getItemsLength();
						input.close();
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
				if (domande > 0) {
					Intent data = new Intent();
					data.putExtra("sessione", codice);
					// "id" tells the activity which container should receive the questions
					// fragment.
					data.putExtra("id", R.id.fragment_container);
					((ContainerActivity) getActivity()).onActivityResult(-1, Activity.RESULT_OK, data);
				} else {
					Toast.makeText(getActivity(), R.string.televoter_sessione_non_valida, Toast.LENGTH_LONG).show();
				}
			}
		}.execute("TELEVOTER#" + codice);
	}
}
