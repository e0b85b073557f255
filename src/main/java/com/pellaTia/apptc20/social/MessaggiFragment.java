/*
 * Shows one conversation. onCreateView reads the user's email and the contact's from the
 * arguments, wires the send button and calls carica. carica downloads RICEVI_MESSAGGI, keeps only
 * messages between the two addresses in either direction, scrolls to the end and then calls
 * segnaLetti. invia sends INVIA_MESSAGGIO with the recipient, text and a timestamp, then clears
 * the field and reloads. Between onResume and onPause, a receiver on the package's GOT_PUSH
 * broadcast reloads the conversation.
 */
package com.pellaTia.apptc20.social;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * La conversazione con un partecipante (argomenti "mail", "nome"): i messaggi scambiati
 * (RICEVI_MESSAGGI), segnati come letti appena mostrati (LETTO_MESSAGGIO), e l'invio di uno nuovo
 * (INVIA_MESSAGGIO). Mentre e' aperta, un push di un messaggio (che l'activity lascia passare, vedi
 * controllaNonEssereInChat) ricarica la conversazione.
 */
public class MessaggiFragment extends Fragment {

	/**
	 * Falls back to "NO_LOGIN" when no email is stored for the event. carica then matches against
	 * that literal.
	 */
	private String io;
	private String contatto;

	private final BroadcastReceiver ricevitore = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the presence of "mailMittente" is checked, so a push from any sender reloads
			// this conversation.
			if (intent.hasExtra("mailMittente"))
				carica();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.messaggi_layout, container, false);
		String idEvento = StringUtils.getIdEvento(getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE));
		io = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");
		contatto = getArguments().getString("mail");
		((TextView) view.findViewById(R.id.messaggi_contatto)).setText(getArguments().getString("nome"));
		view.findViewById(R.id.messaggi_invia).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText testo = (EditText) view.findViewById(R.id.messaggi_testo);
				// Empty or whitespace-only text is never sent.
				if (!"".equals(testo.getText().toString().trim()))
					invia(testo);
			}
		});
		carica();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so each registration is paired and nothing
		// is received while paused.
		getActivity().registerReceiver(ricevitore, new IntentFilter(getActivity().getPackageName() + ".GOT_PUSH"));
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(ricevitore);
	}

	/** Scarica i messaggi e mostra quelli tra l'utente e il contatto, nell'ordine del server. */
	private void carica() {
		new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// Results arriving after the fragment is detached are dropped, since getView and
				// getString would fail.
				if (!isAdded())
					return;
				ArrayList<String> righe = new ArrayList<>();
				try {
					WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
					for (int i = 0; i < parser.getItemsLength(); i++) {
						Node messaggio = parser.getItems().item(i);
						String mittente = ContattiFragment.testo(parser, messaggio, "_EMAIL_MITTENTE");
						String destinatario = ContattiFragment.testo(parser, messaggio, "_EMAIL_DESTINATARIO");
						String testo = ContattiFragment.testo(parser, messaggio, "_V_TESTO");
						// Contact-to-user messages are labelled with the contact's name, and
						// user-to-contact messages with the chat_io string. Messages between any
						// other pair are skipped. Both comparisons ignore case.
						if (mittente.equalsIgnoreCase(contatto) && destinatario.equalsIgnoreCase(io))
							righe.add(getArguments().getString("nome") + ": " + testo);
						else if (mittente.equalsIgnoreCase(io) && destinatario.equalsIgnoreCase(contatto))
							righe.add(getString(R.string.chat_io) + ": " + testo);
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				ListView lista = (ListView) getView().findViewById(R.id.messaggi_lista);
				lista.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, righe));
				// Scrolls to the newest message, relying on the server's order putting it last.
				lista.setSelection(righe.size() - 1);
				// Every load, including those triggered by a push or a send, marks the contact's
				// messages as read.
				segnaLetti();
			}
		}.execute("RICEVI_MESSAGGI");
	}

	/** Azzera per l'utente i messaggi non letti del contatto (_N_NON_LETTI). */
	private void segnaLetti() {
		String url;
		try {
			// UTF-8 is a charset every Java platform supports, so this catch is not expected to
			// run.
			url = new XmlUrlCreator(getActivity()).getRemoteUrl("LETTO_MESSAGGIO") + "&_EMAIL=" + URLEncoder.encode(contatto, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ContainerActivity.handleException(e);
			return;
		}
		new UrlConnectionTask<Void>(getActivity()) {
			@Override
			protected Void processResponse(InputStream in) {
				// The response is ignored, so a failed mark-as-read gives no feedback.
				return null;
			}
		}.execute(url);
	}

	private void invia(final EditText testo) {
		String url;
		try {
			// The timestamp comes from the device clock, formatted as dd/MM/yyyy HH:mm:ss in the
			// Italian locale.
			url = new XmlUrlCreator(getActivity()).getRemoteUrl("INVIA_MESSAGGIO") + "&_EMAIL_DESTINATARIO=" + URLEncoder.encode(contatto, "UTF-8")
					+ "&_V_TESTO=" + URLEncoder.encode(testo.getText().toString().trim(), "UTF-8")
					+ "&_D_INVIO=" + URLEncoder.encode(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY).format(new Date()), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ContainerActivity.handleException(e);
			return;
		}
		new UrlConnectionTask<Void>(getActivity()) {
			@Override
			protected Void processResponse(InputStream in) {
				// The field is cleared and the list reloaded only while still attached. The
				// EditText was captured when the send started.
				if (isAdded()) {
					testo.setText("");
					carica();
				}
				return null;
			}

			@Override
			protected void onPostExecute(byte[] risposta) {
				super.onPostExecute(risposta);
				// On failure the text stays in the field, so the user can send it again.
				if (risposta == null && isAdded())
					Toast.makeText(getActivity(), R.string.errore_download, Toast.LENGTH_LONG).show();
			}
		}.execute(url);
	}
}
