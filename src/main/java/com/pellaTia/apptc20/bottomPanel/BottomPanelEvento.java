/*
 * Bottom panel for a single event, loading the "MENU_EVENTO" menu and using a view creator that is
 * told it is not the app menu. Its back button finishes the activity and is visible only when the
 * activity was started with the "eventoInMulti" extra set to true. onCreate stores the event id,
 * then repeats the parent's colour lookup with it.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaOMenuEventoViewCreator;

/**
 * Bottom Panel di un determinato evento
 */
public class BottomPanelEvento extends BottomPanel {

	/**
	 * Event id from preferences, with "appMULTI" mapped to "0" as in the parent.
	 */
	private String id_evento;
	private boolean isInMulti;
    /**
     * Passed to each new click listener, so it must be set before a load finishes to take effect.
     */
    MenuDinamicoSceltaSelezionata onScelta;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id_evento = prefs.getString(
				"com.pellaTia.apptc20" + ".ID_EVENTO",
				null);
		if ("appMULTI".equals(id_evento)) {
			id_evento = "0";
		}
		// False when the extra is absent.
		isInMulti = getActivity().getIntent().getBooleanExtra("eventoInMulti", false);
		
		// Same three-step lookup as in BottomPanel.onCreate, using the stored id.
		coloreS = prefs
				.getInt("com.pellaTia.apptc20" + ".SFONDO"
						+ id_evento, prefs.getInt("com.pellaTia.apptc20" + ".SFONDOappMULTI",
								getResources().getColor(
										android.R.color.background_light)));
		coloreP = prefs
				.getInt("com.pellaTia.apptc20" + ".PRINCIPALE"
						+ id_evento, prefs.getInt("com.pellaTia.apptc20" + ".PRINCIPALEappMULTI",
								getResources().getColor(
										android.R.color.background_light)));
		
	}
	
	@Override
	protected boolean isApp() {
		return false;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
    	Button btnBack = (Button) view.findViewById(R.id.back_button);
    	btnBack.setTextColor(coloreP);
		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				getActivity().finish();

			}

		});
		// A null id falls back to the key ending in "0".
		String titoloEvento = prefs
				.getString("com.pellaTia.apptc20" + ".titoloEvento" + ( id_evento == null ? "0": id_evento), "");
		Spanned titoloEvento2 = Html.fromHtml(titoloEvento);
		String nomeEvento = titoloEvento2.toString();
		// The back text is kept to one line, truncated with an ellipsis at the end.
		btnBack.setEllipsize(TextUtils.TruncateAt.END);
		btnBack.setMaxLines(1);
		btnBack.setText(getActivity().getResources().getString(R.string.indietro));
		// INVISIBLE keeps the button's space in the layout, so the panel looks the same with or
		// without it.
		if (!this.isInMulti) {
			btnBack.setVisibility(View.INVISIBLE);
		}
		// Requires the layout to give the button a left compound drawable; mutate stops the tint
		// from changing other users of the same drawable.
		Drawable freccia = btnBack.getCompoundDrawables()[0].mutate();
		freccia.setColorFilter(coloreP, PorterDuff.Mode.SRC_ATOP);
		btnBack.setCompoundDrawables(freccia, null, null, null);
	}

	@Override
	protected MenuBottoniViewCreator getMenuProgrammaOMenuEventoViewCreator(Activity activity, ScrollView s) {
		// Passes isApp(), which is false here, to mark the menu as the event menu.
		return new MenuProgrammaOMenuEventoViewCreator(activity, null, coloreP,
				coloreS, s, isApp(),
				fMenuMetaTablet);
	}

	@Override
	protected BottomPanelClickListener getListener() {
		return new BottomPanelEventoClickListener(getActivity(), this, this.onScelta );
	}
	
	public void setOnSceltaSelezionata(MenuDinamicoSceltaSelezionata onScelta){
		this.onScelta = onScelta;
	}

	@Override
	protected String getServerPlaceHolder() {
		return "MENU_EVENTO";
	}
}
