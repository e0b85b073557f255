/*
 * Hosts the multi-app home screen. It loads a settings file that colors the toolbar and supplies
 * the banner, poster, sponsor and background images, then checks an advertising file. After that
 * it builds either a list menu or a sliding bottom panel of buttons, chosen by a stored
 * preference. At startup downloadAds leads to riempiLista, either directly or after AdsActivity
 * returns through onActivityResult. Menu picks, push notifications and notification extras all end
 * in fragment transactions on fragment_container, fragment_container0 and fragment_container2,
 * whose presence depends on the loaded layout. Sponsor images rotate on a handler timer that
 * onResume starts and onPause stops, the same pair of methods that registers and removes the push
 * receiver and the data-change listener.
 */
package com.pellaTia.apptc20.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.adapter.MenuAdapter;
import com.pellaTia.apptc20.bottomPanel.BottomPanelApp;
import com.pellaTia.apptc20.bottomPanel.ClickAppMultiExecutor;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.InformazioniDettaglioFragment;
import com.pellaTia.apptc20.fragments.LuoghiMappaFragment;
import com.pellaTia.apptc20.fragments.LuoghiSpecificaFragment;
import com.pellaTia.apptc20.fragments.MenuListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlanFragment;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.TabbedFragmentInterface;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.notifiche_push.PrimaryBroadcastReceiver;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.AlertDialogUtils;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.PermissionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class AppActivity extends TecnoConferenceActivity implements
		OnRowSelectedListener, BannerActivity, SezioneCambiataListener,
		HomeFragment.OnDatiPressedListener {

	/**
	 * Absolute path of the header image under filesDir/appMULTI, set by riempiImmagini; it is
	 * static, so every instance of the class shares it.
	 */
	public static String bannerLocation;

	/**
	 * Same for the poster (LOCANDINA) image, which is set only when the layout has
	 * fragment_container2.
	 */
	public static String locandinaLocation;

	/**
	 * Created only in list mode by creaGestoreClick; activityResultDopoClick uses it to resume a
	 * click that was waiting for the user.
	 */
	private GestoreClickListaMultiEvento gestore;
	private ImageView banner;
	/**
	 * Read from _COD_APP in applicaImpostazioni and null until the settings file has been parsed;
	 * onDatiPressed passes it to the data dialog.
	 */
	private String codApp;
	private ImageView iconaSezione;
	/**
	 * Receives push broadcasts only while the activity is in front, because onResume registers it
	 * and onPause removes it.
	 */
	final PrimaryBroadcastReceiver mBroadcastReceiver = new PrimaryBroadcastReceiver() {

		@Override
		// In this method initiate starting a fragment
		public void lanciaFragment(Bundle extras) {

			// Pushes without an event id are shown in this activity; pushes tied to an event are
			// forwarded to PreLoginActivity.
			if (extras.getString("idEvento", null) == null) {
				mostraNotificadaPrimary(extras);
			} else {
				mandaNotificaAEvento(extras);
			}

		}

		// Returns true unconditionally for this screen.
		@Override
		public boolean controllaNonEssereInChat() {
			return true;
		}
	};
	/**
	 * Colors parsed from _COLORE_SECONDARIO and _COLORE_PRINCIPALE; they stay 0, a fully
	 * transparent color, when the tags are absent.
	 */
	private int coloreSfondo;
	private int coloreTesti;
	/**
	 * Filled by the sponsor lookups in riempiImmagini and cleared when the app data changes; start
	 * is the index of the next image to show.
	 */
	private ArrayList<Bitmap> sponsorList = new ArrayList<Bitmap>();
	private ImageView sponsor;
	private Runnable timerSponsorRunnable;
	private Handler timerSponsorHandler;
	private int start = 0;
	/**
	 * True when the stored preference asks for the button panel instead of the list; it decides
	 * the layout here and the background image and icon handling later.
	 */
	boolean fMenuBottoni = false;
	/**
	 * Set only in panel mode by creaPannelloDalBasso; null means list mode, which several
	 * back-stack decisions test.
	 */
	private SlidingUpPanel mLayout;
	private BottomPanelApp bottomPanel;

	@Override
	// In this method the xml activity "app_activity" is loaded.
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Converts pixels to dp. For example, a 2560x1600 px screen at density 2.0 is 1280x800 dp
		// and gets locked to landscape, whichever of the two orientations it reports.
		float density = dm.density;
		float dpHeight = dm.heightPixels / density;
		float dpWidth = dm.widthPixels / density;

		if ((dpHeight == 1280 && dpWidth == 800)
				|| (dpWidth == 1280 && dpHeight == 800))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		SharedPreferences settings = getSharedPreferences(
				"com.pellaTia.apptc20", MODE_PRIVATE);
		// The stored flag picks the button-panel layout or the list layout; when it is unset, the
		// list is used.
		fMenuBottoni = settings.getBoolean(
				"com.pellaTia.apptc20.fMenuAppBottoni", false);

		if (fMenuBottoni) {

			setContentView(R.layout.activity_container_bottomnav);
		} else {
			setContentView(R.layout.app_activity);
		}
		// The clear-barcode button shows only when its preference flag is set.
		findViewById(R.id.clear_barcode).setVisibility(settings.getBoolean("com.pellaTia.apptc20.clearCacheBtn.0", false) ? View.VISIBLE : View.GONE);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setActionBar(toolbar);

		// The stored login email, or NO_LOGIN when none was saved, is handed to the
		// change-notification hub.
		CentraleNotificheDatiCambiati.getInstance(this).setEmail(
				settings.getString("com.pellaTia.apptc20.EMAIL0", "NO_LOGIN"));

		// The settings are applied when their file is found; the ads lookup is what eventually
		// calls riempiLista to build the menu.
		scaricaImpostazioni();
		downloadAds();

		timerSponsorHandler = new Handler();
		// Shows sponsorList[start] sized to the banner's height and advances start cyclically:
		// with 3 images and start 2 it shows the third and start becomes (2+1)%3 = 0. It
		// reschedules itself every 10 s even while the list is empty, so images added later start
		// to appear; the first post happens in onResume.
		timerSponsorRunnable = new Runnable() {
			@Override
			public void run() {
				int size = sponsorList.size();

				if (size != 0) {
					sponsor.setImageBitmap(sponsorList.get(start));
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sponsor
							.getLayoutParams();
					layoutParams.height = banner.getHeight();
					sponsor.setLayoutParams(layoutParams);
					start = (start + 1) % size;
				}
				timerSponsorHandler.postDelayed(this, 10000);
			}
		};

		ifHuaweiAlert();
	}

	/**
	 * Opens the news named by the launching intent's idNews and idEvento extras. Phone layouts use
	 * fragment_container and others the overlay fragment_container0; the step is added to the back
	 * stack, so back closes it.
	 */
	public void mostraNotificaNews() {
		Fragment fragment = new NewsFragment();
		Bundle arguments = new Bundle();
		arguments.putString("idNews", getIntent().getStringExtra("idNews"));
		arguments.putString("idEvento", getIntent().getStringExtra("idEvento"));
		fragment.setArguments(arguments);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// deviceName is a resource string; any value containing PHONE selects the single-pane
		// path.
		if (!getResources()
				.getString(R.string.deviceName)
				.contains(
						"PHONE")) {

			ft.replace(R.id.fragment_container0, fragment);
		} else {
			ft.replace(R.id.fragment_container, fragment);
		}
		ft.addToBackStack(fragment.getClass().getName()).commit();

	}

	/**
	 * Opens the info detail described by the launching intent's extras: the body, the info id, the
	 * title and the url, which is passed on as nomeFile.
	 */
	public void mostraNotifica() {

		// Listen another fragment added to container and hide sliding panel
		// 1. get the fragment that is added to this container
		final Fragment fragment = new InformazioniDettaglioFragment();
		// 2. prepara i dati da passare al frammento senza usare domParser
		Bundle arguments = new Bundle();
		arguments.putString("_V_CORPO", getIntent().getStringExtra("_V_CORPO"));
		arguments.putString("idInfo", getIntent().getStringExtra("idInfo"));
		arguments.putCharSequence("titolo_actionbar",
				getIntent().getStringExtra("titolo_actionbar"));
		arguments.putString("nomeFile", getIntent().getStringExtra("url"));
		fragment.setArguments(arguments);
		// 3. add fragment
		Fragment caricaFragmentCategorie = new InformazioniCategorieFragment();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// On larger layouts the category list goes on the left and the detail on the right; on
		// phones only the detail is shown. Either way the back-stack entry is named after the
		// category class.
		if (!getResources()
				.getString(R.string.deviceName)
				.contains(
						"PHONE")) {

			ft.replace(R.id.fragment_container, caricaFragmentCategorie);
			ft.replace(R.id.fragment_container2, fragment);
		} else {
			ft.replace(R.id.fragment_container, fragment);
		}
		ft.addToBackStack(caricaFragmentCategorie.getClass().getName())
				.commit();

		// Polls every 100 ms until the detail fragment is resumed, then collapses the panel; a
		// panel caught mid-drag is first set to HIDDEN internally. In list mode getSlidingUpPanel
		// returns null, so the poll ends without effect.
		final Handler handler = new Handler(Looper.getMainLooper());
		// Collapse the panel once the fragment is resumed.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (fragment.isResumed()) {

					if (getSlidingUpPanel() != null) {
						SlidingUpPanel panel = getSlidingUpPanel();
						// Position changes are disabled when creaPannelloDalBasso builds the
						// panel; they are enabled here before the state is set.
						panel.canChangePosition(true);
						if (panel.getPanelState() == SlidingUpPanel.PanelState.DRAGGING)
							panel.setPanelStateInternal(SlidingUpPanel.PanelState.HIDDEN);
						panel.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
						Log.i("PANEL", "collapsed");
					}

				} else {
					handler.postDelayed(this, 100L);
				}

			}
		}, 0L);
	}

	/**
	 * Shows a push that has no event id: idInfo opens the detail, with the categories on larger
	 * layouts, and idNews opens the news. The push extras are handed to the fragment unchanged as
	 * its arguments.
	 */
	private void mostraNotificadaPrimary(Bundle extras) {
		// Listen another fragment added to container and hide sliding panel
		// 1. get the fragment that is added to this container
		Fragment fragment = null;
		if (extras.containsKey("idInfo")) {
			fragment = new InformazioniDettaglioFragment();
			// 2. prepara i dati da passare al frammento senza usare domParser
			fragment.setArguments(extras);
			// 3. add fragment
			Fragment caricaFragmentCategorie = new InformazioniCategorieFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			if (!getResources()
					.getString(R.string.deviceName)
					.contains(
							"PHONE")) {

				ft.replace(R.id.fragment_container, caricaFragmentCategorie);
				ft.replace(R.id.fragment_container2, fragment);
			} else {
				ft.replace(R.id.fragment_container, fragment);
			}
			// A back-stack entry is recorded only when something is already displayed in the main
			// or overlay container, so a detail opened on an empty screen becomes the base instead
			// of a step that back would pop.
			if (getFragmentManager().findFragmentById(R.id.fragment_container) != null
					|| getFragmentManager().findFragmentById(
							R.id.fragment_container0) != null)
				ft.addToBackStack(fragment.getClass().getName());
			ft.commit();
		} else if (extras.containsKey("idNews")) {
			fragment = new NewsFragment();
			// 2. prepara i dati da passare al frammento senza usare domParser
			fragment.setArguments(extras);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			if (!getResources()
					.getString(R.string.deviceName)
					.contains(
							"PHONE")) {

				ft.replace(R.id.fragment_container0, fragment);
			} else {
				ft.replace(R.id.fragment_container, fragment);
			}
			ft.addToBackStack(fragment.getClass().getName()).commit();
		}

		// The same resume poll as in mostraNotifica, applied to whichever fragment was opened.
		final Handler handler = new Handler(Looper.getMainLooper());
		// Collapse the panel once the fragment is resumed.
		final Fragment localf = fragment;

		// If extras hold neither "idInfo" nor "idNews" (a chat message, say), nothing was opened
		// and there is no panel to collapse.
		if (localf == null)
			return;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (localf.isResumed()) {

					if (getSlidingUpPanel() != null) {
						SlidingUpPanel panel = getSlidingUpPanel();
						panel.canChangePosition(true);
						if (panel.getPanelState() == SlidingUpPanel.PanelState.DRAGGING)
							panel.setPanelStateInternal(SlidingUpPanel.PanelState.HIDDEN);
						panel.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
						Log.i("PANEL", "collapsed");
					}

				} else {
					handler.postDelayed(this, 100L);
				}

			}
		}, 0L);
	}

	/**
	 * Forwards an event push to PreLoginActivity with idEvento and the fields of its kind. The
	 * kinds are checked in the order idInfo, idSurvey, mailMittente, idNews, so only the first one
	 * present is copied; nomeFile travels as imgUrl.
	 */
	private void mandaNotificaAEvento(Bundle extras) {
		Intent prel = new Intent(this, PreLoginActivity.class);
		prel.putExtra("idEvento", extras.getString("idEvento"));
		if (extras.containsKey("idInfo")) {
			prel.putExtra("ids", extras.getStringArray("ids"));
			prel.putExtra("titolo_actionbar",
					extras.getString("titolo_actionbar"));
			prel.putExtra("_V_CORPO", extras.getString("_V_CORPO"));
			prel.putExtra("idInfo", extras.getString("idInfo"));
			prel.putExtra("imgUrl", extras.getString("nomeFile"));
		} else if (extras.containsKey("idSurvey")) {
			prel.putExtra("ids", extras.getStringArray("ids"));
			prel.putExtra("idSurvey", extras.getString("idSurvey"));
		} else if (extras.containsKey("mailMittente"))
			prel.putExtra("mailMittente", extras.getString("mailMittente"));
		else if (extras.containsKey("idNews")) {
			prel.putExtra("idNews", extras.getString("idNews"));
			prel.putExtra("idEvento", extras.getString("idEvento"));
		}

		startActivity(prel);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes each registration made in onResume and stops the sponsor rotation.
		unregisterReceiver(mBroadcastReceiver);
		CentraleNotificheDatiCambiati.getInstance(this).pause();
		CentraleNotificheDatiCambiati.getInstance(this).removeListener(this);
		timerSponsorHandler.removeCallbacks(timerSponsorRunnable);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// register the receiver with priority 2
		final IntentFilter mIntentFilter = new IntentFilter(getApplication()
				.getPackageName() + ".GOT_PUSH");
		mIntentFilter.setPriority(2);
		registerReceiver(mBroadcastReceiver, mIntentFilter);
		CentraleNotificheDatiCambiati.getInstance(this).resume();
		CentraleNotificheDatiCambiati.getInstance(this).addListener(this);
		SharedPreferences.Editor editor = getSharedPreferences(
				"com.pellaTia.apptc20", MODE_PRIVATE).edit();
		// Written on every resume, so the stored ID_EVENTO is appMULTI whenever this screen is in
		// front.
		editor.putString("com.pellaTia.apptc20.ID_EVENTO",
				"appMULTI");
		editor.commit();
		// Restarts the rotation from the first sponsor, shown at once, with the next change 10 s
		// later.
		start = 0;
		if (sponsorList.size() != 0)
			sponsor.setImageBitmap(sponsorList.get(start));
		timerSponsorHandler.postDelayed(timerSponsorRunnable, 10000);
		// In panel mode the home icon is re-tinted with the text color; iconaSezione stays null
		// until creaPannelloDalBasso runs.
		if (fMenuBottoni) {
			Drawable d = getDrawable(R.drawable.home_vuota);
			Drawable dd = d.getConstantState().newDrawable();
			dd.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_IN);

			if (iconaSezione != null)
				iconaSezione.setImageDrawable(dd);

		}
	}

	public void goBack() {
	}

	// carica il file delle impostazioni dell'app multi e le applica
	private void scaricaImpostazioni() {

		// Looks up the MULTIApp settings file. Colors and preferences are applied before the
		// images because riempiImmagini paints the banner with coloreSfondo. A null file leaves
		// the screen unstyled, and any parse or color error goes to
		// ContainerActivity.handleException.
		new FileFinder(this) {
			@Override
			protected void onPostExecute(File impostazioniFile) {
				super.onPostExecute(impostazioniFile);

				if (impostazioniFile != null) {
					try {
						WauXMLDomParser domParserImpostazioni = new WauXMLDomParser(
								new FileInputStream(impostazioniFile));
						Log.d("DEBUG", "APPLICA IMPOSTAZIONI");

						applicaImpostazioni(domParserImpostazioni);

						riempiImmagini(domParserImpostazioni);

					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
			}
		}.execute("MULTIApp");
	}

	/**
	 * This method is responsible for setting Help, color of text, color of
	 * background
	 * 
	 * @param domParserImpostazioni
	 */
	private void applicaImpostazioni(WauXMLDomParser domParserImpostazioni) {
		Boolean vistoHelp = false;
		SharedPreferences settings = getSharedPreferences(
				"com.pellaTia.apptc20", MODE_PRIVATE);
		SharedPreferences.Editor prefs = settings.edit();
		// While HAHELP is false, _F_HELP is read on every start; a value of 1 stores HAHELP true
		// and shows the help, which marks it as seen. Once HAHELP is true, the help is shown only
		// while VISTOHELPAPP is still false. So with _F_HELP = 1 it appears on the first start and
		// not again.
		vistoHelp = settings.getBoolean("com.pellaTia.apptc20.VISTOHELPAPP",
				false);
		// Prendo la stringa seguente chiamata _F_HELP
		if (!settings.getBoolean("com.pellaTia.apptc20.HAHELP", false)) {
			Node helpNode = domParserImpostazioni.getDirectChild("_F_HELP");
			if (helpNode != null) {
				String flagHelp = helpNode.getTextContent();

				prefs.putBoolean("com.pellaTia.apptc20.HAHELP",
						"1".equalsIgnoreCase(flagHelp));
				if ("1".equals(flagHelp))
					vistoHelp = mostraHelpApp("0");
			}
		} else if (!settings.getBoolean(
				"com.pellaTia.apptc20.VISTOHELPAPP", false)) {
			// Mostra help
			vistoHelp = mostraHelpApp("0");
		}
		String valoreTagTablet = "";
		Node childWithName = null;
		childWithName = domParserImpostazioni.getDirectChild("_F_META_TABLET");
		if (childWithName != null) {
			valoreTagTablet = childWithName.getTextContent();
		}

		// in questa parte prendo il colore del testo e lo metto nella
		// variabile coloreTesti
		childWithName = domParserImpostazioni.getDirectChild("_COLORE_PRINCIPALE");
		if (childWithName != null) {
			String colorString = childWithName.getTextContent();

			// Color.parseColor throws on text it cannot read, which ends this method before the
			// preferences are committed.
			coloreTesti = Color.parseColor(colorString);
		}
		// Prendo il colore dello sfondo.
		childWithName = domParserImpostazioni.getDirectChild("_COLORE_SECONDARIO");
		if (childWithName != null) {
			String colorString = childWithName.getTextContent();
			coloreSfondo = Color.parseColor(colorString);
		}
		ImageView icona = (ImageView) findViewById(R.id.icona_sezione);
		if(icona!=null){
			Drawable d=getDrawable(R.drawable.home_vuota);
			Drawable dd=d.getConstantState().newDrawable();
			dd.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_IN);
			icona.setImageDrawable(dd);
		}
		ImageView iv = (ImageView) findViewById(R.id.bar_iv);
		if (iv != null)
			iv.setBackgroundColor(coloreSfondo);
		// The semicircle's background drawable is tinted rather than replaced.
		iv = (ImageView) findViewById(R.id.semicircle_iv);
		if (iv != null)
			iv.getBackground().setColorFilter(coloreSfondo,
					PorterDuff.Mode.SRC_ATOP);
		// Prendo il codice dell'app.
		codApp = domParserImpostazioni.getDirectChild("_COD_APP")
				.getTextContent();
		// Tablet tag, app code, colors and help-seen flag are saved in one commit, the per-app
		// ones under keys ending in appMULTI.
		prefs.putString("com.pellaTia.apptc20.F_META_TABLETappMULTI",
				valoreTagTablet);
		prefs.putString("com.pellaTia.apptc20.COD_APP", codApp);
		prefs.putInt("com.pellaTia.apptc20.SFONDOappMULTI", coloreSfondo);
		prefs.putInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
				coloreTesti);
		prefs.putBoolean("com.pellaTia.apptc20.VISTOHELPAPP", vistoHelp);
		prefs.commit();
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		String titolo = getResources().getString(R.string.app_name);
		toolbar.setBackgroundColor(coloreSfondo);
		toolbar.setTitleTextColor(coloreTesti);
		toolbar.setTitle(titolo);
		if (toolbar.getOverflowIcon() != null) {
			toolbar.getOverflowIcon().setColorFilter(coloreTesti,
					PorterDuff.Mode.SRC_ATOP);
		}
	}

	// Crea dialog Help
	private boolean mostraHelpApp(String idItemHelp) {
		// Always returns true, so a help that has been shown counts as seen.
		GestoreHelp.creaDialogHelp(idItemHelp, AppActivity.this, "START_APP",
				"1");
		return true;
	}

	/**
	 * Metodo che gestisce le immagini
	 * 
	 * @param domParserImpostazioni
	 */
	private void riempiImmagini(WauXMLDomParser domParserImpostazioni) {

		// Images are listed under the Resources element. Each item id is matched by substring, so
		// one id can feed more than one of the branches below.
		banner = (ImageView) findViewById(R.id.header);
		banner.setBackgroundColor(coloreSfondo);
		FrameLayout locandina = (FrameLayout) findViewById(R.id.fragment_container2);
		WauXMLDomParser risorse = new WauXMLDomParser(
				domParserImpostazioni
						.getDirectChildChildNodes("Resources"), null, null,
				null);

		for (int i = 0; i < risorse
				.getItemsLength(); i++) {
			String itemId = risorse.getItemIdByIndex(i);
			// LOCANDINA
			if (itemId.contains("LOCANDINA") && locandina != null) {
				String localItemChild = risorse
						.getChildWithName(risorse.getItem(itemId), "Src")
						.getTextContent();
				// Src text may carry HTML entities; Html.fromHtml turns a&amp;b.png into a&b.png
				// before it is used as a file name.
				localItemChild = Html.fromHtml(localItemChild).toString();
				// Stored as a path under filesDir/appMULTI, while the file lookup decodes the
				// image into fragment_container2_img.
				locandinaLocation = getFilesDir().getAbsolutePath()
						+ File.separator + "appMULTI"
						+ File.separator + localItemChild;

				new FileFinder(AppActivity.this) {
					@Override
					@SuppressLint("NewApi")
					protected void onPostExecute(File file) {
						super.onPostExecute(file);
						if (file != null) {

							Bitmap locandinaBitmap = BitmapFactory
									.decodeFile(file.getAbsolutePath());

							ImageView locandinaImg = (ImageView) findViewById(R.id.fragment_container2_img);

							locandinaImg.setImageBitmap(locandinaBitmap);
						}

					}
				}.execute(localItemChild);

			}

			// header
			if ((itemId
					.contains(getResources().getString(R.string.deviceName)) || itemId
					.contains(getResources()
							.getString(R.string.deviceName2)))
					&& !itemId.contains("SPONSOR")) {
				if (itemId.contains("HEADER")) {
					String localItemChild = risorse
							.getChildWithName(risorse.getItem(itemId), "Src")
							.getTextContent();
					localItemChild = Html.fromHtml(localItemChild).toString();
					bannerLocation = getFilesDir().getAbsolutePath()
							+ File.separator + "appMULTI"
							+ File.separator + localItemChild;

					new FileFinder(AppActivity.this) {
						@Override
						protected void onPostExecute(File file) {
							super.onPostExecute(file);
							if (file != null) {

								Bitmap headerBitmap = BitmapFactory
										.decodeFile(file.getAbsolutePath());
								banner.setImageBitmap(headerBitmap);
							}

						}
					}.execute(localItemChild);
				}
			}
			// sponsor
			if (itemId.contains(getResources().getString(R.string.deviceName)) && itemId.contains("SPONSOR")) {
				String localItemChild = risorse
						.getChildWithName(risorse.getItem(itemId), "Src")
						.getTextContent();
				localItemChild = Html.fromHtml(localItemChild).toString();
				new FileFinder(AppActivity.this) {
					@Override
					protected void onPostExecute(File file) {
						super.onPostExecute(file);
						if (file != null) {
							Bitmap bp = BitmapFactory.decodeFile(file
									.getAbsolutePath());
							sponsorList.add(bp);
						}
					}
				}.execute(localItemChild);
			}

			// Background images are used only in panel mode, for the bottom panel's image view.
			if (fMenuBottoni) {
				if (itemId.contains(getResources().getString(R.string.deviceName)) && itemId.contains("SFONDO")) {
					Log.i("SFONDO","sono nell'if");
					Log.i("SFONDO",itemId);
					Node child = risorse.getChildWithName(risorse.getItem(itemId), "Src");
					// A missing Src leaves an empty name, which is still looked up.
					String localItemChild = "";
					if (child != null)
						localItemChild = child.getTextContent();

					localItemChild = Html.fromHtml(localItemChild).toString();
					Log.i("SFONDO",localItemChild);
					new FileFinder(AppActivity.this) {
						@Override
						protected void onPostExecute(File file) {
							super.onPostExecute(file);
							if (file != null) {
								Log.i("SFONDO","metto il bitmap");
								Bitmap bp = BitmapFactory.decodeFile(file
										.getAbsolutePath());
								Log.i("SFONDO","set background");
								ImageView bottomImage = (ImageView)((Activity)context).findViewById(R.id.bottomPanelBackgroundImage);
								// The height follows the bitmap's aspect ratio at the view's
								// width: a 1000x500 bitmap in a 720 px wide view gets 720 x 0.5 =
								// 360 px.
								float ratio=(float)bp.getHeight()/(float)bp.getWidth();
								float altezza= bottomImage.getWidth()*ratio;
								bottomImage.getLayoutParams().height = Math.round(altezza);
								bottomImage.setImageBitmap(bp);
							}
						}
					}.execute(localItemChild);
				}
			}
		}
		// Assigned after the loop; the rotation only touches it once sponsorList holds images.
		sponsor = (ImageView) findViewById(R.id.sponsor);

	}

	/**
	 * Dopo aver scaricato sulla cartella i files necessari, leggo MULTIMenu e
	 * popolo la lista
	 */
	private void riempiLista() {
		// Runs once the ads step is over. Panel mode builds the bottom panel; list mode loads the
		// MULTIMenu file into a MenuListaFragment.
		Log.d("DEBUG", "INIZIO RIEMPI LISTA");
		SharedPreferences settings = getSharedPreferences(
				"com.pellaTia.apptc20", MODE_PRIVATE);

		if (settings.getBoolean(
				"com.pellaTia.apptc20.fMenuAppBottoni", false)) {
			creaPannelloDalBasso();
			getActionBar().hide();
		} else {
			final ListFragment menuMultiListFragment = new MenuListaFragment();
			creaGestoreClick(menuMultiListFragment);
			new FileFinder(this, true) {
				@Override
				@SuppressLint("UseSparseArrays")
				protected void onPostExecute(File file) {
					super.onPostExecute(file);
					try {
						WauXMLDomParser domParserFile = new WauXMLDomParser(
								new FileInputStream(file));
						HashMap<Integer, String> filledTextViews = new HashMap<Integer, String>();

						filledTextViews
								.put(R.id.menu_multi_list_item_title, "Titolo");

						MenuAdapter menuMultiAdapter = new MenuAdapter(
								AppActivity.this,
								R.layout.menu_multi_list_item, filledTextViews,
								domParserFile, false);
						menuMultiListFragment.setListAdapter(menuMultiAdapter);
						// With no container and no tag, this lands in the last branch of
						// onFragmentItemSelected: the list replaces fragment_container without a
						// back-stack entry, so back does not remove it.
						onFragmentItemSelected(menuMultiListFragment, null, null);

						// Notification extras from the launching intent are handled only after the
						// menu is in place, so the detail or news stacks on top of it.
						if (getIntent().getStringArrayExtra("ids") != null) {
							mostraNotifica();
						}
						if (getIntent().getStringExtra("idNews") != null)
							mostraNotificaNews();
						Log.d("CORRETTO", "menu_app.xml caricato correttamente");

					} catch (Exception e) {
						ContainerActivity.handleException(e);
					} finally {
						// The progress bar is hidden whether the menu loaded or failed.
						View v = findViewById(R.id.progressbar_app_multi);
						if (v != null)
							v.setVisibility(View.GONE);
					}
				}

			}.execute("MULTIMenu");
		}
	}

	/**
	 * Builds the button panel with position changes disabled and adds listeners that toggle the
	 * bottom bar, action bar and tabs as the panel moves. It then places BottomPanelApp in
	 * container_frag.
	 */
	private void creaPannelloDalBasso() {
		bottomPanel = new BottomPanelApp();
		iconaSezione = (ImageView) findViewById(R.id.icona_sezione);

		mLayout = (SlidingUpPanel) findViewById(R.id.sliding_layout);

		mLayout.canChangePosition(false);
		final View bar = findViewById(R.id.bottom_bar);
		mLayout.addPanelSlideListener(new SlidingUpPanel.PanelSlideListener() {
			private boolean avevaTabs = false;

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				// Se il bottompanel è quasi là elimino la barra.
				if (slideOffset > 1.0F - ((float)bar.getHeight()/mLayout.getHeight())) {
					findViewById(R.id.bottom_bar).setVisibility(View.GONE);
					getActionBar().hide();

				} else {
					findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
					// While no webView1 is present, the action bar comes back and the content
					// container is padded by its height so the content starts below it;
					// relative_tablet_container is used before fragment_container.
					if (findViewById(R.id.webView1) == null) {
						getActionBar().show();
						View fragmentContainer = findViewById(R.id.relative_tablet_container);
						if (fragmentContainer == null) {

							fragmentContainer = findViewById(R.id.fragment_container);

						}
						fragmentContainer.setPadding(0, getActionBar().getHeight(), 0, 0);
					}
				}
				
			}

			@Override
			public void onPanelStateChanged(View panel,
					SlidingUpPanel.PanelState previousState,
					SlidingUpPanel.PanelState newState) {
				// On expansion the buttons are rebuilt if the scroll container is empty. The front
				// fragment (the overlay in fragment_container0, else the main one) hides its tabs
				// if it has them.
				if (newState.equals(SlidingUpPanel.PanelState.EXPANDED)) {
					findViewById(R.id.bottom_bar).setVisibility(View.GONE);
					if (((ScrollView) panel.findViewById(R.id.button_container))
							.getChildCount() == 0)
						bottomPanel.ricaricaVista();
					Fragment fragmentByTag = getFragmentManager()
							.findFragmentById(R.id.fragment_container0);
					if (fragmentByTag == null)
						fragmentByTag = getFragmentManager().findFragmentById(
								R.id.fragment_container);
					if (fragmentByTag != null && fragmentByTag.isResumed())
						if (fragmentByTag instanceof TabbedFragmentInterface)
							((TabbedFragmentInterface) fragmentByTag)
									.hideTabs();
				}
				// On collapse or hide, a PhotoPager2 overlay hides its banner and the front
				// fragment shows its tabs again.
				if (newState.equals(SlidingUpPanel.PanelState.COLLAPSED)
						|| newState.equals(SlidingUpPanel.PanelState.HIDDEN)) {
					Fragment fragmentByTag = getFragmentManager()
							.findFragmentById(R.id.fragment_container0);
					if (fragmentByTag instanceof PhotoPager2) {
						((PhotoPager2) fragmentByTag).hideBanner();
					}
					if (fragmentByTag == null)
						fragmentByTag = getFragmentManager().findFragmentById(
								R.id.fragment_container);
					if (fragmentByTag != null && fragmentByTag.isResumed())
						if (fragmentByTag instanceof TabbedFragmentInterface)
							((TabbedFragmentInterface) fragmentByTag).showTabs();
				}

			}

		});

		getFragmentManager().beginTransaction()
				.replace(R.id.container_frag, bottomPanel).commit();
		// Opens the detail passed by a notification once the bottom panel is placed, and the news of
		// a news notification.
		if (getIntent().getStringArrayExtra("ids") != null) {
			mostraNotifica();
		}

		if (getIntent().getStringExtra("idNews") != null)
			this.mostraNotificaNews();

	}

	// riprende il click rimasto in attesa dell'utente
	public void activityResultDopoClick() {
		// Clears the waiting flag before replaying the click; gestore exists only in list mode,
		// because creaGestoreClick is called from riempiLista's list branch.
		gestore.setAspettaUtente(false);
		try {
			gestore.faiClick();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Null in list mode; callers here check for that.
	 */
	public SlidingUpPanel getSlidingUpPanel() {
		return mLayout;
	}

	/**
	 * Menu choices handled by the click manager are routed into fragment_container through
	 * onFragmentItemSelected, with the tag the manager supplies.
	 */
	private void creaGestoreClick(Fragment fragment) {
		MenuDinamicoSceltaSelezionata sceltaSelezionata = new MenuDinamicoSceltaSelezionata() {
			@Override
			public void onSceltoFrammento(Fragment sceltoFragment, String backStackTag) {
				AppActivity.this.onFragmentItemSelected(sceltoFragment,
						R.id.fragment_container, backStackTag);
			}
		};
		gestore = new GestoreClickListaMultiEvento(sceltaSelezionata, this, fragment);
	}

	@Override
	public void setDrawerVisibility(int visibility) {
	}

	/**
	 * Routes a chosen fragment to a container. Full-screen tags and the home, photo and player
	 * fragments skip the container logic and go to the overlay fragment_container0 when the layout
	 * has it, else to fragment_container.
	 */
	@Override
	@SuppressLint("ResourceAsColor")
	public void onFragmentItemSelected(Fragment menuMultiFragment,
			Integer containerId, String backStackTag) {
		if (!"schermo intero".equals(backStackTag)
				&& !menuMultiFragment.getClass().equals(HomeFragment.class)
				&& !menuMultiFragment.getClass().equals(PhotoPager2.class)
				&& !menuMultiFragment.getClass().equals(PlayerFragment.class)) {

			// Main container: the fragment replaces the list when the layout has no right pane, or
			// in panel mode with an empty back stack. Any right-pane detail is removed in the same
			// transaction.
			if (Integer.valueOf(R.id.fragment_container).equals(containerId)) {
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				if (findViewById(R.id.fragment_container2) == null
						|| (mLayout != null && getFragmentManager()
								.getBackStackEntryCount() == 0)) {
					// Passo normale -> carico fragment
					transaction.replace(R.id.fragment_container,
							menuMultiFragment);
					transaction.addToBackStack(menuMultiFragment.getClass()
							.getName());
					// rimuovo il fragment di dettaglio
					if (getFragmentManager().findFragmentById(
							R.id.fragment_container2) != null)
						transaction.remove(getFragmentManager()
								.findFragmentById(R.id.fragment_container2));

				} else {
					// Two-pane with history: the fragment goes to the right pane. A back-stack
					// entry is added only when that pane was empty, so replacing one detail with
					// another adds no back step.
					if (getFragmentManager().findFragmentById(
							R.id.fragment_container2) == null) {
						// Aggiungo semplicemente il nuovo fragment
						transaction.replace(R.id.fragment_container2,
								menuMultiFragment).addToBackStack(
								menuMultiFragment.getClass().getName());
					} else {
						transaction.replace(R.id.fragment_container2,
								menuMultiFragment);
					}

				}
				// Any overlay still in fragment_container0 is removed, unless it is already being
				// removed.
				if (getFragmentManager().findFragmentById(
						R.id.fragment_container0) != null
						&& !getFragmentManager().findFragmentById(
								R.id.fragment_container0).isRemoving())
					transaction.remove(getFragmentManager().findFragmentById(
							R.id.fragment_container0));
				transaction.commit();

			} else if (Integer.valueOf(R.id.fragment_container2).equals(
					containerId)) {
				// Right pane: map, plan and place-detail fragments are simply replaced, with a
				// back step. Any other old fragment is rebuilt and moved to the left pane while
				// the new one takes the right pane, all in one back step.
				final Fragment oldFragment = getFragmentManager()
						.findFragmentById(containerId);
				final Fragment newFragment = menuMultiFragment;
				// Prendo gli argomenti del vecchio fragment per metterli in
				// quello nuovo=>
				// trick per rendere la lista dei left fragment
				if (oldFragment.getClass().equals(
						LuoghiMappaFragment.class)
						|| oldFragment
								.getClass().equals(
										PlanFragment.class)
						|| oldFragment
								.getClass().equals(
										LuoghiSpecificaFragment.class)) {
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction.replace(R.id.fragment_container2,
							newFragment);
					transaction
							.addToBackStack(newFragment.getClass().getName());
					transaction.commit();
				} else {

					// The rebuild needs a public no-argument constructor. It carries over saved
					// state and arguments, and the DOM parser only when the direct superclass is
					// BasicFragment or SectionFragment. A failure goes to
					// ContainerActivity.handleException and nothing is committed.
					Fragment.SavedState savedStateOld = getFragmentManager()
							.saveFragmentInstanceState(oldFragment);
					try {
						Fragment instantiatedFragment = oldFragment
								.getClass().newInstance();
						instantiatedFragment.setInitialSavedState(savedStateOld);
						instantiatedFragment
								.setArguments(oldFragment.getArguments());
						if (oldFragment.getClass().getSuperclass() == BasicFragment.class)
							((BasicFragment) instantiatedFragment)
									.setDomParser(((BasicFragment) oldFragment).getDomParser());
						else if (oldFragment.getClass().getSuperclass() == SectionFragment.class)
							((SectionFragment) instantiatedFragment)
									.setDomParser(((SectionFragment) oldFragment).getDomParser());

						FragmentTransaction transaction = getFragmentManager()
								.beginTransaction();
						transaction.replace(R.id.fragment_container2,
								newFragment);
						transaction.replace(R.id.fragment_container,
								instantiatedFragment);
						transaction
								.addToBackStack(newFragment.getClass().getName());
						// Fine trick
						transaction.commit();
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}

			} else if (containerId == null
					&& ("dettaglio".equals(backStackTag)
							|| "schermo intero".equals(backStackTag))) {
				// dettaglio opens in the overlay container without a back-stack entry.
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.fragment_container0, menuMultiFragment)
						.commit();
			} else if (containerId == null && "lista".equals(backStackTag)) {
				// lista drops any overlay and replaces the main container, again without a back
				// step. Other untagged calls just replace the main container, and a containerId
				// other than the two panes matches no branch and commits nothing.
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				Fragment fragmentById = getFragmentManager().findFragmentById(
						R.id.fragment_container0);
				if (fragmentById != null)
					transaction.remove(fragmentById);
				transaction.replace(R.id.fragment_container, menuMultiFragment)
				.commit();
			} else if (containerId == null)
				getFragmentManager().beginTransaction()
						.replace(R.id.fragment_container, menuMultiFragment)
						.commit();
		} else {
			FragmentTransaction beginTransaction = getFragmentManager()
					.beginTransaction();
			if (findViewById(R.id.fragment_container0) != null)
				beginTransaction.replace(R.id.fragment_container0,
						menuMultiFragment);
			else
				beginTransaction.replace(R.id.fragment_container,
						menuMultiFragment);
			// In panel mode overlays get no back-stack entry, so they do not change the count that
			// onBackPressed checks.
			if (mLayout == null) {
				beginTransaction.addToBackStack(menuMultiFragment.getClass()
						.getName());
			}
			beginTransaction.commit();
		}

	}

	/**
	 * Hides or shows the sponsor and the banner together; getSponsorVisibility reports only the
	 * banner's state.
	 */
	@Override
	public void setSponsorVisibility(int visibility) {
		sponsor.setVisibility(visibility);
		banner.setVisibility(visibility);

	}

	@Override
	public int getSponsorVisibility() {
		return banner.getVisibility();
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		// Only a DATI_APP change reloads the settings file and its images.
		if (Sezione.TipoSezione.DATI_APP == sezione) {
			// The new settings bring their sponsors again: the rotation starts over with them alone.
			sponsorList.clear();
			start = 0;
			scaricaImpostazioni();
		}
	}

	/**
	 * This is automatically executed when an alert dialog contains data inside
	 * register.
	 */
	@Override
	public void onDatiPressed(Boolean tipoRichiesta) {
		// Uses codApp, which is null until applicaImpostazioni has run; the soft keyboard is
		// forced open along with the dialog.
		AlertDialog alert = new AlertDialogBuilder(this, true, codApp,
				tipoRichiesta, null).create();
		alert.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alert.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// parseActivityResult returns null for request codes that are not the scanner's, which
		// sends every other result to the else branch.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, data);
		// If scannner results contain a result.
		if (scanResult != null) {

			String recievedBarcode = scanResult.getContents();

			if (recievedBarcode != null)
			{
				// urlTask is a static pending task. Its [BARCODE] placeholder is replaced with the
				// encoded scan, so code=[BARCODE] with a scan of A B becomes code=A%20B, and then
				// the task runs.
				if (ClickAppMultiExecutor.urlTask != null)
				{
					String prevUrl = ClickAppMultiExecutor.urlTask.getUrl();
					String nuovoUrl = prevUrl.replace("[BARCODE]",
							Uri.encode(recievedBarcode));
					// When the task asks for the barcode to be remembered, the filled URL is
					// stored under a key built from the original URL.
					if ("1".equals(ClickAppMultiExecutor.urlTask
							.getfRememberBarcode()))
					{
						SharedPreferences settings = getSharedPreferences(
								"com.pellaTia.apptc20", MODE_PRIVATE);
						settings.edit()
								.putString(
										"com.pellaTia.apptc20.BARCODE.0."
												+ prevUrl, nuovoUrl).commit();
					}
					ClickAppMultiExecutor.urlTask.setUrl(nuovoUrl);
					ClickAppMultiExecutor.urlTask.execute();
				}
			}
			else
			{
				if (resultCode == RESULT_CANCELED) {
					// handle cancel
					Log.d("BARCODE", "RESULT_CANCELED");
				}
			}

		} else {
			// PreLoginActivity results open the news when they carry idNews. Any other request,
			// including the ads screen started with code 0, builds the menu on RESULT_OK and
			// closes this screen on RESULT_CANCELED.
			if (requestCode == PreLoginActivity.THIS_APP_REQUEST_CODE) {

				if (data != null && data.getStringExtra("idNews") != null)
					mostraNotificaNews();
			} else {
				if (resultCode == Activity.RESULT_OK)
					riempiLista();
				else if (resultCode == Activity.RESULT_CANCELED)
					finish();
			}
		}

	}

	/**
	 * Fetches the advertising file. If items remain, AdsActivity is shown first and the menu is
	 * built when it returns; otherwise the menu is built at once. With no file at all, an error
	 * dialog closes the screen on OK.
	 */
	private void downloadAds() {
		new OnlineFinder(this) {
			@Override
			protected void onPostExecute(File advertisingFile) {
				super.onPostExecute(advertisingFile);

				if (advertisingFile != null) {
					try {
						WauXMLDomParser domParserAds = new WauXMLDomParser(
								new FileInputStream(advertisingFile));
						// filterTwoDates narrows the items using the _D_INIZIO and _D_FINE tags
						// with _ID_ITEM -1; an empty result skips the ads screen.
						domParserAds.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", "-1");
						if (domParserAds.getItemsLength() > 0) {

							Intent intent = new Intent(AppActivity.this,
									AdsActivity.class);
							intent.putExtra("item", "-1");
							intent.putExtra("tipo", "ADVERTISING_APP");
							startActivityForResult(intent, 0);

						} else
							riempiLista();
					} catch (Exception e) {
						// A file that fails to parse is deleted so the next start downloads it
						// again; the menu is built as without ads.
						advertisingFile.delete();
						ContainerActivity.handleException(e);
						riempiLista();
					}
				} else {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					};
					AlertDialog.Builder alert = new AlertDialog.Builder(AppActivity.this);
					alert.setNeutralButton(getString(R.string.dialog_ok), listener)
							.setMessage(getString(R.string.errore_download)).create()
							.show();

				}

			}
		}.execute("ADVERTISING_APP");
	}

	/**
	 * The dialog pointing to the device's protected-apps screen appears on each creation until the
	 * user picks the no-more button; cancel leaves the flag unset. On devices without that screen,
	 * the skip flag is saved at once so the check is not repeated.
	 */
	private void ifHuaweiAlert() {
		final String SKIP_MESSAGE_NAME = "skipProtectedAppsMessage";

		final SharedPreferences settings = getSharedPreferences("ProtectedApps",
				MODE_PRIVATE);

		if (!settings.getBoolean(SKIP_MESSAGE_NAME, false)) {
			final SharedPreferences.Editor editor = settings.edit();

			Intent intent = new Intent();
			intent.setClassName("com.huawei.systemmanager",
					"com.huawei.systemmanager.optimize.process.ProtectActivity");
			if (isCallable(intent)) {
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Huawei Protected Apps")
						.setMessage(R.string.huawei_message)
						.setPositiveButton(R.string.huawei_protected,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										huaweiProtectedApps();
									}
								})
						.setNegativeButton(R.string.huawei_nomore,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										editor.putBoolean(SKIP_MESSAGE_NAME,
												true);
										editor.apply();
									}
								})
						.setNeutralButton(android.R.string.cancel, null).show();
			} else {
				editor.putBoolean(SKIP_MESSAGE_NAME, true);
				editor.apply();
			}
		}
	}

	/**
	 * True when at least one activity can handle the intent under MATCH_DEFAULT_ONLY.
	 */
	private boolean isCallable(Intent intent) {
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
				intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Opens the protected-apps screen by its explicit component; this is only reached after
	 * isCallable has found it.
	 */
	private void huaweiProtectedApps() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(
				"com.huawei.systemmanager",
				"com.huawei.systemmanager.optimize.process.ProtectActivity"));
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Panel mode: at the base of the stack (empty, or one entry on two-pane layouts), back
		// first brings the panel up, and the default back runs only when the panel is already
		// expanded. A panel caught mid-drag is set to EXPANDED internally.
		if (mLayout != null) {
			FragmentManager fragMan = getFragmentManager();
			if (fragMan != null && (fragMan.getBackStackEntryCount() == 0
					|| findViewById(R.id.fragment_container2) != null
							&& fragMan.getBackStackEntryCount() == 1)) {
				mLayout.canChangePosition(true);
				if (mLayout.getPanelState() == SlidingUpPanel.PanelState.DRAGGING)
					mLayout.setPanelStateInternal(SlidingUpPanel.PanelState.EXPANDED);
				else if (mLayout.getPanelState() == SlidingUpPanel.PanelState.EXPANDED)
					super.onBackPressed();
				else
					mLayout.setPanelState(SlidingUpPanel.PanelState.EXPANDED);
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * Clears the barcode cache in the app preferences and confirms with a toast.
	 */
	public void clearBarcode(View view) {
		GenericUtils
				.clearBarcodeCache(getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE));
		AlertDialogUtils.createToastAndShow(this, getResources().getString(R.string.barcode_cleaned));
	}

	/**
	 * Null in list mode; set by creaPannelloDalBasso.
	 */
	public BottomPanelApp getBottomPanel() {
		return bottomPanel;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case PermissionUtils.REQUEST_CAMERA: {
				// Request 1 is the camera permission. An interrupted request returns no results,
				// which counts as denied.
				GenericUtils.openCameraFromRequestPermission(this, getFragmentManager(), grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED);
				break;
			}
			// Request 123 shares through PhotoPager2 when the permission is granted and shows a
			// denial toast otherwise.
			case 123: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					PhotoPager2.share(this);
				}else{
					Toast.makeText(this,"Permission Denied", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// Any other request code goes to the superclass.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
