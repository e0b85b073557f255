/*
 * Robolectric tests of the session detail screen, reached from the session list of event 1. setUp
 * stores the event id and opens the event through ProgrammaCartaceoTest, whose helpers every test
 * also uses. apriSessione clicks the second row and returns the detail list: row 0 is the session
 * header and each later row is one talk. testi gathers visible texts in layout order, and avviata
 * looks through started intents. Notes, favourites with the calendar and agenda, and ratings sent
 * to the backend are checked through that header.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.ValutationActivity;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.programmaNuovo.AgendaFragment;
import com.pellaTia.apptc20.programmaNuovo.DettaglioPersonaFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaSessioniFragment;
import com.pellaTia.apptc20.programmaNuovo.SessioneDettaglioFragment;
import com.pellaTia.stubs.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** A session of the printed programme: header, people, talks, notes, favourites with agenda and calendar, rating. */
@RunWith(RobolectricTestRunner.class)
public class SessioneDettaglioTest {

	private ContainerActivity evento;

	@Before
	public void setUp() {
		TestSupport.startBackend();
		// The id must be stored before apriEvento builds the activity.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit()
				.putString("com.pellaTia.apptc20.ID_EVENTO", "1").commit();
		evento = ProgrammaCartaceoTest.apriEvento();
	}

	@After
	public void fine() {
		TestSupport.fineLavori();
	}

	/** Opens "Aritmie: novità 2020" from the sessions by time (first day, second row), choosing them from the menu unless shown. */
	private ListView apriSessione() {
		// After back the session list may already be in the container, so the menu is only used
		// when it is not.
		if (!(ProgrammaCartaceoTest.inContenitore(evento) instanceof ListaSessioniFragment))
			ProgrammaCartaceoTest.scegli(evento, "Sessioni");
		TestSupport.idleUntil(() -> ProgrammaCartaceoTest.inContenitore(evento) instanceof ListaSessioniFragment
				&& ((ListFragment) ProgrammaCartaceoTest.inContenitore(evento)).getListAdapter() != null);
		ListView sessioni = ((ListFragment) ProgrammaCartaceoTest.inContenitore(evento)).getListView();
		// Confirms row 1 is the expected session before clicking, so every later assertion
		// concerns that session.
		assertEquals("Aritmie: novità 2020", ProgrammaCartaceoTest.testo(sessioni.getAdapter(), 1, sessioni, R.id.sessione_titolo));
		shadowOf(sessioni).performItemClick(1);
		TestSupport.idleUntil(() -> ProgrammaCartaceoTest.inContenitore(evento) instanceof SessioneDettaglioFragment
				&& ((ListFragment) ProgrammaCartaceoTest.inContenitore(evento)).getListAdapter() != null);
		return ((ListFragment) ProgrammaCartaceoTest.inContenitore(evento)).getListView();
	}

	private static List<String> testi(View v, List<String> testi) {
		// Only visible TextViews count, collected depth-first in child order, which matches their
		// order on screen.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			testi.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				testi(((ViewGroup) v).getChildAt(i), testi);
		return testi;
	}

	/** The next activity started with that action (or, with null, of ValutationActivity). */
	private Intent avviata(String azione) {
		// Each call consumes intents from the queue, so ones skipped here are gone for later
		// calls.
		for (Intent intent; (intent = shadowOf(evento).getNextStartedActivity()) != null; ) {
			// With null the match is by component, because the rating screen is started with an
			// explicit intent that has no action.
			if (azione != null ? azione.equals(intent.getAction()) : intent.getComponent() != null && ValutationActivity.class.getName().equals(intent.getComponent().getClassName()))
				return intent;
		}
		// Reached when the queue empties with no match.
		throw new AssertionError("not started");
	}

	@Test
	public void intestazionePersoneERelazioni() {
		ListView lista = apriSessione();
		ListAdapter adapter = lista.getAdapter();
		// One header row plus the session's two talks.
		assertEquals(1 + 2, adapter.getCount());
		View intestazione = adapter.getView(0, null, lista);
		assertEquals("Aritmie: novità 2020", ((TextView) intestazione.findViewById(R.id.sessione_titolo)).getText().toString());
		assertEquals("Sala B", ((TextView) intestazione.findViewById(R.id.relazione_sala)).getText().toString());
		assertEquals(View.VISIBLE, intestazione.findViewById(R.id.btn_val).getVisibility());
		assertEquals(List.of("Aritmologia", "Giovani cardiologi"), testi(intestazione.findViewById(R.id.tag_container), new ArrayList<>()));
		List<String> persone = testi(intestazione.findViewById(R.id.persone_sessione), new ArrayList<>());
		assertEquals(List.of("Moderatori", "Mario Rossi - Ospedale di Bologna", "Relatori", "Laura Bianchi - Università di Padova",
				"Nicolò Ferrà - Ospedale di Torino"), persone);

		View prima = adapter.getView(1, null, lista);
		assertEquals("Fibrillazione atriale", ((TextView) prima.findViewById(R.id.titolo_relazione)).getText().toString());
		assertEquals("Laura Bianchi - Università di Padova", ((TextView) prima.findViewById(R.id.relatore)).getText().toString());
		assertEquals(1f, prima.findViewById(R.id.icona_abstract).getAlpha(), 0);
		View seconda = adapter.getView(2, null, lista);
		assertEquals("Ablazione transcatetere", ((TextView) seconda.findViewById(R.id.titolo_relazione)).getText().toString());
		assertEquals(2, ((ViewGroup) seconda.findViewById(R.id.tags)).getChildCount());
		// a tag whose colour is no colour still shows
		TagBean tag = new TagBean();
		tag.set_ID_EVENTO("1");
		tag.set_ID_TAG("1");
		tag.setValore("COLORE", "rosso");
		// Stores the tag straight into the local database; the rebuilt row must still show both
		// tags.
		TCDBHelper.getInstance(evento).updateBeanInDB(tag, false);
		assertEquals(2, ((ViewGroup) adapter.getView(2, null, lista).findViewById(R.id.tags)).getChildCount());

		ViewGroup contenitore = (ViewGroup) intestazione.findViewById(R.id.persone_sessione);
		((ViewGroup) contenitore.getChildAt(1)).getChildAt(2).performClick();
		TestSupport.idleUntil(() -> ProgrammaCartaceoTest.inContenitore(evento) instanceof DettaglioPersonaFragment);
		assertEquals("3", ProgrammaCartaceoTest.inContenitore(evento).getArguments().getString("idPersona"));
	}

	@Test
	public void laNotaRestaRiaprendoLaSessione() {
		ListView lista = apriSessione();
		View intestazione = lista.getAdapter().getView(0, null, lista);
		assertEquals(View.GONE, intestazione.findViewById(R.id.note_tv).getVisibility());
		intestazione.findViewById(R.id.btn_note).performClick();
		// The note button opens an AlertDialog holding the note field and its save button.
		AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialogo.findViewById(R.id.nota_et)).setText("Domande sull'ablazione");
		dialogo.findViewById(R.id.salva_nota_btn).performClick();
		assertEquals("Domande sull'ablazione", ((TextView) intestazione.findViewById(R.id.note_tv)).getText().toString());

		// Back and reopen build new views, so the note shown next comes from storage and not from
		// the old header.
		evento.onBackPressed();
		lista = apriSessione();
		intestazione = lista.getAdapter().getView(0, null, lista);
		TextView nota = (TextView) intestazione.findViewById(R.id.note_tv);
		assertEquals(View.VISIBLE, nota.getVisibility());
		assertEquals("Domande sull'ablazione", nota.getText().toString());

		// a note emptied is stored as no note
		intestazione.findViewById(R.id.btn_note).performClick();
		dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialogo.findViewById(R.id.nota_et)).setText("");
		dialogo.findViewById(R.id.salva_nota_btn).performClick();
		// A rebuilt header is needed to see the stored empty note hide the label again.
		intestazione = lista.getAdapter().getView(0, null, lista);
		assertEquals(View.GONE, intestazione.findViewById(R.id.note_tv).getVisibility());
	}

	@Test
	public void laSessionePreferitaVaInAgendaEInCalendario() throws Exception {
		ListView lista = apriSessione();
		View intestazione = lista.getAdapter().getView(0, null, lista);
		// Starring the session opens a dialog; its positive button asks for a calendar entry.
		intestazione.findViewById(R.id.btn_pref).performClick();
		AlertDialog calendario = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		calendario.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted on the main looper so the calendar intent is started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent inserimento = avviata(Intent.ACTION_INSERT);
		assertEquals(Intent.ACTION_INSERT, inserimento.getAction());
		assertEquals("Aritmie: novità 2020", inserimento.getStringExtra(CalendarContract.Events.TITLE));
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		// The session times are read in GMT+1. Dividing by 60000 compares whole minutes, so the
		// expected span is 10:00 to 12:00, 120 minutes.
		formato.setTimeZone(TimeZone.getTimeZone("GMT+1"));
		assertEquals(formato.parse("12/03/2020 10:00").getTime() / 60000, inserimento.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) / 60000);
		assertEquals(formato.parse("12/03/2020 12:00").getTime() / 60000, inserimento.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) / 60000);

		// Marks talk "6", from another session, as a favourite directly.
		new GestoreRelazioniPreferite(evento).impostaComePreferita("6");
		ProgrammaCartaceoTest.scegli(evento, "Agenda");
		TestSupport.idleUntil(() -> ProgrammaCartaceoTest.inContenitore(evento) instanceof AgendaFragment
				&& ((ListFragment) ProgrammaCartaceoTest.inContenitore(evento)).getListAdapter() != null);
		ListView agenda = ((ListFragment) ProgrammaCartaceoTest.inContenitore(evento)).getListView();
		// Three entries: the starred session's two talks and talk 6.
		assertEquals(3, agenda.getAdapter().getCount());
		assertEquals("Fibrillazione atriale", ProgrammaCartaceoTest.testo(agenda.getAdapter(), 0, agenda, R.id.titolo_relazione));
		assertEquals("Ablazione transcatetere", ProgrammaCartaceoTest.testo(agenda.getAdapter(), 1, agenda, R.id.titolo_relazione));
		assertEquals("Risonanza magnetica cardiaca", ProgrammaCartaceoTest.testo(agenda.getAdapter(), 2, agenda, R.id.titolo_relazione));

		// the star taken off the session leaves only the favourite talk
		lista = apriSessione();
		lista.getAdapter().getView(0, null, lista).findViewById(R.id.btn_pref).performClick();
		ProgrammaCartaceoTest.scegli(evento, "Agenda");
		// The count of 1 in this wait is the assertion itself: only talk 6 remains.
		TestSupport.idleUntil(() -> ProgrammaCartaceoTest.inContenitore(evento) instanceof AgendaFragment
				&& ((ListFragment) ProgrammaCartaceoTest.inContenitore(evento)).getListAdapter() != null
				&& ((ListFragment) ProgrammaCartaceoTest.inContenitore(evento)).getListAdapter().getCount() == 1);
	}

	@Test
	public void laValutazioneArrivaAlBackend() {
		ListView lista = apriSessione();
		lista.getAdapter().getView(0, null, lista).findViewById(R.id.btn_val).performClick();
		// Robolectric records the started intent without launching it, so the test builds
		// ValutationActivity from that intent.
		Intent valuta = avviata(null);
		ValutationActivity attivita = Robolectric.buildActivity(ValutationActivity.class, valuta).setup().get();
		assertEquals("Aritmie: novità 2020", ((TextView) attivita.findViewById(R.id.valutazione_titolo)).getText().toString());
		List<RatingBar> voti = new ArrayList<>();
		ViewGroup criteri = (ViewGroup) attivita.findViewById(R.id.valutazione_criteri);
		// Criterion labels and RatingBars alternate among the children, so only the bars are
		// collected.
		for (int i = 0; i < criteri.getChildCount(); i++)
			if (criteri.getChildAt(i) instanceof RatingBar)
				voti.add((RatingBar) criteri.getChildAt(i));
		assertEquals(2, voti.size());
		assertEquals("Qualità scientifica", ((TextView) criteri.getChildAt(0)).getText().toString());
		voti.get(0).setRating(4);
		voti.get(1).setRating(2);
		attivita.findViewById(R.id.valutazione_invia).performClick();
		// Sending finishes the activity at once while the upload goes on, hence the wait for two
		// VALUTAZIONI items.
		assertTrue(attivita.isFinishing());
		TestSupport.idleUntil(() -> StandInBackend.items("VALUTAZIONI").getLength() == 2);
		NodeList inviate = StandInBackend.items("VALUTAZIONI");
		// The two items may come in either order, so each is checked by its criterion: criterion
		// "1" must carry 4 and the other must carry 2.
		for (int i = 0; i < 2; i++) {
			Element voto = (Element) inviate.item(i);
			assertEquals("2", voto.getElementsByTagName("_ID_SESSIONE").item(0).getTextContent());
			String criterio = voto.getElementsByTagName("_ID_CRITERIO").item(0).getTextContent();
			assertEquals("1".equals(criterio) ? "4" : "2", voto.getElementsByTagName("_N_VOTO").item(0).getTextContent());
		}
	}
}
