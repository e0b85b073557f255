/*
 * Robolectric tests of the event chat, opened through SurveyTest's helpers on event 1 with the
 * user's e-mail stored in preferences. They drive ContattiFragment and MessaggiFragment. They then
 * read StandInBackend's partecipantichat and messaggichat items to check what the app sent: unread
 * counts, availability flags and new messages. Every assertion that depends on network work polls
 * through TestSupport.idleUntil.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.social.ContattiFragment;
import com.pellaTia.apptc20.social.MessaggiFragment;
import com.pellaTia.stubs.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.io.InputStream;
import java.net.URL;

/** The chat: the event's participants, the user's state, a conversation read, a message sent, a message pushed. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Before
	public void setUp() {
		TestSupport.startBackend();
		// The stored e-mail makes the user the sender of new messages and the participant whose
		// state is changed.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit()
				.putString("com.pellaTia.apptc20.EMAIL1", "mario.rossi@example.com").commit();
	}

	@After
	public void fine() {
		TestSupport.fineLavori();
	}

	/**
	 * Waits until the conversation shows exactly righe rows, which is also how a reload after a
	 * send or a push is awaited.
	 */
	private static ListView conversazione(View messaggi, int righe) {
		ListView lista = messaggi.findViewById(R.id.messaggi_lista);
		TestSupport.idleUntil(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == righe);
		return lista;
	}

	/** A field of the stand-in's partecipantichat item (0-based). */
	private static String partecipante(int item, String campo) {
		// Returns the text of the first child named campo. The index is a position in the
		// backend's list, not an id.
		return ((Element) StandInBackend.items("partecipantichat").item(item)).getElementsByTagName(campo).item(0).getTextContent();
	}

	@Test
	public void contattiConversazioneEInvio() {
		ContainerActivity activity = SurveyTest.apriEvento1(new Intent());
		ListFragment contatti = (ListFragment) SurveyTest.apriSezione(activity, Sezione.TipoSezione.CHAT, ContattiFragment.class);
		// Two contacts, each labelled with the name and the unread count in brackets.
		assertEquals(2, contatti.getListAdapter().getCount());
		assertEquals("Giulia Neri (1)", contatti.getListAdapter().getItem(0));
		contatti.getListView().performItemClick(null, 0, 0);

		View messaggi = SurveyTest.attendi(activity, MessaggiFragment.class).getView();
		ListView lista = conversazione(messaggi, 2);
		assertEquals("Giulia Neri: Ci vediamo in sala A?", lista.getAdapter().getItem(0));
		assertEquals("Io: Sì, alle 11", lista.getAdapter().getItem(1));
		// shown, so read: only Giulia's count as seen by Mario goes to 0
		TestSupport.idleUntil(() -> "0".equals(partecipante(0, "_N_NON_LETTI")));
		// Only the opened conversation is marked read, so the other counters stay at 1.
		assertEquals("1", partecipante(1, "_N_NON_LETTI"));
		assertEquals("1", partecipante(2, "_N_NON_LETTI"));

		((EditText) messaggi.findViewById(R.id.messaggi_testo)).setText("A dopo");
		messaggi.findViewById(R.id.messaggi_invia).performClick();
		lista = conversazione(messaggi, 3);
		assertEquals("Io: A dopo", lista.getAdapter().getItem(2));
		// Index 3 is the fourth message, the one just appended by the send.
		Element inviato = (Element) StandInBackend.items("messaggichat").item(3);
		assertEquals("mario.rossi@example.com", inviato.getElementsByTagName("_EMAIL_MITTENTE").item(0).getTextContent());
		assertEquals("giulia.neri@example.com", inviato.getElementsByTagName("_EMAIL_DESTINATARIO").item(0).getTextContent());
		// The input box is cleared after the send.
		assertEquals("", ((EditText) messaggi.findViewById(R.id.messaggi_testo)).getText().toString());
	}

	@Test
	public void loStatoDellUtenteSiMostraESiCambia() {
		ContainerActivity activity = SurveyTest.apriEvento1(new Intent());
		View contatti = SurveyTest.apriSezione(activity, Sezione.TipoSezione.CHAT, ContattiFragment.class).getView();
		CheckBox stato = contatti.findViewById(R.id.contatti_stato);
		// The checkbox becomes checked once the user's availability has loaded.
		TestSupport.idleUntil(stato::isChecked);
		stato.performClick();
		// Mario's state changes wherever others see him, no one else's
		TestSupport.idleUntil(() -> "0".equals(partecipante(2, "_F_DISPONIBILE")) && "0".equals(partecipante(3, "_F_DISPONIBILE")));
		assertEquals("1", partecipante(0, "_F_DISPONIBILE"));
		assertEquals("mario.rossi@example.com", partecipante(3, "_EMAIL"));
		assertFalse(stato.isChecked());
	}

	@Test
	public void unaNotificaApreLaConversazioneEUnaNuovaLaRicarica() throws Exception {
		// A mailMittente extra, like the one a chat notification carries, opens that sender's
		// conversation directly.
		ContainerActivity activity = SurveyTest.apriEvento1(new Intent().putExtra("mailMittente", "paolo.russo@example.com"));
		View messaggi = SurveyTest.attendi(activity, MessaggiFragment.class).getView();
		assertEquals("Paolo Russo: Hai le slide?", conversazione(messaggi, 1).getAdapter().getItem(0));

		// Paolo writes again: the push reaches the open conversation, which reloads
		try (InputStream in = new URL(RuntimeEnvironment.getApplication().getString(R.string.indirizzo)
				+ "messaggichat.do?fun=upd&!nativeeditor_status=inserted&_ID_EVENTO=1&_EMAIL_MITTENTE=paolo.russo@example.com"
				+ "&_EMAIL_DESTINATARIO=mario.rossi@example.com&_V_TESTO=Grazie").openStream()) {
			in.read();
		}
		// The ordered GOT_PUSH broadcast carries the event and the sender, and the next assertion
		// checks that the open conversation reloads with the new message.
		activity.sendOrderedBroadcast(new Intent(activity.getPackageName() + ".GOT_PUSH")
				.putExtra("idEvento", "1").putExtra("mailMittente", "paolo.russo@example.com"), null);
		assertEquals("Paolo Russo: Grazie", conversazione(messaggi, 2).getAdapter().getItem(1));
	}
}
