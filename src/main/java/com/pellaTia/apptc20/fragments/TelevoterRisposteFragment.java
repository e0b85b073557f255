/*
 * Shows the answers to one televoter question and sends a vote when one is tapped. After the view
 * is created, FileFinder looks up "TELEVOTER#<sessione>", the same name TelevoterDomandeFragment
 * passes to OnlineFinder. The questions are re-read with leggiDomande, and the one whose
 * _ID_DOMANDA equals the "idDomanda" argument fills the question text. Its Risposte children
 * become the rows. A tap builds the vote URL from the stored event id and email, the session, the
 * question and the answer id at that position, sends it with UrlConnectionTask, and on a response
 * shows a toast and returns to the previous screen.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import org.w3c.dom.Node;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/** Le risposte di una domanda del televoter (argomenti "sessione", "idDomanda"): toccarne una invia il voto. */
public class TelevoterRisposteFragment extends ListFragment {

	/**
	 * Parallel to the adapter rows: entry i is the answer id of the row at position i.
	 */
	private final ArrayList<String> idRisposte = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.televoter_risposte_layout, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (!isAdded())
					return;
				ArrayList<String> testi = new ArrayList<>();
				idRisposte.clear();
				try {
					WauXMLDomParser domande = TelevoterDomandeFragment.leggiDomande(result);
					for (int i = 0; i < domande.getItemsLength(); i++) {
						Node domanda = domande.getItem(domande.getItemIdByIndex(i));
						// Only the matching question is used. If none matches, the list stays
						// empty and the question text keeps the layout's default.
						if (!getArguments().getString("idDomanda").equals(TelevoterDomandeFragment.testo(domande, domanda, "_ID_DOMANDA")))
							continue;
						((TextView) view.findViewById(R.id.televoter_domanda)).setText(TelevoterDomandeFragment.testo(domande, domanda, "_TESTO"));
						Node risposteNodo = domande.getChildWithName(domanda, "Risposte");
						// When the question has no Risposte child, null is passed on as the node
						// list.
						WauXMLDomParser risposte = new WauXMLDomParser(risposteNodo == null ? null : risposteNodo.getChildNodes(), new String[]{"_N_ORDINE"}, null, null);
						for (int j = 0; j < risposte.getItemsLength(); j++) {
							// The answer id is the parser's item id, not a field read with testo.
							idRisposte.add(risposte.getItemIdByIndex(j));
							testi.add(TelevoterDomandeFragment.testo(risposte, risposte.getItem(risposte.getItemIdByIndex(j)), "_TESTO"));
						}
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				// The adapter is set even after a failure, so the list ends up bound either way.
				setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, testi));
			}
		}.execute("TELEVOTER#" + getArguments().getString("sessione"));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = StringUtils.getIdEvento(prefs);
		// The email key carries the event id, so each event has its own login. "NO_LOGIN" is sent
		// when none is stored.
		String mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");
		// The application context outlives the fragment, so the toasts below still work after the
		// fragment is gone.
		final Context context = getActivity().getApplicationContext();
		new UrlConnectionTask<Void>(context) {
			@Override
			protected Void processResponse(InputStream in) {
				Toast.makeText(context, R.string.voto_registrato, Toast.LENGTH_SHORT).show();
				// Popping only while resumed avoids a back-stack change after the state has been
				// saved, which would throw.
				if (isResumed())
					getFragmentManager().popBackStack();
				return null;
			}

			@Override
			protected void onPostExecute(byte[] risposta) {
				super.onPostExecute(risposta);
				// A null result is treated as a failed request and reported with a long error
				// toast.
				if (risposta == null)
					Toast.makeText(context, R.string.errore_download, Toast.LENGTH_LONG).show();
			}
		}.execute(UtentiUrlGetter.getInvioVoto(context, idEvento, mail, getArguments().getString("sessione"),
				getArguments().getString("idDomanda"), idRisposte.get(position)));
	}
}
