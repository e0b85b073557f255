package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.webkit.WebView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.utils.PermissionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Web pages: WEB sections through OpenUrlTask, the [BARCODE] scan and the address check. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

	/**
	 * The address holding the [BARCODE] placeholder. The remembered scan is stored under
	 * "com.pellaTia.apptc20.BARCODE.1." followed by this address, where 1 is the event id written
	 * in setUp.
	 */
	private static final String BADGE = "http://127.0.0.1:8089/pagina.html?badge=[BARCODE]";
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	private ContainerActivity evento;

	@Before
	public void setUp() {
		TestSupport.startBackend();
		// commit() writes synchronously, so both values are in place before the activity below is
		// built.
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "1").putBoolean("com.pellaTia.apptc20.fMenuBottoni1", false).commit();
		// setup() runs the activity through create, start and resume, but the home fragment can
		// arrive later, so the test waits for it.
		evento = Robolectric.buildActivity(ContainerActivity.class).setup().get();
		TestSupport.idleUntil(() -> corrente() instanceof HomeFragment);
	}

	@After
	public void fine() {
		// JUnit runs this even when a test fails, so work a failing test started cannot spill into
		// the next one.
		TestSupport.fineLavori();
	}

	/**
	 * Returns null while the container is still empty; the polling lambdas rely on instanceof
	 * rejecting that null.
	 */
	private Fragment corrente() {
		return evento.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private void voce(String titolo) {
		ProgrammaCartaceoTest.scegli(evento, titolo);
	}

	private WebPageFragment pagina() {
		// Waiting for isResumed, not only the type, ensures getView() has been built before
		// callers look inside it.
		TestSupport.idleUntil(() -> corrente() instanceof WebPageFragment && corrente().isResumed());
		return (WebPageFragment) corrente();
	}

	@Test
	public void laSezioneWebApreLaSuaPagina() {
		voce("Sito del congresso");
		WebView web = (WebView) pagina().getView().findViewById(R.id.webView1);
		// Robolectric's WebView only records the loaded address and fetches nothing, so this
		// checks which URL the fragment asked for.
		assertEquals("http://127.0.0.1:8089/pagina.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void unaPaginaPdfSiApreNelVisoreCheLaPuoLeggere() {
		voce("Regolamento");
		Intent[] visore = new Intent[1];
		// The viewer is started only after the PDF has been fetched in the background, so this
		// polls for it. The one-slot array keeps the intent, since a lambda can only capture
		// effectively final variables.
		TestSupport.idleUntil(() -> (visore[0] = shadowOf(evento).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, visore[0].getAction());
		assertEquals("application/pdf", visore[0].getType());
		// a content address granted to the viewer, not a file in the app's own cache
		assertTrue((visore[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("content", visore[0].getData().getScheme());
		try (Cursor pdf = evento.getContentResolver().query(visore[0].getData(), null, null, null, null)) {
			assertTrue(pdf.moveToFirst());
			// Equal sizes show the whole file served from stubs/files/doc/guida.pdf reached the
			// shared copy. The path is resolved from the working directory.
			assertEquals(new File("stubs/files/doc/guida.pdf").length(), pdf.getLong(pdf.getColumnIndex(OpenableColumns.SIZE)));
		}
	}

	/** A barcode scanner installed on the device. */
	private void scanner() {
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		// Robolectric's package manager resolves no activity for an intent unless one is
		// registered like this, so the SCAN intent would otherwise find no scanner.
		shadowOf(evento.getPackageManager()).addResolveInfoForIntent(scan, scanner);
	}

	@Test
	public void ilBarcodeRiempieLaPaginaVieneRicordatoEDimenticato() {
		// With CAMERA granted up front, no permission request comes first, and the next started
		// activity is the scan itself.
		shadowOf(evento.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		scanner();

		voce("Badge");
		Intent richiesta = shadowOf(evento).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", richiesta.getAction());
		assertEquals("Inquadra il badge", richiesta.getStringExtra("PROMPT_MESSAGE"));
		// Delivers the scan back to the activity as the scanner would. "AB12" replaces [BARCODE],
		// which gives pagina.html?badge=AB12.
		shadowOf(evento).receiveResult(richiesta, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "AB12"));
		String letto = "http://127.0.0.1:8089/pagina.html?badge=AB12";
		assertEquals(letto, pagina().mUrl);
		assertEquals(letto, prefs.getString("com.pellaTia.apptc20.BARCODE.1." + BADGE, null));

		voce("Sito del congresso");
		// Waits until a different page is showing, so that returning to "Badge" is a real change
		// of section.
		TestSupport.idleUntil(() -> corrente() instanceof WebPageFragment && !letto.equals(((WebPageFragment) corrente()).mUrl));
		voce("Badge");
		TestSupport.idleUntil(() -> corrente() instanceof WebPageFragment && letto.equals(((WebPageFragment) corrente()).mUrl));
		// The second visit uses the stored address, so no new scan is started.
		assertNull(shadowOf(evento).getNextStartedActivity());

		evento.clearBarcode(null);
		assertFalse(prefs.contains("com.pellaTia.apptc20.BARCODE.1." + BADGE));
		assertEquals(evento.getString(R.string.barcode_cleaned), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void laPrimaScansioneDalMenuConUnAltraPaginaApreIlBadge() {
		scanner();
		voce("Sito del congresso");
		pagina();
		voce("Badge");
		// Without the permission, choosing "Badge" only requests CAMERA and starts no scan.
		assertEquals(Manifest.permission.CAMERA, shadowOf(evento).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(evento.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Robolectric records permission requests but never answers them, so the test grants the
		// permission and delivers the result itself.
		evento.onRequestPermissionsResult(PermissionUtils.REQUEST_CAMERA, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent richiesta = shadowOf(evento).getNextStartedActivity();
		assertEquals("Inquadra il badge", richiesta.getStringExtra("PROMPT_MESSAGE"));
		shadowOf(evento).receiveResult(richiesta, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "AB12"));
		// Checks that the badge page opens even though another web page was current when the scan
		// began.
		TestSupport.idleUntil(() -> corrente() instanceof WebPageFragment && "http://127.0.0.1:8089/pagina.html?badge=AB12".equals(((WebPageFragment) corrente()).mUrl));
	}

	@Test
	public void indirizzoCheNonRispondeMostraIlMessaggio() {
		voce("Archivio");
		// The dialog appears only after the background attempt fails, hence the wait. The home
		// fragment staying current shows that no page was opened.
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Archivio non raggiungibile", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(corrente() instanceof HomeFragment);
	}
}
