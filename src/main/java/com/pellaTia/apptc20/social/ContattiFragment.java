package com.pellaTia.apptc20.social;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * I partecipanti dell'evento con cui chattare (CONTATTI); toccarne uno apre la conversazione in
 * MessaggiFragment. Con l'argomento "mailMittente" (push di un messaggio) apre subito quella.
 */
public class ContattiFragment extends ListFragment {

	private final ArrayList<String> mail = new ArrayList<>();
	private final ArrayList<String> nomi = new ArrayList<>();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String idEvento = StringUtils.getIdEvento(getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE));
		final String io = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
				.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");
		new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (!isAdded())
					return;
				mail.clear();
				nomi.clear();
				try {
					WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
					for (int i = 0; i < parser.getItemsLength(); i++) {
						Node contatto = parser.getItems().item(i);
						String email = testo(parser, contatto, "_EMAIL");
						if (!email.equalsIgnoreCase(io)) {
							mail.add(email);
							nomi.add((testo(parser, contatto, "_V_NOME") + " " + testo(parser, contatto, "_V_COGNOME")).trim());
						}
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, nomi));
				String mittente = getArguments() == null ? null : getArguments().getString("mailMittente");
				if (mittente != null) {
					getArguments().remove("mailMittente");
					int posizione = mail.indexOf(mittente);
					apriConversazione(mittente, posizione < 0 ? mittente : nomi.get(posizione));
				}
			}
		}.execute("CONTATTI");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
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

	static String testo(WauXMLDomParser parser, Node nodo, String campo) {
		Node figlio = parser.getChildWithName(nodo, campo);
		return figlio == null ? "" : figlio.getTextContent();
	}
}
