/*
 * Robolectric tests of what each entry of the multi-event list menu opens, run against the backend
 * from TestSupport. setUp builds AppActivity with the list menu, accepts the start ad and waits
 * for a filled menu, so every test begins at MenuListaFragment. tocca pops back to that menu, taps
 * a row by its title and returns the fragment that replaces the menu. listaPronta waits until a
 * fragment's list has rows. The tests check web pages, info screens, the read state of news in the
 * local database, photos, video, a downloaded PDF, and a per-item ad shown before its entry.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.beans.AnalyticsBean;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.InformazioniDettaglioFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;
import com.pellaTia.apptc20.fragments.MenuListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.VersionNumberFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** What each app menu item opens through ClickAppMultiExecutor. */
@RunWith(RobolectricTestRunner.class)
public class AppMenuContentTest {

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	/**
	 * Set in setUp and reached by every helper through corrente().
	 */
	private AppActivity app;

	@Before
	public void setUp() {
		TestSupport.startBackend();
		// false keeps the list menu, so rows can be tapped by their title.
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI").putBoolean("com.pellaTia.apptc20.fMenuAppBottoni", false).commit();
		app = Robolectric.buildActivity(AppActivity.class).setup().get();
		Intent[] ads = new Intent[1];
		TestSupport.idleUntil(() -> (ads[0] = shadowOf(app).getNextStartedActivity()) != null);
		// Accepting the start ad lets the menu load; a cancel would finish the activity instead.
		shadowOf(app).receiveResult(ads[0], Activity.RESULT_OK, null);
		TestSupport.idleUntil(() -> corrente() instanceof MenuListaFragment && ((ListFragment) corrente()).getListAdapter() != null);
	}

	@After
	public void fine() {
		TestSupport.fineLavori();
	}

	private Fragment corrente() {
		return app.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Taps the app menu row with that title and waits for the fragment it opens. */
	private <T extends Fragment> T tocca(String titolo, Class<T> atteso) {
		// Pops entries until the menu is current. The loop also stops when there is nothing left
		// to pop.
		while (!(corrente() instanceof MenuListaFragment) && app.getFragmentManager().popBackStackImmediate()) {
		}
		toccaRiga(((ListFragment) corrente()).getListView(), titolo);
		// The fragment opens after background work, so the test waits for one of the requested
		// class.
		TestSupport.idleUntil(() -> atteso.isInstance(corrente()));
		return atteso.cast(corrente());
	}

	private static void toccaRiga(ListView lista, String titolo) {
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			View riga = lista.getAdapter().getView(i, null, lista);
			// Menu rows and info-style rows use different title ids, so the menu id is tried first
			// and the other one is the fallback.
			TextView t = riga.findViewById(R.id.menu_multi_list_item_title);
			if (t == null)
				t = riga.findViewById(R.id.info2_list_item_title);
			if (titolo.equals(t.getText().toString())) {
				// The row view is passed along so that a listener reading the row finds it.
				lista.performItemClick(riga, i, i);
				return;
			}
		}
		// Failing here names the missing title instead of ending in a later wait timeout.
		throw new AssertionError("no row " + titolo);
	}

	private static ListView listaPronta(Fragment f) {
		TestSupport.idleUntil(() -> listaDi(f) != null && listaDi(f).getAdapter() != null && listaDi(f).getAdapter().getCount() > 0);
		return listaDi(f);
	}

	private static ListView listaDi(Fragment f) {
		// A ListFragment's list is reported only once its adapter is set. Any other fragment must
		// have a ListView as its root view, or the cast fails.
		return f instanceof ListFragment ? (((ListFragment) f).getListAdapter() == null ? null : ((ListFragment) f).getListView())
				: (ListView) f.getView();
	}

	private static String testo(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void webRiempieISegnapostoEApreLaPagina() {
		WebPageFragment web = tocca("Sito", WebPageFragment.class);
		// The placeholders in the page address are filled with the app code, event 0 for the
		// multi-event app, empty first and last names, and user NO_LOGIN when nobody is logged in.
		assertEquals("http://127.0.0.1:8089/pagina.html?app=TC20&ev=0&nome=&cognome=&user=NO_LOGIN", web.mUrl);
		// Opening the entry also stores an analytics row in the local database: category APP,
		// action MENU, label "2".
		assertTrue(TCDBHelper.getInstance(app).getDatas(new AnalyticsBean()).stream().map(riga -> (AnalyticsBean) riga)
				.anyMatch(riga -> "2".equals(riga.get_EVENT_LABEL()) && "APP".equals(riga.get_EVENT_CATEGORY()) && "MENU".equals(riga.get_EVENT_ACTION())));
	}

	@Test
	public void schedaEListaConLaSottovoce() {
		MULTISchedaFragment scheda = tocca("Chi siamo", MULTISchedaFragment.class);
		assertEquals("Chi siamo", testo(scheda, R.id.scheda_titolo));
		assertEquals("Organizziamo congressi.", testo(scheda, R.id.scheda_testo).trim());

		// A list entry opens a list, and its row Statuto leads on to another sheet with that
		// title.
		MULTIListaFragment lista = tocca("Documenti", MULTIListaFragment.class);
		toccaRiga(listaPronta(lista), "Statuto");
		TestSupport.idleUntil(() -> corrente() instanceof MULTISchedaFragment);
		assertEquals("Statuto", testo(corrente(), R.id.scheda_titolo));
	}

	@Test
	public void informazioniFinoAlDettaglio() {
		InformazioniCategorieFragment categorie = tocca("Informazioni", InformazioniCategorieFragment.class);
		toccaRiga(listaPronta(categorie), "Segreteria");
		// The first tap opens a second InformazioniCategorieFragment for the subcategory, so the
		// test waits for a new instance, not the one already shown.
		TestSupport.idleUntil(() -> corrente() instanceof InformazioniCategorieFragment && corrente() != categorie);
		toccaRiga(listaPronta(corrente()), "Orari");
		TestSupport.idleUntil(() -> corrente() instanceof InformazioniDettaglioFragment);
		assertEquals("Orari", testo(corrente(), R.id.scheda_titolo));
		assertEquals("Dal lunedi al venerdi, 9-18.", testo(corrente(), R.id.scheda_testo).trim());
	}

	@Test
	public void newsSalvateESegnateLette() {
		ListView lista = listaPronta(tocca("News", NewsFragment.class));
		NewsBean nonLette = new NewsBean();
		// Query template for unread news with the TCDBHelper.NULL event id; two such rows exist
		// once the list has loaded.
		nonLette.set_ID_EVENTO(TCDBHelper.NULL);
		nonLette.set_F_LETTA("0");
		assertEquals(2, TCDBHelper.getInstance(app).getDatas(nonLette).size());

		// Tapping a news item shows it in a dialog and marks it read. The unread count drops from
		// 2 to 1, and news 2 now has the read flag "1".
		toccaRiga(lista, "Iscrizioni aperte");
		assertEquals("Iscrizioni aperte", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(1, TCDBHelper.getInstance(app).getDatas(nonLette).size());
		NewsBean letta = new NewsBean();
		letta.set_ID_NEWS("2");
		letta.set_F_LETTA("1");
		assertEquals(1, TCDBHelper.getInstance(app).getDatas(letta).size());
	}

	@Test
	public void fotoVideoPdfEVersione() {
		PhotoPager2 foto = tocca("Foto", PhotoPager2.class);
		assertEquals("1/2  Apertura dei lavori", testo(foto, R.id.foto_didascalia));
		// The wait below for foto_1.jpg in the external cache comes after this storage permission
		// is granted.
		shadowOf(app.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TestSupport.idleUntil(() -> new File(app.getExternalCacheDir(), "foto/foto_1.jpg").exists());
		// Sharing starts a chooser: the real ACTION_SEND intent is its EXTRA_INTENT, with the
		// cached photo as the stream.
		foto.getView().findViewById(R.id.foto_condividi).performClick();
		Intent condividi = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, condividi.getAction());
		assertTrue(condividi.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("foto_1.jpg"));
		foto.hideBanner();
		// GONE, not INVISIBLE, so the hidden banner takes no space.
		assertEquals(View.GONE, foto.getView().findViewById(R.id.foto_banner).getVisibility());

		PlayerFragment video = tocca("Video", PlayerFragment.class);
		// PlayerFragment receives the video address in its "indirizzo" argument.
		assertEquals("http://127.0.0.1:8089/video/intro.mp4", video.getArguments().getString("indirizzo"));

		tocca("Versione", VersionNumberFragment.class);
		assertEquals("Versione 1.0 (1)", testo(corrente(), R.id.scheda_testo).trim());
	}

	@Test
	public void pdfScaricatoEPassatoAlVisore() {
		// No tocca here: the PDF entry opens an external viewer, not a fragment.
		toccaRiga(((ListFragment) corrente()).getListView(), "Guida");
		Intent[] visore = new Intent[1];
		TestSupport.idleUntil(() -> (visore[0] = shadowOf(app).getNextStartedActivity()) != null);
		// The file is downloaded first and then handed over as a content URI with read permission
		// granted, since another app cannot open the app's own files by path.
		assertEquals("application/pdf", visore[0].getType());
		assertTrue(visore[0].getData().getPath().endsWith("pdf_10.pdf"));
		assertEquals("content", visore[0].getData().getScheme());
		assertTrue((visore[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void primaLaPubblicitaDellaVocePoiLaVoce() throws Exception {
		// Adds an ad for menu item 7 whose validity window includes the current time, so the next
		// tap on Luoghi shows this ad first.
		TestSupport.modifica("advertisingapp.do?fun=upd&!nativeeditor_status=inserted"
				+ "&_ID_ITEM=7&_D_INIZIO=01%2F01%2F2020%2000%3A00%3A00&_D_FINE=31%2F12%2F2099%2023%3A59%3A59&_TESTO=Luoghi");
		toccaRiga(((ListFragment) corrente()).getListView(), "Luoghi");
		Intent[] ad = new Intent[1];
		TestSupport.idleUntil(() -> (ad[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(AdsActivity.class.getName(), ad[0].getComponent().getClassName());
		assertEquals("7", ad[0].getStringExtra("item"));
		// While the ad is open the menu stays current; the item opens only after the ad returns
		// OK.
		assertTrue(corrente() instanceof MenuListaFragment);

		shadowOf(app).receiveResult(ad[0], Activity.RESULT_OK, null);
		TestSupport.idleUntil(() -> corrente() instanceof LuoghiListaFragment);
		ListView luoghi = listaPronta(corrente());
		assertEquals("Sede dell'associazione", ((TextView) luoghi.getAdapter().getView(0, null, luoghi).findViewById(R.id.info2_list_item_title)).getText().toString());
	}
}
