/*
 * Robolectric tests of the multi-event home screen, AppActivity, run against the backend started
 * by TestSupport.startBackend before each test. Each test first stores the multi-event id and, in
 * most tests, the menu style in shared preferences, then builds the activity. apriDopoLaPubblicita
 * answers the ad screen that the activity opens at start, so that the home can go on loading.
 * Assertions wait through TestSupport.idleUntil because the menu, the header image and the
 * fragments appear only after background downloads. Helpers read the fragment in the shared
 * container and walk view trees to collect or find button titles.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.EventiMultiFragment;
import com.pellaTia.apptc20.fragments.MenuListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.stubs.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The multi-event home: AppActivity with its menu as a list or as the button panel, and opening an event. */
@RunWith(RobolectricTestRunner.class)
public class AppHomeTest {

	/**
	 * These are the same preferences the app reads, so what setUp writes here decides how the
	 * activity starts.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

	@Before
	public void setUp() {
		TestSupport.startBackend();
		// Storing "appMULTI" as the current event opens the multi-event home. The value is
		// committed, not applied, so it is on disk before any activity is built.
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI").commit();
	}

	@After
	public void fine() {
		// JUnit runs this after each test, whether the test passed or failed.
		TestSupport.fineLavori();
	}

	/** Starts AppActivity (with the intent, if any) and answers its ad (the stand-in's current ad for item -1) with OK. */
	private AppActivity apriDopoLaPubblicita(Intent intent) {
		AppActivity app = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
		Intent[] ads = new Intent[1];
		// The ad activity is started only after background work, so the test polls until the
		// shadow records a started activity. The one-element array lets the lambda pass the intent
		// back out.
		TestSupport.idleUntil(() -> (ads[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(AdsActivity.class.getName(), ads[0].getComponent().getClassName());
		// The start ad is requested for item "-1", while a menu entry asks with its own item id,
		// such as "7" in AppMenuContentTest.
		assertEquals("-1", ads[0].getStringExtra("item"));
		// OK lets the home continue; a canceled result closes it, as the last test shows.
		shadowOf(app).receiveResult(ads[0], Activity.RESULT_OK, null);
		return app;
	}

	private static Fragment inContenitore(Activity a) {
		// Returns null when the container holds no fragment, for example after the only back-stack
		// entry is popped.
		return a.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static String testo(ListView lista, int posizione) {
		// Builds a fresh row from the adapter instead of reading the on-screen list, so it works
		// even before the ListView has laid out its children.
		View riga = lista.getAdapter().getView(posizione, null, lista);
		return ((TextView) riga.findViewById(R.id.menu_multi_list_item_title)).getText().toString();
	}

	@Test
	public void menuAListaApreUnEventoDellaCategoria() {
		// false selects the list menu, MenuListaFragment, instead of the button panel.
		prefs.edit().putBoolean("com.pellaTia.apptc20.fMenuAppBottoni", false).commit();
		AppActivity app = apriDopoLaPubblicita(null);
		// Waits for four things that load asynchronously: the menu fragment, its adapter, the
		// action bar, and the app code stored from the downloaded data.
		TestSupport.idleUntil(() -> inContenitore(app) instanceof MenuListaFragment
				&& ((ListFragment) inContenitore(app)).getListAdapter() != null && app.getActionBar() != null
				&& "TC20".equals(prefs.getString("com.pellaTia.apptc20.COD_APP", null)));
		Toolbar toolbar = (Toolbar) app.findViewById(R.id.my_toolbar);
		assertEquals(app.getString(R.string.app_name), toolbar.getTitle().toString());
		// The multi-event background colour is saved under a key that ends with the event id
		// "appMULTI".
		assertEquals(Color.parseColor("#1565C0"), prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", 0));
		TestSupport.idleUntil(() -> ((ImageView) app.findViewById(R.id.header)).getDrawable() != null);
		ListView menu = ((ListFragment) inContenitore(app)).getListView();
		assertEquals(11, menu.getAdapter().getCount());
		assertEquals("Eventi", testo(menu, 0));

		// Position 0 is the events entry. A null row view is passed, so the click handler works
		// from the position alone.
		menu.performItemClick(null, 0, 0);
		TestSupport.idleUntil(() -> inContenitore(app) instanceof EventiMultiFragment
				&& ((ListFragment) inContenitore(app)).getListAdapter() != null);
		ListView eventi = ((ListFragment) inContenitore(app)).getListView();
		assertEquals("Congresso di Cardiologia 2020", testo(eventi, 0));
		assertEquals("Giornate di Neurologia 2020", testo(eventi, 1));

		// The second event, at position 1, sends id "2" in the intent to PreLoginActivity.
		eventi.performItemClick(null, 1, 1);
		Intent pre = shadowOf(app).getNextStartedActivity();
		assertEquals(PreLoginActivity.class.getName(), pre.getComponent().getClassName());
		assertEquals("2", pre.getStringExtra("idEvento"));
		// Robolectric records started activities without launching them, so the pre-login screen
		// is built by hand from the captured intent.
		Activity preLogin = Robolectric.buildActivity(PreLoginActivity.class, pre).setup().get();
		Intent[] evento = new Intent[1];
		TestSupport.idleUntil(() -> (evento[0] = shadowOf(preLogin).getNextStartedActivity()) != null);
		// Pre-login then starts ContainerActivity for the event, marked with the eventoInMulti
		// extra.
		assertEquals(ContainerActivity.class.getName(), evento[0].getComponent().getClassName());
		assertTrue(evento[0].getBooleanExtra("eventoInMulti", false));
	}

	@Test
	public void pannelloCreaIPulsantiEApreLaVoce() {
		// true selects the sliding button panel instead of the list.
		prefs.edit().putBoolean("com.pellaTia.apptc20.fMenuAppBottoni", true).commit();
		AppActivity app = apriDopoLaPubblicita(null);
		List<String> titoli = new ArrayList<>();
		// The container exists before its buttons are added, so the test waits for at least one
		// child.
		TestSupport.idleUntil(() -> app.findViewById(R.id.button_container) != null
				&& ((ViewGroup) app.findViewById(R.id.button_container)).getChildCount() > 0);
		// Counts every TextView under the container, so the 11 titles assume one text view per
		// button, matching the 11 rows of the list menu.
		raccogli(app.findViewById(R.id.button_container), titoli);
		assertEquals(11, titoli.size());
		// the panel starts open, showing its buttons
		assertEquals(SlidingUpPanel.PanelState.EXPANDED, ((SlidingUpPanel) app.findViewById(R.id.sliding_layout)).getPanelState());
		assertEquals("Eventi", titoli.get(0));

		View eventi = trova(app.findViewById(R.id.button_container), "Eventi");
		((View) eventi.getParent()).performClick();
		TestSupport.idleUntil(() -> inContenitore(app) instanceof EventiMultiFragment
				&& ((ListFragment) inContenitore(app)).getListAdapter() != null);
		assertEquals(3, ((ListFragment) inContenitore(app)).getListAdapter().getCount());
	}

	@Test
	public void daUnaNotificaDiNewsIlPannelloApreLaSolaNews() {
		prefs.edit().putBoolean("com.pellaTia.apptc20.fMenuAppBottoni", true).commit();
		// An idNews extra, like the one a news notification carries, makes the home open that news
		// directly once the ad is answered.
		AppActivity app = apriDopoLaPubblicita(new Intent(RuntimeEnvironment.getApplication(), AppActivity.class).putExtra("idNews", "2"));
		TestSupport.idleUntil(() -> inContenitore(app) instanceof NewsFragment);
		assertEquals("2", inContenitore(app).getArguments().getString("idNews"));
		// Back from the news returns to the panel, with no other screen beneath it
		app.getFragmentManager().popBackStackImmediate();
		// A null here shows that the news was the only entry above the panel.
		assertNull(inContenitore(app));
	}

	@Test
	public void senzaRispostaIlDialogoEPubblicitaAnnullataChiude() {
		// With the backend stopped, the first download fails and the activity shows an error
		// dialog instead of the ad.
		StandInBackend.stop();
		AppActivity senzaRete = Robolectric.buildActivity(AppActivity.class).setup().get();
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(senzaRete.getString(R.string.errore_download), shadowOf(dialog).getMessage().toString());
		// The neutral button is the one that closes the activity.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestSupport.idleUntil(senzaRete::isFinishing);

		// Second half: with the backend back, cancelling the start ad finishes the activity at
		// once, so the assertion needs no idle wait.
		TestSupport.startBackend();
		AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		Intent[] ads = new Intent[1];
		TestSupport.idleUntil(() -> (ads[0] = shadowOf(app).getNextStartedActivity()) != null);
		shadowOf(app).receiveResult(ads[0], Activity.RESULT_CANCELED, null);
		assertTrue(app.isFinishing());
	}

	/**
	 * Depth-first in child order, so titoli follows the order of the buttons in the view tree.
	 */
	private static void raccogli(View v, List<String> titoli) {
		if (v instanceof TextView)
			titoli.add(((TextView) v).getText().toString());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				raccogli(((ViewGroup) v).getChildAt(i), titoli);
	}

	/**
	 * Depth-first search that returns the first TextView whose text equals titolo, or null when
	 * none matches.
	 */
	private static View trova(View v, String titolo) {
		if (v instanceof TextView && titolo.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View t = trova(((ViewGroup) v).getChildAt(i), titolo);
				if (t != null)
					return t;
			}
		return null;
	}
}
