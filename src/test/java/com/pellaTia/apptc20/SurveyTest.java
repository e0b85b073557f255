/*
 * Drives event 1's survey end to end. apriEvento1 launches PreLoginActivity with idEvento 1 and
 * builds the ContainerActivity it starts; apriSezione taps a drawer entry by kind; attendi waits
 * for the chosen fragment in fragment_container. The answer helpers tap rows of domande_lista and
 * press domande_button. Sent answers reach StandInBackend as rispostesurvey items, and progress is
 * read back from 1/statoSurvey.json in the files dir. apriEvento1, apriSezione and attendi are
 * package-visible and reused by TelevoterTest.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSinistra;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.SurveyDomandeContainerFragment;
import com.pellaTia.apptc20.utils.SendQueue;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.stubs.StandInBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The survey: the LIVE entry of event 1 asks the three questions and sends the ticked answers. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

	@Before
	public void setUp() {
		TestSupport.startBackend();
	}

	@After
	public void fine() {
		TestSupport.fineLavori();
	}

	/** Event 1 opened as the launcher opens it (PreLoginActivity with its id), with the extras given. */
	static ContainerActivity apriEvento1(Intent extra) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreLoginActivity.class).putExtra("idEvento", "1");
		Activity pre = Robolectric.buildActivity(PreLoginActivity.class, intent).setup().get();
		Intent[] avviata = new Intent[1];
		TestSupport.idleUntil(() -> (avviata[0] = shadowOf(pre).getNextStartedActivity()) != null);
		// putExtras merges the caller's extras into the intent the launcher built, so a test can
		// add its own on top.
		return Robolectric.buildActivity(ContainerActivity.class, avviata[0].putExtras(extra)).setup().get();
	}

	/** Taps the drawer entry of that kind and waits for its screen in fragment_container. */
	static Fragment apriSezione(ContainerActivity activity, Sezione.TipoSezione tipo, Class<?> schermata) {
		MenuDinamicoSinistra menu = (MenuDinamicoSinistra) activity.getFragmentManager().findFragmentById(R.id.left_drawer);
		// The drawer list may not have its adapter yet, so the loop below waits until it does.
		TestSupport.idleUntil(() -> menu.getListAdapter() != null);
		// Every entry of the given kind is clicked, not only the first, and the position doubles
		// as the row id.
		for (int i = 0; i < menu.getListAdapter().getCount(); i++)
			if (((Sezione) menu.getListAdapter().getItem(i)).getTipoSezione() == tipo)
				menu.getListView().performItemClick(null, i, i);
		return attendi(activity, schermata);
	}

	static Fragment attendi(Activity activity, Class<?> schermata) {
		TestSupport.idleUntil(() -> {
			Fragment f = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
			// A screen counts as ready once it is the requested class and resumed, and, if it is a
			// ListFragment, has its adapter, so callers can read its rows at once.
			return schermata.isInstance(f) && f.isResumed() && (!(f instanceof android.app.ListFragment) || ((android.app.ListFragment) f).getListAdapter() != null);
		});
		return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static void tocca(View survey, int... righe) {
		ListView lista = survey.findViewById(R.id.domande_lista);
		for (int riga : righe)
			lista.getAdapter().getView(riga, null, lista).performClick();
	}

	private static String testo(View survey, int id) {
		return ((TextView) survey.findViewById(id)).getText().toString();
	}

	private View apriSurvey(ContainerActivity activity) {
		View survey = apriSezione(activity, Sezione.TipoSezione.LIVE, SurveyDomandeContainerFragment.class).getView();
		assertEquals("Come valuti il congresso?", testo(survey, R.id.domande_testo));
		assertEquals("Domanda 1 di 3", testo(survey, R.id.domande_contatore));
		return survey;
	}

	private static void rispondiTutto(View survey) {
		Button bottone = survey.findViewById(R.id.domande_button);
		// Question 1 gets row 0, question 2 rows 1 and 3, and question 3, which wants exactly two
		// answers and shows Salva on the button, rows 0 and 1.
		tocca(survey, 0);
		bottone.performClick();
		assertEquals("Quali sessioni hai seguito?", testo(survey, R.id.domande_testo));
		tocca(survey, 1, 3);
		bottone.performClick();
		assertEquals("Puoi dare da 2 a 2 risposte", testo(survey, R.id.domande_numero_risposte));
		assertEquals("Salva", bottone.getText().toString());
		tocca(survey, 0, 1);
		bottone.performClick();
	}

	private static JSONObject stato(String idSurvey) throws Exception {
		// Survey progress is kept per event in a JSON file under the event id's folder and keyed
		// by survey id.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1/statoSurvey.json");
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getJSONObject(idSurvey);
	}

	private static String campo(Element item, String nome) {
		return item.getElementsByTagName(nome).item(0).getTextContent();
	}

	@Test
	public void rispondeAlleTreDomandeEInviaGliIdDelleRisposte() throws Exception {
		ContainerActivity activity = apriEvento1(new Intent());
		View survey = apriSurvey(activity);
		rispondiTutto(survey);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.surveycompleta), testo(survey, R.id.domande_testo));
		assertEquals(View.INVISIBLE, survey.findViewById(R.id.domande_button).getVisibility());

		// The answers are sent in the background, so the test waits for exactly one rispostesurvey
		// item at the backend.
		TestSupport.idleUntil(() -> StandInBackend.items("rispostesurvey").getLength() == 1);
		Element inviate = (Element) StandInBackend.items("rispostesurvey").item(0);
		// All ticked answers travel in one list separated by comma and space, in question order.
		assertEquals("1011, 1022, 1024, 1031, 1032", campo(inviate, "_V_RISPOSTE"));
		assertEquals("1", campo(inviate, "_ID_EVENTO"));
		// The file may not exist yet, or may lack STATO, so any read error just means keep
		// waiting.
		TestSupport.idleUntil(() -> {
			try {
				return "I".equals(stato("1").getString("STATO"));
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals("1022, 1024", stato("1").getString("102"));

		// reopened, a done survey shows only the completion text
		View riaperta = riapri(activity);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.surveycompleta), testo(riaperta, R.id.domande_testo));
		// the pause kept the sent mark
		assertEquals("I", stato("1").getString("STATO"));
	}

	/** Goes to HOME (the survey on screen is paused) and taps LIVE again. */
	private static View riapri(ContainerActivity activity) {
		apriSezione(activity, Sezione.TipoSezione.HOME, HomeFragment.class);
		return apriSezione(activity, Sezione.TipoSezione.LIVE, SurveyDomandeContainerFragment.class).getView();
	}

	@Test
	public void ilBottoneSiAbilitaSoloTraMinimoEMassimoEUnaSurveyRiapertaRiprende() {
		ContainerActivity activity = apriEvento1(new Intent());
		View survey = apriSurvey(activity);
		Button bottone = survey.findViewById(R.id.domande_button);
		// Question 1 takes exactly one answer: no tick or two ticks disable the button, and the
		// second tap on row 0 unticks it, leaving only row 1.
		assertFalse(bottone.isEnabled());
		tocca(survey, 0);
		assertTrue(bottone.isEnabled());
		tocca(survey, 1);
		assertFalse(bottone.isEnabled());
		tocca(survey, 0);
		assertTrue(bottone.isEnabled());
		bottone.performClick();

		// the answer kept on pause brings a reopened survey back to question 2
		View riaperta = riapri(activity);
		assertEquals("Domanda 2 di 3", testo(riaperta, R.id.domande_contatore));
	}

	@Test
	public void unaDomandaSenzaMassimoAccettaPiuRisposte() {
		// With _N_MAX_RISPOSTE removed from the first survey question's data, two ticks keep the
		// button enabled.
		Node massimo = ((Element) StandInBackend.items("survey").item(0)).getElementsByTagName("_N_MAX_RISPOSTE").item(0);
		massimo.getParentNode().removeChild(massimo);
		View survey = apriSurvey(apriEvento1(new Intent()));
		tocca(survey, 0, 1);
		assertTrue(survey.findViewById(R.id.domande_button).isEnabled());
	}

	@Test
	public void unInvioFallitoRestaInCodaEPoiParteColProssimo() throws Exception {
		View survey = apriSurvey(apriEvento1(new Intent()));
		StandInBackend.stop();
		rispondiTutto(survey);
		// The sleep gives the failed send time to happen before the queue in preferences is
		// polled.
		Thread.sleep(500);
		TestSupport.idleUntil(() -> RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
				.getString("com.pellaTia.apptc20.CODA_INVII", "").contains("rispostesurvey"));
		assertEquals("C", stato("1").getString("STATO"));

		TestSupport.startBackend();
		List<String> riuscite = new ArrayList<>();
		// A new SendQueue with key altro adds another request, and the queued one goes out first.
		// The success callbacks arrive as 1 then altro, and the backend stores the queued answers
		// before 1012.
		new SendQueue(RuntimeEnvironment.getApplication(), "altro") {
			@Override
			public void seRiesce(String key) {
				riuscite.add(key);
			}
		}.addUrl(UtentiUrlGetter.getInvioSurvey(RuntimeEnvironment.getApplication(), "1", "NO_LOGIN", "1012"));
		TestSupport.idleUntil(() -> riuscite.size() == 2);
		assertEquals("[1, altro]", riuscite.toString());
		assertEquals("1011, 1022, 1024, 1031, 1032", campo((Element) StandInBackend.items("rispostesurvey").item(0), "_V_RISPOSTE"));
		assertEquals("1012", campo((Element) StandInBackend.items("rispostesurvey").item(1), "_V_RISPOSTE"));
	}
}
