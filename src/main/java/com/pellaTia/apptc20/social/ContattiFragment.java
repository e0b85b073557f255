/*
 * Lists chat contacts. onViewCreated wires the status checkbox, requests the user's status and
 * downloads CONTATTI through OnlineFinder. The download callback rebuilds three parallel lists,
 * skipping the user's own email. It then sets the adapter and, if a "mailMittente" argument is
 * present, opens that conversation once. Row taps and that argument both go through
 * apriConversazione, which hands a MessaggiFragment to the activity's OnRowSelectedListener.
 * Toggling the checkbox sends CAMBIO_STATO, then reloads the status or, on failure, reverts the
 * box.
 */
package com.pellaTia.apptc20.social;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * I partecipanti dell'evento con cui chattare (CONTATTI); toccarne uno apre la conversazione in
 * MessaggiFragment. Con l'argomento "mailMittente" (push di un messaggio) apre subito quella.
 * In cima lo stato dell'utente (STATO_UTENTE, disponibile o no), che toccandolo cambia (CAMBIO_STATO).
 */
public class ContattiFragment extends ListFragment {

	/**
	 * mail, nomi and righe are parallel: index i in each is the contact shown at list position i.
	 * onListItemClick relies on this.
	 */
	private final ArrayList<String> mail = new ArrayList<>();
	private final ArrayList<String> nomi = new ArrayList<>();
	private final ArrayList<String> righe = new ArrayList<>();
	private CheckBox stato;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contatti_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A CheckBox toggles before its click listener runs, so cambiaStato sees and sends the new
		// state.
		stato = (CheckBox) view.findViewById(R.id.contatti_stato);
		stato.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cambiaStato();
			}
		});
		caricaStato();
		String idEvento = StringUtils.getIdEvento(getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE));
		final String io = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
				.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");
		new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// The download finishes asynchronously. If the fragment was detached meanwhile,
				// the result is dropped, because getActivity would no longer be usable.
				if (!isAdded())
					return;
				// Clearing on every load keeps a repeated download from duplicating rows.
				mail.clear();
				nomi.clear();
				righe.clear();
				try {
					WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
					for (int i = 0; i < parser.getItemsLength(); i++) {
						Node contatto = parser.getItems().item(i);
						String email = testo(parser, contatto, "_EMAIL");
						// The case-insensitive comparison hides the logged-in user from the list.
						if (!email.equalsIgnoreCase(io)) {
							mail.add(email);
							String nome = (testo(parser, contatto, "_V_NOME") + " " + testo(parser, contatto, "_V_COGNOME")).trim();
							String nonLetti = testo(parser, contatto, "_N_NON_LETTI");
							nomi.add(nome);
							// A name "A B" with _N_NON_LETTI "3" shows as "A B (3)". An empty or
							// "0" count shows just the name.
							righe.add("".equals(nonLetti) || "0".equals(nonLetti) ? nome : nome + " (" + nonLetti + ")");
						}
					}
				} catch (Exception e) {
					// After a parse error the lists keep what was read so far, and the adapter
					// below is still set.
					ContainerActivity.handleException(e);
				}
				setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, righe));
				String mittente = getArguments() == null ? null : getArguments().getString("mailMittente");
				if (mittente != null) {
					// Removing the argument makes the push-triggered opening happen once, not
					// again each time the view is recreated.
					getArguments().remove("mailMittente");
					int posizione = mail.indexOf(mittente);
					// A sender who isn't among the contacts is shown by email in place of a name.
					apriConversazione(mittente, posizione < 0 ? mittente : nomi.get(posizione));
				}
			}
		}.execute("CONTATTI");
	}

	/** Mostra lo stato dell'utente: disponibile se il suo campo _F_DISPONIBILE vale "1". */
	private void caricaStato() {
		new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (!isAdded())
					return;
				try {
					WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
					// Only the first item's _F_DISPONIBILE is read. Any value other than "1"
					// unchecks the box.
					stato.setChecked("1".equals(testo(parser, parser.getItems().item(0), "_F_DISPONIBILE")));
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute("STATO_UTENTE");
	}

	private void cambiaStato() {
		new UrlConnectionTask<Void>(getActivity()) {
			@Override
			protected Void processResponse(InputStream in) {
				// Reloading from the server sets the checkbox to the stored state once the change
				// is accepted.
				if (isAdded())
					caricaStato();
				return null;
			}

			@Override
			protected void onPostExecute(byte[] risposta) {
				super.onPostExecute(risposta);
				// A null response means the request failed. The click has already toggled the box,
				// so toggling it again restores the previous state.
				if (risposta == null && isAdded()) {
					Toast.makeText(getActivity(), R.string.errore_download, Toast.LENGTH_LONG).show();
					stato.setChecked(!stato.isChecked());
				}
			}
		}.execute(new XmlUrlCreator(getActivity()).getRemoteUrl("CAMBIO_STATO") + "&_F_DISPONIBILE=" + (stato.isChecked() ? "1" : "0"));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The parallel lists map the tapped row straight to its email and name.
		apriConversazione(mail.get(position), nomi.get(position));
	}

	private void apriConversazione(String email, String nome) {
		MessaggiFragment messaggi = new MessaggiFragment();
		Bundle args = new Bundle();
		args.putString("mail", email);
		args.putString("nome", nome);
		messaggi.setArguments(args);
		((OnRowSelectedListener) getActivity()).onFragmentItemSelected(messaggi, R.id.fragment_container, null);
	}

	/**
	 * Also used by MessaggiFragment. A missing field yields "" so comparisons never see null.
	 */
	static String testo(WauXMLDomParser parser, Node nodo, String campo) {
		Node figlio = parser.getChildWithName(nodo, campo);
		return figlio == null ? "" : figlio.getTextContent();
	}
}
