/*
 * Shows the MENU_APP buttons of the multi-event app and passes their taps to a
 * GestoreClickListaMultiEvento. That handler opens the chosen fragment in the activity's fragment
 * container and then closes the panel. onClick needs getListener to have run first, because only
 * getListener creates the handler.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;

/**
 * Bottom Panel dell'app multi-evento: i pulsanti di MENU_APP; il tocco apre la voce con
 * ClickAppMultiExecutor nel contenitore dell'activity e chiude il pannello.
 */
public class BottomPanelApp extends BottomPanel implements BottomPanelClickListener {

	private GestoreClickListaMultiEvento gestore;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The back button becomes invisible but keeps its space in the layout; nothing happens
		// when the layout has none.
		View back = view.findViewById(R.id.back_button);
		if (back != null)
			back.setVisibility(View.INVISIBLE);
	}

	@Override
	protected boolean isApp() {
		return true;
	}

	@Override
	protected String getServerPlaceHolder() {
		return "MENU_APP";
	}

	@Override
	protected MenuBottoniViewCreator getMenuProgrammaOMenuEventoViewCreator(Activity activity, ScrollView s) {
		return new MenuAppViewCreator(activity, itemParser.getItems(), coloreP, coloreS, s, isApp(), fMenuMetaTablet);
	}

	@Override
	protected BottomPanelClickListener getListener() {
		gestore = new GestoreClickListaMultiEvento(new MenuDinamicoSceltaSelezionata() {
			@Override
			public void onSceltoFrammento(Fragment fragment, String backStackTag) {
				((OnRowSelectedListener) getActivity()).onFragmentItemSelected(fragment, R.id.fragment_container, backStackTag);
				closeBottomPanel();
			}
		}, getActivity(), this);
		return this;
	}

	@Override
	public void onClick(View v) {
		// Each button's tag is the Integer index of its item among the itemParser items.
		gestore.clicca(itemParser, itemParser.getItems().item((Integer) v.getTag()));
	}

	@Override
	public void faiIlCLick() {
		// Clears the waiting flag before the pending click is replayed; any exception goes to
		// ContainerActivity.handleException instead of propagating.
		gestore.setAspettaUtente(false);
		try {
			gestore.faiClick();
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}
}
