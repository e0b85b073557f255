/*
 * Abstract fragment that fills a scrollable bottom panel with menu buttons built from an XML file.
 * onCreate reads per-event colours and a tablet menu flag from shared preferences, falling back to
 * the multi-app keys and then to the system light background, and subscribes to section-change
 * notifications. onViewCreated finds the ScrollView and starts a load. A load runs a FileFinder
 * keyed by the subclass's placeholder, parses the "item" nodes, and passes them to the subclass's
 * view creator and click listener. The built layout then replaces the ScrollView content and
 * becomes the sliding panel's scrollable view; a change to either menu section repeats the load.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel.PanelState;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.w3c.dom.NodeList;

/**
 * Classe da cui partono Bottom Panel di app e eventi
 */
public abstract class BottomPanel extends BasicFragment implements SezioneCambiataListener {

	/**
	 * Main colour, read in onCreate and used by subclasses for text and tints.
	 */
	protected int coloreP;
	/**
	 * Background colour, read with the same fallback chain as coloreP.
	 */
	protected int coloreS;
	protected String fMenuMetaTablet;
	/**
	 * Parser from the most recent load, replaced each time a load finishes.
	 */
	protected WauXMLDomParser itemParser;
	/**
	 * Null until onViewCreated finds the button container.
	 */
	protected ScrollView s = null;
	/**
	 * Recreated on every finished load; onActivityResult uses it, so it assumes a load has already
	 * completed.
	 */
	private BottomPanelClickListener listener;
	/**
	 * Set by ricaricaVista when the action bar is in tab mode and cleared when the next load
	 * finishes.
	 */
	boolean rimettiTab = false;
	private boolean oldHasOptionMenu;
	protected SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ONCREATE", "ONCREATE");
		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The id is part of every preference key, so a null id yields keys ending in "null".
		String id_evento = prefs.getString(
				"com.pellaTia.apptc20"
				+ ".ID_EVENTO", null);

		if ("appMULTI".equals(id_evento)) {
			id_evento = "0";
		}

		// Lookup chain: the event-specific key, then the appMULTI key, then the system light
		// background colour.
		coloreS = prefs.getInt("com.pellaTia.apptc20"
				+ ".SFONDO" + id_evento, prefs.getInt(
						"com.pellaTia.apptc20" + ".SFONDOappMULTI",
						getResources().getColor(
								android.R.color.background_light)));
		coloreP = prefs.getInt("com.pellaTia.apptc20"
				+ ".PRINCIPALE" + id_evento, prefs.getInt(
						"com.pellaTia.apptc20" + ".PRINCIPALEappMULTI",
						getResources().getColor(
								android.R.color.background_light)));
		// Defaults to "I" when neither the event key nor the appMULTI key exists.
		fMenuMetaTablet = prefs.getString("com.pellaTia.apptc20"
				+ ".F_META_TABLET" + id_evento, prefs.getString(
						"com.pellaTia.apptc20" + ".F_META_TABLETappMULTI",
						"I"));
		// Paired with removeListener in onDestroyView rather than onDestroy.
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.addListener(this);

	}
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
		CentraleNotificheDatiCambiati.getInstance(getActivity())
		.removeListener(this);
    }


	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		// Inflated with no parent, so the root's XML layout params are not applied here.
		final View rootView = inflater.inflate(R.layout.bottom_panel_layout, null);
		Log.i("ONCREATEVIEW", "ONCREATEVIEW");

		return rootView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.s = (ScrollView) view.findViewById(R.id.button_container);
		caricaDatiDalServer(s);
	}

	/**
	 * Clears the current buttons before reloading so the old menu is not shown while the new one
	 * loads.
	 */
	public void ricaricaVista() {
		if (s != null && s.getChildCount() > 0) {
			s.removeAllViews();
		}
		if (getActivity() != null && getActivity().getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
			rimettiTab = true;
		}
		caricaDatiDalServer(s);
	}
	
	public void svuotaVista() {
		if (s != null ) {
			s.removeAllViews();
		}
	}

	/**
	 * Does nothing when the fragment is detached. Otherwise it shows a non-cancelable progress
	 * dialog and runs the FileFinder for getServerPlaceHolder(), building the menu in its
	 * onPostExecute callback.
	 */
	private void caricaDatiDalServer(final ScrollView s) {
		final Activity ac = getActivity();
		if (ac != null) {
			final ProgressDialog progress = new ProgressDialog(ac);
			progress.setMessage("Wait while loading...");
			progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
			progress.setOwnerActivity(getActivity());
			progress.show();
			new FileFinder(getActivity()) {
				@Override
				protected void onPostExecute(File file) {
					// Any failure while opening, parsing or building goes to handleException, and
					// the dialog is still dismissed below.
					try {
						InputStream menuMetaFIs = new FileInputStream(file);
						WauXMLDomParser itemParser = new WauXMLDomParser(menuMetaFIs, "item");
						BottomPanel.this.itemParser = itemParser;
						NodeList childNodes = itemParser.getItems();
						// A fresh listener per load; the subclass may capture state such as a
						// selection callback at this point.
						listener = getListener();
						MenuBottoniViewCreator menuProgrammaOMenuEventoViewCreator = getMenuProgrammaOMenuEventoViewCreator(ac, s);
						LinearLayout ly = menuProgrammaOMenuEventoViewCreator.creaLayout(childNodes, listener);
						if (rimettiTab) {
							rimettiTab = false;
						}
						// A ScrollView accepts only one direct child, so the old content must go
						// before the new layout is added.
						s.removeAllViews();
						s.addView(ly);
						s.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
	
						// Tells the sliding panel which view scrolls inside it.
						SlidingUpPanel slidingPanelLayout = (SlidingUpPanel) ac.findViewById(R.id.sliding_layout);
						slidingPanelLayout.setScrollableView(s);
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
					// Skips dismissal when the owner activity is gone or finishing.
					if (progress != null && progress.isShowing()) {
						Activity activity = progress.getOwnerActivity();
						if (activity != null && !activity.isFinishing()) {
							progress.dismiss();
						}
					}
				}
			}.execute(getServerPlaceHolder());
		}
	}

	protected abstract MenuBottoniViewCreator getMenuProgrammaOMenuEventoViewCreator(Activity activity, ScrollView s);

	/**
	 * Key handed to FileFinder, for example "MENU_EVENTO" in the event panel.
	 */
	protected abstract String getServerPlaceHolder();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK the listener repeats its pending click.
		if (resultCode == Activity.RESULT_OK) {
			listener.faiIlCLick();
		}
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipoSezione) {
		// Only the event menu and the app menu sections trigger a reload; other sections are
		// ignored.
		if( Sezione.TipoSezione.MENU_EVENTO.equals(tipoSezione) || Sezione.TipoSezione.MENU_APP.equals(tipoSezione)) {
			ricaricaVista();
		}
	}

	/**
	 * Enables position changes first; a panel caught mid-drag is forced to HIDDEN internally
	 * before COLLAPSED is requested.
	 */
	public void closeBottomPanel() {
		SlidingUpPanel slidingPanelLayout = (SlidingUpPanel) getActivity().findViewById(R.id.sliding_layout);
		if (slidingPanelLayout != null ) {
			slidingPanelLayout.canChangePosition(true);
			if (slidingPanelLayout.getPanelState() == PanelState.DRAGGING) {
				slidingPanelLayout.setPanelStateInternal(PanelState.HIDDEN);
			}
			slidingPanelLayout.setPanelState(PanelState.COLLAPSED);
			Log.i("CLOSE BOTTOM PANEL", "collapsed");
		}
	}
	
	/**
	 * As in closeBottomPanel, but a dragging or anchored panel is set to EXPANDED internally
	 * before the public request.
	 */
	public void openBottomPanel() {
		SlidingUpPanel slidingPanelLayout = (SlidingUpPanel) getActivity().findViewById(R.id.sliding_layout);
		if (slidingPanelLayout != null ) {
			slidingPanelLayout.canChangePosition(true);
			if (slidingPanelLayout.getPanelState() == PanelState.DRAGGING || slidingPanelLayout.getPanelState() == PanelState.ANCHORED) {
				slidingPanelLayout.setPanelStateInternal(PanelState.EXPANDED);
			}
			slidingPanelLayout.setPanelState(PanelState.EXPANDED);			
			Log.i("OPEN BOTTOM PANEL", "opened");
		}
	}

	protected abstract BottomPanelClickListener getListener();
	
	protected abstract boolean isApp();

}
