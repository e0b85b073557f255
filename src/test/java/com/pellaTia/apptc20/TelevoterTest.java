/*
 * Opens event 1's TELEVOTER section through SurveyTest's helpers, enters a session code in
 * TelevoterSessioneFragment and follows the screens that replace it in fragment_container. A valid
 * code leads to TelevoterDomandeFragment and a question tap to TelevoterRisposteFragment. An
 * answer tap sends a VOTI item to StandInBackend and returns to the questions with a toast. A code
 * without questions leaves the session screen in place with an error toast.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ListFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.TelevoterDomandeFragment;
import com.pellaTia.apptc20.fragments.TelevoterRisposteFragment;
import com.pellaTia.apptc20.fragments.TelevoterSessioneFragment;
import com.pellaTia.stubs.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/** The televoter: a session code opens its questions, an answer tap records the vote. */
@RunWith(RobolectricTestRunner.class)
public class TelevoterTest {

	@Before
	public void setUp() {
		TestSupport.startBackend();
	}

	@After
	public void fine() {
		TestSupport.fineLavori();
	}

	private static void entra(View sessione, String codice) {
		((EditText) sessione.findViewById(R.id.televoter_codice)).setText(codice);
		sessione.findViewById(R.id.televoter_entra).performClick();
	}

	private static String riga(ListFragment lista, int posizione) {
		// Rows are compared through the item's toString, so the adapter items must render as their
		// text.
		return String.valueOf(lista.getListAdapter().getItem(posizione));
	}

	@Test
	public void ilCodiceApreLeDomandeEUnaRispostaRegistraIlVoto() {
		ContainerActivity activity = SurveyTest.apriEvento1(new Intent());
		View sessione = SurveyTest.apriSezione(activity, Sezione.TipoSezione.TELEVOTER, TelevoterSessioneFragment.class).getView();
		entra(sessione, "CARD1");

		ListFragment domande = (ListFragment) SurveyTest.attendi(activity, TelevoterDomandeFragment.class);
		assertEquals(2, domande.getListAdapter().getCount());
		assertEquals("Terapia di prima scelta?", riga(domande, 0));
		// Position 1 also serves as the row id; the second question is the one answered below.
		domande.getListView().performItemClick(null, 1, 1);

		ListFragment risposte = (ListFragment) SurveyTest.attendi(activity, TelevoterRisposteFragment.class);
		assertEquals("Il caso clinico era chiaro?", ((TextView) risposte.getView().findViewById(R.id.televoter_domanda)).getText().toString());
		assertEquals(3, risposte.getListAdapter().getCount());
		assertEquals("In parte", riga(risposte, 2));
		risposte.getListView().performItemClick(null, 2, 2);

		// The vote carries the ids of the tapped question and answer together with the session
		// code and the event id.
		TestSupport.idleUntil(() -> StandInBackend.items("VOTI").getLength() == 1);
		Element voto = (Element) StandInBackend.items("VOTI").item(0);
		assertEquals("202", voto.getElementsByTagName("_ID_DOMANDA").item(0).getTextContent());
		assertEquals("2023", voto.getElementsByTagName("_ID_RISPOSTA").item(0).getTextContent());
		assertEquals("CARD1", voto.getElementsByTagName("_V_COD_SESSIONE").item(0).getTextContent());
		assertEquals("1", voto.getElementsByTagName("_ID_EVENTO").item(0).getTextContent());
		// The toast is checked only once the questions screen is back, after the vote's response
		// has been handled.
		SurveyTest.attendi(activity, TelevoterDomandeFragment.class);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.voto_registrato), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unCodiceSenzaDomandeRestaSullaSessione() {
		ContainerActivity activity = SurveyTest.apriEvento1(new Intent());
		View sessione = SurveyTest.apriSezione(activity, Sezione.TipoSezione.TELEVOTER, TelevoterSessioneFragment.class).getView();
		entra(sessione, "NESSUNA");
		String messaggio = RuntimeEnvironment.getApplication().getString(R.string.televoter_sessione_non_valida);
		// Waiting for the toast first makes sure the code was checked before asserting that the
		// screen did not change.
		TestSupport.idleUntil(() -> messaggio.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof TelevoterSessioneFragment);
	}
}
