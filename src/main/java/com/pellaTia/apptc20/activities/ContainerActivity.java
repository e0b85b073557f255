/*
 * Hosts one event's screens and routes every fragment change among the panes fragment_container0,
 * fragment_container and fragment_container2, some of which a layout may lack. The navigation menu
 * is either a left drawer or a sliding bottom panel, chosen by a per-event preference, and both
 * call back into the same fragment-swapping logic. On start, downloadAds fetches the event's ads
 * and then downloadFeatureEvento, whose parsed data colours the UI and loads the header,
 * background and sponsor images. Push notifications, whether at launch (apriNotifica) or while
 * resumed (mBroadcastReceiver), open survey, message, news or info screens directly.
 * onActivityResult ties in the barcode scanner, the televoter session screen and the ads screen.
 */
package com.pellaTia.apptc20.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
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
import com.pellaTia.apptc20.bottomPanel.BottomPanelEvento;
import com.pellaTia.apptc20.bottomPanel.BottomPanelEventoClickListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoGestoreClick;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSinistra;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.fragments.EspositoriIntermedioFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.LuoghiIntermedioFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.SurveyDomandeContainerFragment;
import com.pellaTia.apptc20.fragments.TabbedFragmentInterface;
import com.pellaTia.apptc20.fragments.TelevoterDomandeFragment;
import com.pellaTia.apptc20.fragments.TelevoterRisposteFragment;
import com.pellaTia.apptc20.fragments.TelevoterSessioneFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.notifiche_push.PrimaryBroadcastReceiver;
import com.pellaTia.apptc20.programmaNuovo.AgendaFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaTagFragment;
import com.pellaTia.apptc20.programmaNuovo.LoadingFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.programmaNuovo.SinotticoNuovoFragment;
import com.pellaTia.apptc20.sinottico.SinotticoFragment;
import com.pellaTia.apptc20.social.ContattiFragment;
import com.pellaTia.apptc20.social.MessaggiFragment;
import com.pellaTia.apptc20.utils.OpenUrlTask;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel.PanelState;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.AlertDialogUtils;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.LayoutUtils;
import com.pellaTia.utils.PermissionUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Besides being an activity, the class is the row-selection target for fragments
 * (onFragmentItemSelected), the home screen's listener, a listener for changed data sections, and
 * the banner host that fragments use to toggle sponsor and drawer visibility.
 */
@SuppressLint("UseValueOf")
public class ContainerActivity extends TecnoConferenceActivity implements OnRowSelectedListener, HomeFragment.OnDatiPressedListener, SezioneCambiataListener, BannerActivity {

	/**
	 * Created only in bottom-menu mode, so code outside that mode must check it for null, as
	 * onResume and onSezioneCambiata do.
	 */
	private BottomPanelEvento bottomPanel;
	/**
	 * Registered in onResume and unregistered in onPause, so pushes reach it only while the
	 * activity is in the foreground.
	 */
	final PrimaryBroadcastReceiver mBroadcastReceiver = new PrimaryBroadcastReceiver() {
		@Override
		public void lanciaFragment(Bundle bundle) {
			// idInfo, idSurvey and mailMittente exclude each other in this order; a bundle with
			// idInfo must also carry the "ids" array, or mostraInfo fails on it.
			if (bundle.containsKey("idInfo")) {
				String ids[] = bundle.getStringArray("ids");
				mostraInfo(ids, getApplicationContext());
			} else if (bundle.containsKey("idSurvey")) {
				avviaDirettamenteSurvey(bundle);
			} else if (bundle.containsKey("mailMittente")) {
				avviaDirettamenteMessaggi(bundle);
			}

			// Checked apart from the chain above, so a bundle with idNews and one of the other
			// keys opens both screens, the news one last.
			if (bundle.containsKey("idNews")) {
				avviaDirettamenteNews(bundle);
			}

		}

		// Another event's push is not shown here: the broadcast goes on.
		@Override
		protected boolean mostra(Bundle bundle) {
			return isNotificaDiEvento(bundle);
		}

		@Override
		public boolean controllaNonEssereInChat() {
			// True unless fragment_container or fragment_container2 shows MessaggiFragment; an
			// empty pane counts as not in chat.
			return !(getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MessaggiFragment) && !(getFragmentManager().findFragmentById(R.id.fragment_container2) instanceof MessaggiFragment);
		}

	};
	/**
	 * The handler and runnable rotate sponsor images every 10 seconds; onResume schedules the
	 * runnable and onPause removes it, and both are created in initUI.
	 */
	private Handler timerSponsorHandler;
	private Runnable timerSponsorRunnable;
	private SharedPreferences prefs;
	private ActionBarDrawerToggle mDrawerToggle;
	private String idEvento;

	/**
	 * Downloads the survey list and, in onPostExecute on the main thread, looks for the item whose
	 * _ID_SURVEY text equals the bundle's idSurvey. If none matches, no transaction is committed
	 * and nothing visible happens. A null result file is ignored.
	 */
	private void avviaDirettamenteSurvey(final Bundle bundle) {
		new OnlineFinder(this) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (result != null) {
					try {
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						SurveyDomandeContainerFragment fragmentSurvey = new SurveyDomandeContainerFragment();
						InputStream input = new FileInputStream(result);
						WauXMLDomParser parser = new WauXMLDomParser(input);
						// Stops at the first match; the survey fragment keeps the caller's bundle
						// as its arguments, so idSurvey stays readable inside it.
						for (int i = 0; i < parser.getItemsLength(); i++) {
							Node item = parser.getItems().item(i);
							Node idNode = parser.getChildWithName(item, "_ID_SURVEY");
							if (idNode.getTextContent().equals(bundle.get("idSurvey"))) {
								// Domande
								Node domandeNode = parser.getChildWithName(item, "Domande");
								// The survey fragment gets a parser over the matching item's
								// Domande children only, built with "_N_ORDINE" as the second
								// argument.
								fragmentSurvey.setDomParser(new WauXMLDomParser(domandeNode.getChildNodes(), new String[]{"_N_ORDINE"}, null, null));
								fragmentSurvey.setArguments(bundle);
								break;
							}
						}
						// getDomParser stays null unless the loop matched, so this check is what
						// turns an unknown survey id into a no-op.
						if (fragmentSurvey.getDomParser() != null) {
							ft.replace(R.id.fragment_container, fragmentSurvey);
							if (getFragmentManager().findFragmentById(R.id.fragment_container2) != null) {
								ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container2));
							}
							if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null && !getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
								ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
							}
							// findFragmentById still reports the panes as they were before this
							// uncommitted transaction, so a back-stack entry is added only when
							// something was already showing and Back has a screen to return to.
							if (getFragmentManager().findFragmentById(R.id.fragment_container) != null || getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
								ft.addToBackStack(fragmentSurvey.getClass().getName());
							}
							ft.commit();
						}
					} catch (FileNotFoundException e) {
						handleException(e);
					} catch (ParserConfigurationException e) {
						handleException(e);
					} catch (SAXException e) {
						handleException(e);
					} catch (IOException e) {
						handleException(e);
					}
				}
			}
		}.execute("SURVEY");
	}

	/**
	 * Opens the contacts screen with the push bundle (holding mailMittente) as its arguments. It
	 * uses the same pane clearing as the survey path, except that container0 is removed even if it
	 * is already being removed.
	 */
	private void avviaDirettamenteMessaggi(Bundle bundle) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ContattiFragment contatti = new ContattiFragment();
		contatti.setArguments(bundle);
		ft.replace(R.id.fragment_container, contatti);
		if (getFragmentManager().findFragmentById(R.id.fragment_container2) != null) {
			ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container2));
		}
		if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
			ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
		}
		if (getFragmentManager().findFragmentById(R.id.fragment_container) != null || getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
			ft.addToBackStack(contatti.getClass().getName());
		}
		ft.commit();
	}

	/**
	 * With an idEvento in the bundle, the news screen opens here and the bottom panel is then
	 * collapsed. Without one, the news id goes back to the caller in the result intent and this
	 * activity finishes.
	 */
	private void avviaDirettamenteNews(Bundle bundle) {

		if (bundle.getString("idEvento") != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			final NewsFragment newsFragment = new NewsFragment();
			newsFragment.setArguments(bundle);
			ft.replace(R.id.fragment_container, newsFragment);
			if (getFragmentManager().findFragmentById(R.id.fragment_container2) != null) {
				ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container2));
			}
			if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null && !getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
				ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
			}
			if (getFragmentManager().findFragmentById(R.id.fragment_container) != null || getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
				ft.addToBackStack(newsFragment.getClass().getName());
			}
			ft.commit();

			// A transaction commits asynchronously, so the runnable polls every 100 ms until the
			// fragment is resumed and only then moves the panel. It posts itself again for as long
			// as the fragment has not resumed.
			final Handler handler  = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if(newsFragment.isResumed()){
						if (getSlidingUpPanel() != null) {
							SlidingUpPanel mSlidingUpPanel = getSlidingUpPanel();
							mSlidingUpPanel.canChangePosition(true);

							//siamo in dragging, devo necessariamente arrivare allo stato degli hidden
							if (mSlidingUpPanel.getPanelState() == SlidingUpPanel.PanelState.DRAGGING) {
								mSlidingUpPanel.setPanelStateInternal(SlidingUpPanel.PanelState.HIDDEN);
							}
							mSlidingUpPanel.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
							Log.i("PANEL", "collapsed");
						}
					}else{
						handler.postDelayed(this, 100); //if the fragment isn't resumed yet, retry after 100ms
					}


				}
			}, 0);

		} else {
			// The caller receives result code 5 and the idNews extra added to this activity's own
			// launch intent.
			getIntent().putExtra("idNews", bundle.getString("idNews"));
			ContainerActivity.this.setResult(5, getIntent());
			ContainerActivity.this.finish();
		}
	}

	public SlidingUpPanel getSlidingUpPanel(){
		return mLayout;
	}

	public String getIdEvento() {
		return idEvento;
	}

	/**
	 * Screen size is measured before super.onCreate and the layout is built in initUI. The
	 * protected-apps prompt runs only when the activity was not opened from the multi-event flow
	 * ("eventoInMulti").
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Log.w("CICLO", "onCreate layout");

		boolean forzaLayout = false;

		// DisplayMetrics report pixels; dividing by density gives dp, e.g. 2560 x 1600 px at
		// density 2.0 gives a height of 1280 dp and a width of 800 dp.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float scaleFactor = metrics.density;
		float heightDp = metrics.heightPixels / scaleFactor;
		float widthDp = metrics.widthPixels / scaleFactor;

		super.onCreate(savedInstanceState);

		// Only a display of exactly 1280 x 800 dp in this orientation is forced to landscape.
		// forzaLayout then makes initUI skip the banner, the menu and the ad download for this
		// pass.
		if (heightDp == 1280 && widthDp == 800) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			forzaLayout = true;
			Log.w("CICLO", "forzatura layout");
		}

		this.initUI(forzaLayout);
		if (!getIntent().getBooleanExtra("eventoInMulti", false)) {
			ifHuaweiAlert();
		}
	}

	/**
	 * Background and main colours for the event. They stay 0 until impostaDatiEvento parses them,
	 * so the first initUI pass gives the toolbar the int default until the HOME data arrives.
	 */
	private int verdino, verdone;

	private MenuDinamicoSinistra menuDinamicoSinistra;
	private NavigationView mDrawerList;


	private SlidingUpPanel mLayout;

	private ImageView iconaSezione;

	/**
	 * Builds the whole UI. It also runs on every configuration change, so it sets the content view
	 * again and recreates the menu fragment each time; the sponsor runnable is made on the first
	 * pass only. It must run before the first onResume, which reads prefs and timerSponsorHandler.
	 */
	private void initUI(boolean forzaLayout) {
		boolean eventoInMulti = getIntent().getBooleanExtra("eventoInMulti", false);

		prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		CentraleNotificheDatiCambiati centrale = CentraleNotificheDatiCambiati.getInstance(this);
		centrale.setEmail(prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN"));
		// Per-event preference, keyed by idEvento, that picks the bottom-panel layout over the
		// drawer layout; everything below branches on it.
		final boolean fMenuBottoni = prefs.getBoolean("com.pellaTia.apptc20.fMenuBottoni" + idEvento, false);
		Log.w("CONTAINER", "metto layout, da girare" + forzaLayout);

		if (fMenuBottoni) {
			setContentView(R.layout.activity_container_bottomnav);
		} else {
			setContentView(R.layout.activity_container);
		}

		findViewById(R.id.clear_barcode).setVisibility(prefs.getBoolean("com.pellaTia.apptc20.clearCacheBtn." + idEvento, false) ? View.VISIBLE : View.GONE);
		//SEMPRE
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setActionBar(toolbar);
		toolbar.setBackgroundColor(verdino);
		toolbar.setTitleTextColor(verdone);

		// True when the launch intent carries any of the push keys handled by apriNotifica; the
		// drawer menu is told so, and in bottom mode the notification is opened at once.
		Boolean creatoSuNotifica = getIntent().hasExtra("idInfo") || getIntent().hasExtra("idSurvey") || getIntent().hasExtra("mailMittente") || getIntent().hasExtra("idNews");


		// With a forced layout, banner and sponsor remain null, so the sponsor runnable and the
		// banner accessors must not run in that pass.
		if (!forzaLayout) {
			banner = (ImageView) findViewById(R.id.header);
			sponsor = (ImageView) findViewById(R.id.sponsor);

			// Shared callback for both menu kinds: it swaps the chosen fragment into the panes and
			// then closes the menu once the fragment is resumed.
			MenuDinamicoSceltaSelezionata mds = new MenuDinamicoSceltaSelezionata() {
				@Override
				public void onSceltoFrammento(final Fragment fragment, final String tag) {
					cliccato = true;
					// While the activity was opened for an info notification carrying "ids", menu
					// choices do not swap fragments until mostraInfo has set apertaNotifica. The
					// menu-closing poll below still runs.
					if (getIntent().getStringArrayExtra("ids") == null || apertaNotifica) {

						FragmentTransaction ft = getFragmentManager().beginTransaction();
						// Home, web page, televoter session and programme menu are top-level
						// screens. With a container0 pane (two-pane layout) they go there and
						// clear fragment_container; otherwise they take fragment_container and the
						// other panes are cleared. Every other fragment takes fragment_container.
						// Each path pops all back-stack entries, so a menu choice starts a fresh
						// history.
						if (fragment.getClass().equals(HomeFragment.class) || fragment.getClass().equals(WebPageFragment.class) || fragment.getClass().equals(TelevoterSessioneFragment.class) || fragment.getClass().equals(MenuProgrammaFragment.class)) {
							if (findViewById(R.id.fragment_container0) != null) {
								ft.replace(R.id.fragment_container0, fragment);
								if (getFragmentManager().findFragmentById(R.id.fragment_container) != null) {
									ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container));
									for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
										getFragmentManager().popBackStack();
									}
								}
							} else {
								ft.replace(R.id.fragment_container, fragment);
								if (getFragmentManager().findFragmentById(R.id.fragment_container2) != null) {
									ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container2));
								}
								if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null && !getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
									ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
								}
								if (getFragmentManager().findFragmentById(R.id.fragment_container) != null || getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
									for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
										getFragmentManager().popBackStack();
									}
								}
							}
						} else {
							ft.replace(R.id.fragment_container, fragment);
							if (getFragmentManager().findFragmentById(R.id.fragment_container2) != null) {
								ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container2));
							}
							if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null && !getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
								ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
							}
							if (getFragmentManager().findFragmentById(R.id.fragment_container) != null || getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
								for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
									getFragmentManager().popBackStack();
								}
							}
						}
						ft.commit();
					}

					// Polls every 100 ms until the chosen fragment is resumed. A web page keeps
					// the menu open when it has no URL yet, shows a PDF, still waits for a
					// [BARCODE] value, or when canCloseMenu was cleared by the barcode flow.
					final Handler handler  = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {

							if(fragment.isResumed()){
								if(!"WebPageFragment".equals(fragment.getClass().getSimpleName())) {
									ContainerActivity.this.chiudiMenu(fMenuBottoni);
								} else {

									WebView mWebView = (WebView) findViewById(R.id.webView1);
									// ad or a pdf doc
									if (mWebView != null && (mWebView.getUrl() == null || mWebView.getUrl().endsWith(".pdf") || mWebView.getUrl().contains("[BARCODE]") || !canCloseMenu)) {
										// Resetting the flag here means a cleared canCloseMenu
										// holds the menu open for a single web-page selection
										// only.
										canCloseMenu = true;
									} else {
										ContainerActivity.this.chiudiMenu(fMenuBottoni);
									}
								}
							}else{
								handler.postDelayed(this, 100); //if the fragment isn't resumed yet, retry after 100ms
							}

						}
					}, 0);

				}
			};


			// The drawer menu needs the activity, the notification flag and the multi-event flag
			// before it is attached; the bottom panel gets only the callback.
			if (!fMenuBottoni) {
				menuDinamicoSinistra = new MenuDinamicoSinistra();
				menuDinamicoSinistra.setInfo(ContainerActivity.this, creatoSuNotifica, eventoInMulti);
				mDrawerList = (NavigationView) findViewById(R.id.left_drawer);
				menuDinamicoSinistra.setOnSceltaSelezionata(mds);
			} else {
				bottomPanel = new BottomPanelEvento();
				bottomPanel.setOnSceltaSelezionata(mds);

				iconaSezione = (ImageView) findViewById(R.id.icona_sezione);
				mLayout = (SlidingUpPanel) findViewById(R.id.sliding_layout);
				// The panel starts locked in place, and the action bar is hidden because the
				// bottom bar takes its role in this mode.
				mLayout.canChangePosition(false);
				getActionBar().hide();
				final View bar = findViewById(R.id.bottom_bar);

				mLayout.addPanelSlideListener(new SlidingUpPanel.PanelSlideListener() {
					@Override
					public void onPanelSlide(View panel, float slideOffset) {
						// The bar hides once the remaining offset is smaller than the bar's share
						// of the layout, e.g. a 56 px bar in a 1120 px layout hides above 1 - 0.05
						// = 0.95.
						if (slideOffset > 1.0f - (float) bar.getHeight() / mLayout.getHeight()) { //la slideBar sta per sparire
							findViewById(R.id.bottom_bar).setVisibility(View.GONE); // spegnila
							getActionBar().hide();
						} else {
							findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE); // se webView la Action Bar è nascosta

							if (findViewById(R.id.webView1) == null) {
								getActionBar().show();
								// Pads the content down by the action bar's height so the bar
								// shown above does not cover it; the tablet wrapper is preferred
								// when that layout provides one.
								View bottomPlaceholder = findViewById(R.id.relative_tablet_container);
								if (bottomPlaceholder == null) {
									bottomPlaceholder = findViewById(R.id.fragment_container);
								}
								bottomPlaceholder.setPadding(0, getActionBar().getHeight(), 0, 0);
							}

						}
					}

					private boolean avevaTabs = false;
					private String titoloOld = null;

					@Override
					public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {

						// The button list is built lazily on the first expansion. The visible
						// fragment is looked up in container0, then fragment_container, then
						// fragment_container2; its tabs and options menu are hidden so the panel's
						// controls are the only ones shown.
						if (newState.equals(PanelState.EXPANDED)) { //si sta aprendo

							findViewById(R.id.bottom_bar).setVisibility(View.GONE);

							ScrollView buttonContainer = (ScrollView) panel.findViewById(R.id.button_container);
							if (buttonContainer.getChildCount() == 0) { //lo devo creare, è la prima volta che viene aperto
								bottomPanel.ricaricaVista();
							}

							Fragment futureVisibleFrag = getFragmentManager().findFragmentById(R.id.fragment_container0);
							if (futureVisibleFrag == null) {
								futureVisibleFrag = getFragmentManager().findFragmentById(R.id.fragment_container);
								if (futureVisibleFrag == null) {
									futureVisibleFrag = getFragmentManager().findFragmentById(R.id.fragment_container2);
								}
							}

							if (futureVisibleFrag != null && futureVisibleFrag.isResumed() && futureVisibleFrag instanceof TabbedFragmentInterface) {
								((TabbedFragmentInterface) futureVisibleFrag).hideTabs();
							}

							if (futureVisibleFrag != null) {
								futureVisibleFrag.setHasOptionsMenu(false);
							}

							View customActionView = getActionBar().getCustomView();
							if (customActionView != null) {
								customActionView.setVisibility(View.INVISIBLE);
							}
							// Kept in the listener instance, which the panel holds for as long as
							// the layout exists.
							titoloOld = getActionBar().getTitle().toString();

						}

						// On closing, the steps of the expanded branch are undone. Tabs come back
						// only for a resumed fragment that implements TabbedFragmentInterface.
						if (newState.equals(PanelState.COLLAPSED) || newState.equals(PanelState.HIDDEN)) {

							Fragment futureVisibleFrag = getFragmentManager().findFragmentById(R.id.fragment_container0);
							// A PhotoPager2 in container0 hides its own banner whenever the panel
							// closes.
							if (futureVisibleFrag instanceof PhotoPager2) {
								((PhotoPager2) futureVisibleFrag).hideBanner();
							}
							if (futureVisibleFrag == null) {
								futureVisibleFrag = getFragmentManager().findFragmentById(R.id.fragment_container);
							}
							if (futureVisibleFrag != null && futureVisibleFrag.isResumed() && futureVisibleFrag instanceof TabbedFragmentInterface) {
								((TabbedFragmentInterface) futureVisibleFrag).showTabs();
							}

							if (futureVisibleFrag == null) {
								futureVisibleFrag = getFragmentManager().findFragmentById(R.id.fragment_container);
								if (futureVisibleFrag == null) {
									futureVisibleFrag = getFragmentManager().findFragmentById(R.id.fragment_container2);
								}
							}

							if (futureVisibleFrag != null) {
								futureVisibleFrag.setHasOptionsMenu(true);
							}

							View customActionView = getActionBar().getCustomView();
							if (customActionView != null) {
								customActionView.setVisibility(View.VISIBLE);
							}

						}

					}
				});

				// Only bottom mode opens the notification here; in drawer mode the
				// creatoSuNotifica flag passed to MenuDinamicoSinistra is all the menu receives.
				if (creatoSuNotifica) {
					apriNotifica(this);
				}
			}


			// Starts the chain: ads, then downloadFeatureEvento, which loads the event colours and
			// images.
			downloadAds(idEvento);
		}


		// The drawer setup runs even with a forced layout, but the menu fragment is attached only
		// when initUI created it, i.e. without forzaLayout.
		if (!fMenuBottoni) {
			configuraMenuSinistra();

			if (!forzaLayout) {
				getFragmentManager().beginTransaction().replace(R.id.left_drawer, menuDinamicoSinistra).commit();
			}
		} else {
			if (!forzaLayout) {
				getFragmentManager().beginTransaction().replace(R.id.container_frag, bottomPanel).commit();
			}
		}

		// The runnable reads the current fields, so the first one serves every later pass; a second
		// one would rotate beside it, out of onPause's reach.
		if (timerSponsorRunnable != null) {
			return;
		}
		// Each run shows sponsorList[start], matches the sponsor view's height to the banner, and
		// advances start modulo the list size, e.g. with 3 images: 0, 1, 2, 0.
		timerSponsorHandler = new Handler();
		timerSponsorRunnable = new Runnable() {
			@Override
			public void run() {
				final int size = sponsorList.size();
				if (size != 0) {
					Bitmap bitmap = sponsorList.get(start);
					sponsor.setImageBitmap(bitmap);

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sponsor.getLayoutParams();
					params.height = banner.getHeight();
					sponsor.setLayoutParams(params);
					start = (start + 1) % (size);
				}
				// Reposts itself even while the list is empty, so images added later by the
				// asynchronous downloads start rotating without a new schedule.
				timerSponsorHandler.postDelayed(this, 10000);
			}
		};


	}

	protected void showActionBar() {
		LayoutUtils.showActionBar(getActionBar(), findViewById(R.id.my_toolbar));

	}

	protected void hideActionBar() {
		LayoutUtils.hideActionBar(getActionBar(), findViewById(R.id.my_toolbar));
	}

	boolean cliccato = false;

	/**
	 * Opens the screen named by the launch intent's push extras. Info and survey notifications
	 * also need the "ids" array; message and news ones do not. Only the info path sets
	 * apertaNotifica, which unlocks menu choices in the callback built in initUI.
	 */
	public void apriNotifica(Activity activity) {
		String[] ids = getIntent().getStringArrayExtra("ids");

		if (ids != null && getIntent().hasExtra("idInfo")) {
			Log.w("NOTIFICA", "è una notifica info");
			mostraInfo(ids, activity);
			apertaNotifica = true;
		} else if (ids != null && getIntent().hasExtra("idSurvey")) {
			Bundle bundle = new Bundle();
			bundle.putString("idSurvey", getIntent().getStringExtra("idSurvey"));
			avviaDirettamenteSurvey(bundle);
		} else if (getIntent().hasExtra("mailMittente")) {
			Bundle bundle = new Bundle();
			bundle.putString("mailMittente", getIntent().getStringExtra("mailMittente"));
			avviaDirettamenteMessaggi(bundle);
		} else if (getIntent().hasExtra("idNews")) {
			Bundle bundle = new Bundle();
			bundle.putString("idNews", getIntent().getStringExtra("idNews"));
			bundle.putString("idEvento", getIntent().getStringExtra("idEvento"));

			avviaDirettamenteNews(bundle);
		}
	}

	/**
	 * Stays false until an info notification has been opened; it gates menu swaps while "ids" is
	 * in the intent.
	 */
	private boolean apertaNotifica = false;
	private ArrayList<Bitmap> sponsorList = new ArrayList<>();
	private int start = 0;
	private ImageView banner;
	private ImageView sponsor;

	/**
	 * Reports the banner's visibility, which setSponsorVisibility keeps equal to the sponsor's.
	 */
	@Override
	public int getSponsorVisibility() {
		return banner.getVisibility();
	}

	@Override
	public void setSponsorVisibility(int visibility) {
		sponsor.setVisibility(visibility);
		banner.setVisibility(visibility);
	}

	@Override
	public void setDrawerVisibility(int visibility) {
		View leftDrawer = findViewById(R.id.left_drawer);
		if (leftDrawer != null) {
			leftDrawer.setVisibility(visibility);
		}
	}

	/**
	 * Returns false only when both the bundle's idEvento and the current one are non-null and
	 * differ; a missing or null id counts as belonging to this event.
	 */
	private boolean isNotificaDiEvento(Bundle bundle) {
		if (bundle.containsKey("idEvento")) {
			String idEventoBundle = bundle.getString("idEvento");
			if (idEventoBundle != null && idEvento != null && !idEventoBundle.equals(idEvento)) {
				//l'id del bundle è valido e differente dall'id dell'evento attuale
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Loads the INFORMAZIONI data and finds the path from the top level down to the item whose Id
	 * equals idsExtra[1]. MULTIListaFragment receives that path of ids through setIdsToClick.
	 */
	private void mostraInfo(final String[] idsExtra, Context context) {
		Log.w("NOTIFICA", "scarico le info");
		new FileFinder(context) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try {
					WauXMLDomParser parser = new WauXMLDomParser((new FileInputStream(result)));
					ArrayList<String> listaId = new ArrayList<String>();
					// listaId is filled root first, e.g. [group, subgroup, item]; it stays empty
					// when the id is not found.
					getIdsList(listaId, parser, idsExtra[1]);
					// One fragment opens the whole path by itself (setIdsToClick).
					if (!listaId.isEmpty()) {
						Fragment mFragment;
						mFragment = new MULTIListaFragment();
						((MULTIListaFragment) mFragment).setDomParser(parser);
						((MULTIListaFragment) mFragment).setInfoEvento(true);
						((MULTIListaFragment) mFragment).setIdsToClick(listaId);
						FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
						Log.w("NOTIFICA", "carico i fragment");

						if (mFragment != null) fragmentTransaction.replace(R.id.fragment_container, mFragment);

						if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null && !getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
							fragmentTransaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
						}
						fragmentTransaction.addToBackStack(mFragment.getClass().getName());
						fragmentTransaction.commit();
						Log.w("NOTIFICA", "fatto il commit");
					}
					// Closes the drawer and, when the sliding panel exists, the bottom panel. Any
					// exception in this path is printed and nothing else happens.
					chiudiMenu(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.execute("INFORMAZIONI");

	}

	/**
	 * Depth-first search over items and their nested "item" children. It returns the parser of the
	 * level where the id matched, or null.
	 */
	private WauXMLDomParser getIdsList(ArrayList<String> listaId, WauXMLDomParser parser, String ids)
			throws ParserConfigurationException, SAXException, IOException {

		NodeList figli;
		WauXMLDomParser nuovoParser;
		for (int i = 0; i < parser.getItemsLength(); i++) {
			Node nodo = parser.getItem(parser.getItemIdByIndex(i));
			Node child = parser.getChildWithName(nodo, "Id");
			String id = child.getTextContent();
			if (ids.equals(id)) {
				// Each level that finds the id in its subtree prepends its own Id, so a match C
				// under B under A yields [A, B, C].
				listaId.add(0, id);
				nuovoParser = parser; // sono una foglia
				return nuovoParser;
			}
			figli = parser.getAllChildsWithName(nodo, "item");
			// Each child level gets a fresh parser over the nested item nodes, built with null for
			// its other arguments.
			nuovoParser = getIdsList(listaId, new WauXMLDomParser(figli, null, null, null), ids);
			if (nuovoParser != null) {
				listaId.add(0, id);
				return nuovoParser;
			}
		}
		return null;
	}

	/*
	La ricerca funziona cosi:
	- cerco tutti i nodi con l'id dato
	- memorizzo l'id del genitore che sarà il gruppo che si deve aprire
	 */

	@Override
	protected void onResume() {
		// Mirrors onPause: the receiver, the sponsor timer and the data-change listener are
		// started here and stopped there, so the two methods must stay paired.
		super.onResume();

		//NOTIFICHE PUSH PERSONALIZZATE
		IntentFilter iff = new IntentFilter(getApplication().getPackageName() + ".GOT_PUSH");
		iff.setPriority(2);

		// The receiver is registered with priority 2 for the package-specific GOT_PUSH action.
		registerReceiver(mBroadcastReceiver, iff);

		start = 0;

		// The null check covers a resume before initUI has created the handler; the rotation
		// restarts from the first image 10 seconds after resuming.
		if (timerSponsorHandler != null) {
			timerSponsorHandler.postDelayed(timerSponsorRunnable, 10000);
		}
		CentraleNotificheDatiCambiati.getInstance(this).addListener(this);
		CentraleNotificheDatiCambiati.getInstance(this).resume();

		// "openBottomPanel" is a one-shot flag: it is honoured only in bottom mode, 150 ms after
		// resuming, and removed on every resume either way.
		if (prefs.getBoolean("openBottomPanel", false) && bottomPanel != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getActionBar().hide();
					apriMenu(true);
				}
			}, 150);
		}
		prefs.edit().remove("openBottomPanel").commit();
	}

	@Override
	public void onAttachedToWindow() {
		Log.w("CICLO", "onAttached");
		super.onAttachedToWindow();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	/**
	 * The receiver must be unregistered here because onResume registers it again; two
	 * registrations without this call would deliver each push twice.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);

		CentraleNotificheDatiCambiati.getInstance(this).pause();

		if (timerSponsorHandler != null) {
			timerSponsorHandler.removeCallbacks(timerSponsorRunnable);
		}
		CentraleNotificheDatiCambiati.getInstance(this).removeListener(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	/**
	 * Rebuilds the UI without the forced layout, recreating the menus and loading the sponsors
	 * again, then passes the change to the drawer toggle when one exists.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		sponsorList.clear();
		start = 0;
		initUI(false);

		// Pass any configuration change to the drawer toggle
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * The home button opens the drawer from the start edge.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		switch (item.getItemId()) {
			case android.R.id.home:
				DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
				drawer.openDrawer(Gravity.START);

				return true;

			default:
				if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {

					return true;
				}

				return super.onOptionsItemSelected(item);
		}


	}

	/**
	 * Central router for fragments chosen inside other screens. containerId names the pane the
	 * caller wants, and the existence of fragment_container0 tells two-pane layouts apart. Every
	 * path commits its own transaction and adds a back-stack entry named after the fragment's
	 * class.
	 */
	@Override
	public void onFragmentItemSelected(Fragment mFragment, Integer containerId, String idsToSearch) {

		Fragment current = getFragmentManager().findFragmentById(R.id.fragment_container);

		// In two-pane layouts these full-screen types always go to container0, whatever
		// containerId says. Synoptic views also remove fragment_container; the others take it as
		// target fragment with request code 1.
		if (findViewById(R.id.fragment_container0) != null && (mFragment.getClass().equals(HomeFragment.class) || mFragment.getClass().equals(PhotoPager2.class) || mFragment.getClass().equals(PlayerFragment.class) || mFragment.getClass().equals(SinotticoFragment.class) || mFragment.getClass().equals(SinotticoNuovoFragment.class) || mFragment.getClass().equals(TelevoterSessioneFragment.class) || mFragment.getClass().equals(TelevoterDomandeFragment.class) || mFragment.getClass().equals(TelevoterRisposteFragment.class) || mFragment.getClass().equals(MenuProgrammaFragment.class) || mFragment.getClass().equals(ListaTagFragment.class))) {

			// il sinottico rimuove il fragment di fragment_container
			if (mFragment.getClass().equals(SinotticoFragment.class) || mFragment.getClass().equals(SinotticoNuovoFragment.class)) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				if (getFragmentManager().findFragmentById(R.id.fragment_container) != null) {
					ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container)).replace(R.id.fragment_container0, mFragment);
				} else {
					ft.replace(R.id.fragment_container0, mFragment);
				}
				ft.addToBackStack(mFragment.getClass().getName());
				ft.commit();
			} else {
				if (findViewById(R.id.fragment_container) != null) {
					mFragment.setTargetFragment(getFragmentManager().findFragmentById(R.id.fragment_container), 1);
				}

				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container0, mFragment);
				fragmentTransaction.addToBackStack(mFragment.getClass().getName());
				fragmentTransaction.commit();
			}

		} else if (new Integer(R.id.fragment_container).equals(containerId) || (current != null && AgendaFragment.class.equals(current.getClass()))) {

			// Comparing from the Integer side lets a null containerId reach the later branches. An
			// AgendaFragment in fragment_container sends any request here, and in two-pane layouts
			// container0 is cleared first.
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

			if ((findViewById(R.id.fragment_container0) != null)) {
				if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null && !getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
					Fragment toRemove = getFragmentManager().findFragmentById(R.id.fragment_container0);
					if (toRemove != null) {
						fragmentTransaction.remove(toRemove);
					}

				}
			}

			// A loading placeholder is replaced in place instead of being kept as the left pane.
			if (current instanceof LoadingFragment) {
				fragmentTransaction.replace(R.id.fragment_container, mFragment);
				fragmentTransaction.addToBackStack(mFragment.getClass().getName());
				fragmentTransaction.commit();
			} else {
				if (findViewById(R.id.fragment_container0) != null) {
					// The intermediate exhibitor and place lists take the left pane; any other
					// fragment opens as the detail in fragment_container2.
					if (EspositoriIntermedioFragment.class.equals(mFragment.getClass()) || LuoghiIntermedioFragment.class.equals(mFragment.getClass())) {
						fragmentTransaction.replace(R.id.fragment_container, mFragment);
						fragmentTransaction.addToBackStack(mFragment.getClass().getName());
						fragmentTransaction.commit();
					} else {
						if (findViewById(R.id.fragment_container0) != null) {
							// while in landscape mode
							fragmentTransaction.replace(R.id.fragment_container2, mFragment);
							fragmentTransaction.addToBackStack(mFragment.getClass().getName());
							fragmentTransaction.commit();
						}
					}
				} else {
					// while in portrait mode
					fragmentTransaction.replace(R.id.fragment_container, mFragment);
					fragmentTransaction.addToBackStack(mFragment.getClass().getName());
					fragmentTransaction.commit();
				}

			}

		} else if (new Integer(R.id.fragment_container2).equals(containerId)) {
			// If fragment_container2 holds a MULTIListaFragment, it moves to fragment_container as
			// a new instance, and the new fragment takes fragment_container2, so a nested list
			// shifts one pane left.
			Fragment oldFragment = getFragmentManager().findFragmentById(R.id.fragment_container2);

			if (oldFragment != null && oldFragment.getClass().equals(MULTIListaFragment.class)) {
				// A fragment cannot be re-added to another pane, so a new instance is created that
				// carries the old one's saved state, arguments and parser (copied when its direct
				// superclass is BasicFragment or SectionFragment).
				Fragment.SavedState oldSavedState = getFragmentManager().saveFragmentInstanceState(oldFragment);


				Fragment newFragment;
				try {
					newFragment = oldFragment.getClass().newInstance();
					newFragment.setInitialSavedState(oldSavedState);
					newFragment.setArguments(oldFragment.getArguments());
					if (oldFragment.getClass().getSuperclass() == BasicFragment.class) {
						((BasicFragment) newFragment).setDomParser(((BasicFragment) oldFragment).getDomParser());
					} else if (oldFragment.getClass().getSuperclass() == SectionFragment.class) {
						((SectionFragment) newFragment).setDomParser(((SectionFragment) oldFragment).getDomParser());
					}

					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.fragment_container2, mFragment);
					fragmentTransaction.replace(R.id.fragment_container, newFragment);
					fragmentTransaction.addToBackStack(mFragment.getClass().getName());
					fragmentTransaction.commit();
				} catch (Exception e) {
					handleException(e);
				}

			} else {
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container2, mFragment);
				fragmentTransaction.addToBackStack(mFragment.getClass().getName());
				fragmentTransaction.commit();
			}

		} else if (new Integer(R.id.fragment_container0).equals(containerId)) {


			// When container0 shows the programme menu, anything except the new synoptic opens in
			// fragment_container and the menu is removed. Otherwise container0 is replaced.
			if (MenuProgrammaFragment.class.equals(getFragmentManager().findFragmentById(R.id.fragment_container0).getClass())&&!SinotticoNuovoFragment.class.equals(mFragment.getClass())) {
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, mFragment);

				if (!getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
					fragmentTransaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
				}
				fragmentTransaction.addToBackStack(mFragment.getClass().getName());
				fragmentTransaction.commit();
			}

			else {
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container0, mFragment);
				fragmentTransaction.addToBackStack(mFragment.getClass().getName());
				fragmentTransaction.commit();
			}


		} else if (containerId == null) {
			// With no pane requested, the fragment goes to fragment_container and container0 is
			// cleared.
			if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, mFragment);

				if (!getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
					fragmentTransaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
				}
				fragmentTransaction.addToBackStack(mFragment.getClass().getName());
				fragmentTransaction.commit();
			} else {
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, mFragment);
				fragmentTransaction.addToBackStack(mFragment.getClass().getName());
				fragmentTransaction.commit();
			}
		}

	}

	/**
	 * Shows the dialog built by AlertDialogBuilder with the soft keyboard forced visible;
	 * isAvverti is not used.
	 */
	@Override
	public void onDatiPressed(Boolean isAvverti) { //pressione dalla home
		AlertDialog dialog = new AlertDialogBuilder(ContainerActivity.this, false, null, true, null).create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
	}

	/**
	 * Failures are only printed, so callers continue as if the step had produced nothing.
	 */
	public static void handleException(Exception e) {
		e.printStackTrace();
	}

	private WauXMLDomParser parser;

	/**
	 * Reads event settings from the HOME data, saves them in per-event preferences and colours the
	 * toolbar, drawer, banner and bottom bar. Color.parseColor throws IllegalArgumentException on
	 * a malformed colour, and that aborts the rest of this method and the image loading in
	 * downloadFeatureEvento.
	 */
	public void impostaDatiEvento(WauXMLDomParser parser) throws ParserConfigurationException, SAXException, IOException {

		String metatag = parser.getDirectChild("_F_META_TABLET") == null ? "" : parser.getDirectChild("_F_META_TABLET").getTextContent();
        int defaultSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", android.graphics.Color.parseColor("#FFFFFF"));
        Node colScrivaniaNode = parser.getDirectChild("_COLORE_SFONDO");
        String colScrivania = colScrivaniaNode == null ? "" : colScrivaniaNode.getTextContent();
        // Without a _COLORE_SFONDO node the multi-event background saved in preferences is used,
        // and white when that is absent too; the main colour below falls back to black in the same
        // way.
        verdino = colScrivaniaNode != null ? android.graphics.Color.parseColor(colScrivania) : defaultSfondo;
        int defaultPrincipale = prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", android.graphics.Color.parseColor("#000000"));
        Node colPrincipaleNode = parser.getDirectChild("_COLORE_PRINCIPALE");
        String colPrincipale = colPrincipaleNode == null ? "" : colPrincipaleNode.getTextContent();
        verdone = colPrincipaleNode != null ? android.graphics.Color.parseColor(colPrincipale) : defaultPrincipale;
        serialNumber = parser.getDirectChild("_SERIALNUMBER") == null
                ? "" : parser.getDirectChild("_SERIALNUMBER").getTextContent();

        String hashtag = parser.getDirectChild("_HASHTAG") == null ? "" : parser.getDirectChild("_HASHTAG").getTextContent();
        boolean fSitSale = "1".equals(parser.getDirectChild("_F_NASCONDI_SS") == null ? "" : parser.getDirectChild("_F_NASCONDI_SS").getTextContent());
        boolean fRegDis = "1".equals(parser.getDirectChild("_F_REG_DISC") == null ? "" : parser.getDirectChild("_F_REG_DISC").getTextContent());
		String gmtOffset = null;
		if (parser.getDirectChild("_N_GMT_OFFSET") != null) {
			gmtOffset = parser.getDirectChild("_N_GMT_OFFSET").getTextContent();
			// An unsigned offset gains a "+", e.g. "2" becomes "+2" while "-3" stays as is.
			// Without the node, null is stored under _N_GMT_OFFSET.
			if (!gmtOffset.startsWith("+") && !gmtOffset.startsWith("-")) {
				gmtOffset = "+" + gmtOffset;
			}
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("com.pellaTia.apptc20.F_META_TABLET" + idEvento, metatag);
		editor.putString("serialNumber", serialNumber);
		editor.putInt("com.pellaTia.apptc20.SFONDO" + idEvento, verdino);
		editor.putInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, verdone);
		editor.putBoolean("com.pellaTia.apptc20.F_SITSALE" + idEvento, fSitSale);
		editor.putBoolean("com.pellaTia.apptc20.F_REG_DIS" + idEvento, fRegDis);
		String percorsoProgramma = parser.getDirectChild("DocumentoProgrammaPath") != null ? parser.getDirectChild("DocumentoProgrammaPath").getTextContent() : "";
		// An empty programme path is not written, so a path saved earlier for this event is kept.
		if (!"".equals(percorsoProgramma))
			editor.putString("com.pellaTia.apptc20.PROGRAMMA" + idEvento, percorsoProgramma);
		editor.putString("com.pellaTia.apptc20.HASHTAG" + idEvento, hashtag);
		editor.putString("_N_GMT_OFFSET", gmtOffset);
		editor.commit();

		ColorDrawable verdinoImg = new ColorDrawable(verdino);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		toolbar.setBackgroundColor(verdino);
		toolbar.setTitleTextColor(verdone);
		if (toolbar.getNavigationIcon() != null) {
			toolbar.getNavigationIcon().setColorFilter(verdone, PorterDuff.Mode.SRC_ATOP);
		}
		// Toolbar.getOverflowIcon exists only from API 23 (M), hence the version check.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && toolbar.getOverflowIcon() != null) {
			toolbar.getOverflowIcon().setColorFilter(verdone, PorterDuff.Mode.SRC_ATOP);
		}
		if (mDrawerList != null) {
			mDrawerList.setBackgroundColor(verdino);
		}
		banner.setBackgroundColor(verdino);

		if (mLayout != null) {
			iconaSezione = (ImageView) (findViewById(R.id.icona_sezione));


			Drawable d=getResources().getDrawable(R.drawable.home).getConstantState().newDrawable();
			d.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);

			iconaSezione.setImageDrawable(d);
			ImageView semicircleIv = (ImageView) findViewById(R.id.semicircle_iv);
			ImageView barIv = (ImageView) findViewById(R.id.bar_iv);

			semicircleIv.getBackground().setColorFilter(verdino, PorterDuff.Mode.SRC_ATOP);
			barIv.setBackgroundColor(verdino);
		}
	}

	/**
	 * Without a panel, the bottom-panel background step is skipped.
	 */
	public static void impostaImmaginiBanner(WauXMLDomParser parser, final Context context, final String idEvento, final ImageView banner, final ArrayList<Bitmap> sponsorList) throws ParserConfigurationException, SAXException, IOException {
		impostaImmaginiBanner(parser, context, idEvento, banner, sponsorList, null);
	}

	/**
	 * Walks the RisorseEvento resources whose ids contain the device-name string resource and
	 * starts one asynchronous download per image. The header goes to the banner, the "SFONDO"
	 * image to the bottom-panel background when a panel is given, and RisorseSponsor images are
	 * appended to sponsorList for the rotation timer.
	 */
	public static void impostaImmaginiBanner(WauXMLDomParser parser, final Context context, final String idEvento, final ImageView banner, final ArrayList<Bitmap> sponsorList, final SlidingUpPanel panel) throws ParserConfigurationException, SAXException, IOException {

		NodeList listaRisorse = parser.getDirectChildChildNodes("RisorseEvento");
		WauXMLDomParser risorse = new WauXMLDomParser(listaRisorse, null, null, null);
		boolean skip = false;
		for (int i = 0; i < risorse.getItemsLength(); i++) {
			String idRis = risorse.getItemIdByIndex(i);
			Log.i("SFONDO", idRis);
			// skip makes only the first matching HEADER resource load, and also records that a
			// header was found, for the fallback below.
			if (!skip && idRis.contains(context.getResources().getString(R.string.deviceName)) && idRis.contains("HEADER")) {
				Log.i("SFONDO", "trovato header");
				final String percorsoFile;
				Node nodoFile = risorse.getChildWithName(risorse.getItem(idRis), "Src");
				if (nodoFile != null) {
					percorsoFile = Html.fromHtml(nodoFile.getTextContent()).toString();
				} else {
					percorsoFile = "";
				}

				new FileFinder(context) {
					@Override
					protected void onPostExecute(File file) {
						super.onPostExecute(file);
						if (file != null) {
							Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
							float aspectRatio = ((float) bm.getWidth()) / bm.getHeight();
							// Scales to the banner's current width while keeping the aspect ratio,
							// e.g. a 1000 x 250 image in a 720 px banner becomes 720 x 180.
							bm = Bitmap.createScaledBitmap(bm, banner.getWidth(), (int) (banner.getWidth() / aspectRatio), false);
							banner.setImageBitmap(bm);
						}
					}
				}.execute(percorsoFile);
				skip = true;
			}
			if (panel != null && idRis.contains(context.getResources().getString(R.string.deviceName)) && idRis.contains("SFONDO")) {
				Log.i("SFONDO", "sono nell'if");
				Log.i("SFONDO", idRis);
				final String percorsoFile;
				Node nodoFile = risorse.getChildWithName(risorse.getItem(idRis), "Src");
				if (nodoFile != null) {
					percorsoFile = Html.fromHtml(nodoFile.getTextContent()).toString();
				} else {
					percorsoFile = "";
				}
				Log.i("SFONDO", percorsoFile);

				new FileFinder(context) {
					@Override
					protected void onPostExecute(File file) {
						super.onPostExecute(file);
						if (file != null) {
							Log.i("SFONDO", "metto il bitmap");
							Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								Log.i("SFONDO", "set background");
								ImageView v = (ImageView) ((Activity) context).findViewById(R.id.bottomPanelBackgroundImage);
								// The background view keeps its width, and its height becomes
								// width x (image height / width), e.g. 1080 px wide with a 2:1
								// image gives 540 px.
								float scaledHeight = v.getWidth() * ((float) bm.getHeight() / (float) bm.getWidth());
								v.getLayoutParams().height = Math.round(scaledHeight);
								v.setImageBitmap(bm);
							}
						}
					}
				}.execute(percorsoFile);
			}
		}
		// The file from AppActivity.bannerLocation is used when no header resource matched; a
		// matched header whose download fails does not reach this step.
		if (!skip) {
			banner.setImageBitmap(BitmapFactory.decodeFile(AppActivity.bannerLocation));
		}


		NodeList listaSponsor = parser.getDirectChildChildNodes("RisorseSponsor");
		WauXMLDomParser risorseSponsor = new WauXMLDomParser(listaSponsor, null, null, null);
		// Sponsors are added in the order their downloads finish, not in document order.
		for (int i = 0; i < risorseSponsor.getItemsLength(); i++) {
			String idRis = risorseSponsor.getItemIdByIndex(i);
			if (idRis.contains(context.getResources().getString(R.string.deviceName))) {
				final String percorsoFile;
				Node nodoFile = risorseSponsor.getChildWithName(risorseSponsor.getItem(idRis), "Src");
				if (nodoFile != null) {
					percorsoFile = Html.fromHtml(nodoFile.getTextContent()).toString();
				} else {
					percorsoFile = "";
				}

				new FileFinder(context) {
					@Override
					protected void onPostExecute(File file) {
						super.onPostExecute(file);
						if (file != null) {
							Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
							sponsorList.add(bm);
						}
					}
				}.execute(percorsoFile);
			}
		}
	}


	/**
	 * Loads the HOME data and keeps its parser for getParser. It may show the start help, then
	 * applies colours and settings before images. A null result file leaves everything as it was.
	 */
	private void downloadFeatureEvento(final String idEvento) throws Exception {
		new FileFinder(ContainerActivity.this) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);

				if (result != null) {
					try {
						WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
						ContainerActivity.this.parser = parser;

						// The help dialog appears only when the event has help and the user has
						// not yet seen it.
						boolean doDialog = prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false) && !prefs.getBoolean("com.pellaTia.apptc20.VISTOHELPAPP", false); //se non ci sono tutorial non mostro il dialog
						if (doDialog) {
							GestoreHelp.creaDialogHelp(idEvento, ContainerActivity.this, "START", "1");
						}

						// impostaDatiEvento runs before the images, so a parse failure there skips
						// the banner, background and sponsor loading too.
						impostaDatiEvento(parser);
						impostaImmaginiBanner(parser, ContainerActivity.this, idEvento, banner, sponsorList, mLayout);
					} catch (Exception e) {
						handleException(e);
					}
				}
			}
		}.execute("HOME");

	}

	/**
	 * HOME data changes trigger a fresh download, clear the sponsors and reattach the current main
	 * fragment. MENU_EVENTO changes rebuild the bottom-panel buttons.
	 */
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		if (sezione == Sezione.TipoSezione.HOME) {
			try {
				downloadFeatureEvento(idEvento);
				// Cleared right after the download starts; its results are added in onPostExecute
				// on the main thread, after this method has returned, so new sponsors are not
				// wiped. The rotation starts again from the first of them.
				sponsorList.clear();
				start = 0;
				FragmentManager fragmentManager = this.getFragmentManager();
				if (fragmentManager != null) {
					Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);

					if (fragment != null) {
						FragmentTransaction ft = fragmentManager.beginTransaction();
						// Replacing the fragment with itself makes it attach again and refresh its
						// view; the back-stack entry lets Back return to the earlier state.
						ft.replace(R.id.fragment_container, fragment);
						ft.addToBackStack(fragment.getClass().getName());
						ft.commit();
					}
				}

			} catch (Exception e) {
				handleException(e);
			}
		}
		if (sezione == Sezione.TipoSezione.MENU_EVENTO) {
			Log.i("AGGIORNATO", "MENU");
			if (bottomPanel != null) {
				bottomPanel.ricaricaVista();
			}
		}
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void selezionaPrimoNonProgrammaDrawer() {
		if (menuDinamicoSinistra != null) {
			menuDinamicoSinistra.simulaClickSulPrimoElemento(false);
			Log.d("CLICK CONTAINER", "click primo elemento riga 823");

		}
	}

	/**
	 * Works for either menu kind: the drawer is closed whenever the layout has one, and the bottom
	 * panel only when requested and the sliding panel exists.
	 */
	public void chiudiMenu(boolean fMenuBottoni) {
		DrawerLayout mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (mDrawer != null) {
			mDrawer.closeDrawers();
		}
		if (fMenuBottoni && mLayout != null) {
			bottomPanel.closeBottomPanel();
		}
	}

	public void apriMenu(boolean fMenuBottoni) {
		if (fMenuBottoni && mLayout != null) {
			bottomPanel.openBottomPanel();
		}
	}

	/**
	 * Unlocks the sliding panel and collapses it; a panel caught mid-drag is first set to HIDDEN
	 * internally so the collapse starts from a settled state.
	 */
	public void collassaMenu() {

		if (mLayout != null) {
			final SlidingUpPanel mSlidingUpPanel = mLayout;
			mSlidingUpPanel.canChangePosition(true);

            //siamo in dragging, devo necessariamente arrivare allo stato degli hidden
            if (mSlidingUpPanel.getPanelState() == PanelState.DRAGGING) {
                mSlidingUpPanel.setPanelStateInternal(PanelState.HIDDEN);
            }
            mSlidingUpPanel.setPanelState(PanelState.COLLAPSED);


        }

	}

	public ImageView getIconaSezione() {
		return iconaSezione;
	}

	/**
	 * Only for layouts that contain the drawer: menu items become checked and close the drawer,
	 * and the action bar's home button shows the menu icon that onOptionsItemSelected answers.
	 */
	public void configuraMenuSinistra() {
		final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerLayout != null) {
			NavigationView navigationView = (NavigationView) findViewById(R.id.left_drawer);

			navigationView.setNavigationItemSelectedListener(
					new NavigationView.OnNavigationItemSelectedListener() {
						@Override
						public boolean onNavigationItemSelected(MenuItem menuItem) {
							menuItem.setChecked(true);
							drawerLayout.closeDrawers();
							return true;
						}
					});

			if (getActionBar() != null) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
				getActionBar().setHomeButtonEnabled(true);
			}
		}
	}

	/**
	 * Both lock methods do nothing on layouts without a drawer.
	 */
	public void sbloccaMenuSinistra() {
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerLayout != null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}

	public void bloccaMenuSinistra() {
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerLayout != null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	/**
	 * Downloads the event ads and stores every _ID_ITEM in a per-event string set. If ads are
	 * current, AdsActivity is shown, unless the HOME data is already loaded (a later pass of
	 * initUI); either way the HOME data is loaded next. A failed download shows an error dialog
	 * whose OK button finishes the activity.
	 */
	private void downloadAds(final String idEvento) {


		new OnlineFinder(ContainerActivity.this) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (result != null) {
					try {
						WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));

						// memorizzo gli id degli ads dell'evento
						for (int i = 0; i < parser.getItemsLength(); i++) {
							Node item = parser.getItem(parser.getItemIdByIndex(i));
							Node id_item = parser.getChildWithName(item, "_ID_ITEM");
							if (id_item != null) {
								String itemAd = id_item.getTextContent();
								SharedPreferences prefsLocal = ContainerActivity.this.getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
								SharedPreferences.Editor editor = prefsLocal.edit();
								// The set returned by getStringSet must not be modified, so a copy
								// is changed and saved; ids already stored are kept, so the set
								// only grows.
								Set<String> adSet = prefsLocal.getStringSet("com.pellaTia.apptc20.ELENCO_ADS" + idEvento, null);
								if (adSet == null) {
									adSet = new HashSet<>();
								} else {
									adSet = new HashSet<>(adSet);
								}
								adSet.add(itemAd);
								editor.putStringSet("com.pellaTia.apptc20.ELENCO_ADS" + idEvento, adSet);
								editor.commit();
							}
						}

						// Narrows the items by _D_INIZIO and _D_FINE; the ids saved above include
						// items this filter removes.
						parser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", null);
						if (parser.getItemsLength() > 0 && ContainerActivity.this.parser == null) {
							Intent mIntent = new Intent(ContainerActivity.this, AdsActivity.class);
							mIntent.putExtra("item", "");
							mIntent.putExtra("tipo", "ADVERTISING_EVENTO");
							// Request code 0; the activity's return reaches the final branches of
							// onActivityResult, where RESULT_OK selects the first menu entry and
							// RESULT_CANCELED finishes this activity.
							startActivityForResult(mIntent, 0);
							downloadFeatureEvento(idEvento); //per scaricare il meta-tablet
						} else {
							//se non ho ads ho concluso, se invece ho gli ads va tutto in attesa del ritorno dell'activity
							if (menuDinamicoSinistra != null) {
								menuDinamicoSinistra.setAspettaUtente(false);
							}
							downloadFeatureEvento(idEvento);
						}
					} catch (Exception e) {
						// A file that fails to parse is deleted before the error is logged; the
						// event then loads as without ads.
						result.delete();
						handleException(e);
						if (menuDinamicoSinistra != null) {
							menuDinamicoSinistra.setAspettaUtente(false);
						}
						try {
							downloadFeatureEvento(idEvento);
						} catch (Exception e1) {
							handleException(e1);
						}
					}
				} else {
					new AlertDialog.Builder(ContainerActivity.this).setNeutralButton(ContainerActivity.this.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ContainerActivity.this.finish();
						}
					}).setMessage(ContainerActivity.this.getString(R.string.errore_download)).create().show();
				}
			}
		}.execute("ADVERTISING_EVENTO");
	}

	private String serialNumber = "";

	public boolean canCloseMenu = true;


	/**
	 * Handles, in order: barcode scans, televoter results (request code -1, handed in by
	 * TelevoterSessioneFragment, hence public), and the return from
	 * the ads screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode,data);
		// IntentIntegrator returns non-null only for results of its own scan request, so other
		// requests fall through to the branches below.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		int id = 0;
		if (result != null) {

			final String data_result = result.getContents();
			if (data_result != null) {
				OpenUrlTask localTask;
				if(isMenuFromBottom()){
					localTask = BottomPanelEventoClickListener.urlTask;
				}else{
					localTask = MenuDinamicoGestoreClick.urlTask;
				}

				if (localTask != null) {
					String mainUrl = localTask.getUrl();
					// The scanned text, encoded, replaces the [BARCODE] placeholder in the URL of
					// the pending task created by whichever menu is in use.
					mainUrl = mainUrl.replace("[BARCODE]", Uri.encode(data_result));
					if ("1".equals(localTask.getfRememberBarcode())) { //memorizzo solo se richiesto
						SharedPreferences.Editor e = prefs.edit();
						e.putString("com.pellaTia.apptc20.BARCODE." + idEvento + "." + localTask.getUrl(), mainUrl); //la chiave usa l'url prima della modifica
						e.commit();
					}

					// Cleared before the task runs so the menu-closing poll in initUI leaves the
					// menu open. It is set back to true for external links and fCheckUrl tasks;
					// otherwise the menu is closed now.
					canCloseMenu = false;
					localTask.setUrl(mainUrl);
					localTask.execute();


					if ("1".equals(localTask.getfLinkEsterni()) || "1".equals(localTask.getfCheckUrl())){
						canCloseMenu = true; //link esterno o fCheckUrl: non chiudo il menu
					}else{
						chiudiMenu(isMenuFromBottom());
					}

				}

			} else if (resultCode == RESULT_CANCELED) {
				// HA risultato nullo
				Log.d("BARCODE", "RESULT_CANCELED");
			}
		} else if (requestCode == -1) {
			// The "sessione" extra becomes the arguments of the questions screen, and the result's
			// "id" extra (0 when data is null) is used as the container id in
			// onFragmentItemSelected.
			if (resultCode == RESULT_OK) {
				Bundle bundle = new Bundle();
				if (data != null) {
					bundle.putString("sessione", data.getStringExtra("sessione"));
					id = data.getIntExtra("id", 0);
				}
				TelevoterDomandeFragment televoterDomande = new TelevoterDomandeFragment();
				televoterDomande.setArguments(bundle);
				onFragmentItemSelected(televoterDomande, id, null);
			}
		} else if (resultCode == RESULT_OK && menuDinamicoSinistra != null && menuDinamicoSinistra.isAdded()) {
			// Selects the first menu entry once the ads screen returns OK, and only while the
			// drawer menu fragment is attached.
			menuDinamicoSinistra.simulaClickSulPrimoElemento(true);
			menuDinamicoSinistra.setAppenaVistiAdd(true);
			Log.d("CLICK CONTAINER", "click primo elemento riga 935");
		} else if (resultCode == RESULT_CANCELED) {
			// Cancelling the ads screen also leaves the event.
			finish();
		}
	}

	public WauXMLDomParser getParser() {
		return parser;
	}


	/**
	 * In bottom mode with an empty back stack, Back first expands the button panel (a panel
	 * mid-drag is set to EXPANDED directly), and only a Back with the panel already expanded
	 * leaves the activity.
	 */
	@Override
	public void onBackPressed() {

		if (isMenuFromBottom()) {
			FragmentManager fragmentManager = getFragmentManager();

			if (fragmentManager != null && fragmentManager.getBackStackEntryCount() == 0) {
				mLayout.canChangePosition(true);
				//torno al menu bottoni

				if (mLayout.getPanelState() == PanelState.DRAGGING) {
					mLayout.setPanelStateInternal(PanelState.EXPANDED);
				} else if (mLayout.getPanelState() == PanelState.EXPANDED) {
					super.onBackPressed();
				} else {
					mLayout.setPanelState(PanelState.EXPANDED);
				}
			} else if (fragmentManager != null) {
				//torno indietro normalmente
				super.onBackPressed();
			} else {
				//chiudo l'activity
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}


	/**
	 * Makes the drawer menu's adapter redraw its rows; nothing happens in bottom mode or before
	 * the adapter exists.
	 */
	public void refreshMenuView() {
		if (menuDinamicoSinistra != null) {
			ArrayAdapter listAdapter = (ArrayAdapter) menuDinamicoSinistra.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * False when a drawer toggle exists; otherwise true exactly when the sliding bottom panel was
	 * created in initUI.
	 */
	public boolean isMenuFromBottom() {
		if (mDrawerToggle != null) {
			return false;
		} else return mLayout != null;
	}

	/**
	 * Asks about a vendor's protected-apps screen at most until answered. If that screen cannot be
	 * resolved, the skip flag is stored at once. "Don't ask again" stores it too, while Cancel
	 * leaves it unset, so the question returns on the next start.
	 */
	private void ifHuaweiAlert() {
		final SharedPreferences sharedPreferences = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
		final String SKIP_PROTECTED_APPS_MESSAGE = "skipProtectedAppsMessage";
		boolean skipMessage = sharedPreferences.getBoolean(SKIP_PROTECTED_APPS_MESSAGE, false);
		if (!skipMessage) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			Intent intent = new Intent();
			intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
			if (isCallable(intent)) {
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Huawei Protected Apps")
						.setMessage(R.string.huawei_message)
						.setPositiveButton(R.string.huawei_protected, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								huaweiProtectedApps();
							}
						})
						.setNegativeButton(R.string.huawei_nomore, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								editor.putBoolean(SKIP_PROTECTED_APPS_MESSAGE, true);
								editor.apply();
							}
						})
						.setNeutralButton(android.R.string.cancel, null)
						.show();
			} else {
				editor.putBoolean(SKIP_PROTECTED_APPS_MESSAGE, true);
				editor.apply();
			}
		}
	}

	/**
	 * True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY, which keeps
	 * startActivity from failing for a missing component.
	 */
	private boolean isCallable(Intent intent) {
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;

	}

	private void huaweiProtectedApps() {

		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.huawei.systemmanager",
				"com.huawei.systemmanager.optimize.process.ProtectActivity"));
		startActivity(intent);
	}

	/**
	 * Request 1 continues opening the camera with the first grant result; request 123 shares from
	 * PhotoPager2 when granted and shows a toast otherwise. An interrupted request returns no
	 * results, which counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PermissionUtils.REQUEST_CAMERA:
				GenericUtils.openCameraFromRequestPermission(this, getFragmentManager(), grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED);
				break;
			case 123:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PhotoPager2.share(this);
				} else {
					Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * The View parameter matches the XML onClick handler signature; clears the barcodes stored
	 * through preferences and confirms with a toast.
	 */
	public void clearBarcode(View view) {
		GenericUtils.clearBarcodeCache(prefs);
		AlertDialogUtils.createToastAndShow(this, getResources().getString(R.string.barcode_cleaned));
	}
}
