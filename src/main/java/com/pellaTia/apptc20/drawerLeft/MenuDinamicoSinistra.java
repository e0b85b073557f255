package com.pellaTia.apptc20.drawerLeft;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Il menu a sinistra dell'evento: le sezioni di MENU_EVENTO. Un tocco apre la sezione con
 * MenuDinamicoGestoreClick. Finite le pubblicita' (o subito, se non ce ne sono) si apre da sola la prima
 * voce; un'activity aperta da una notifica apre invece la notifica. Dentro l'app multi-evento l'ultima
 * riga torna all'app.
 */
public class MenuDinamicoSinistra extends ListFragment {

	private Activity activity;
	private boolean creatoSuNotifica;
	private boolean eventoInMulti;
	private MenuDinamicoSceltaSelezionata onScelta;
	private boolean aspettaUtente = true;
	private boolean appenaVistiAdd = false;
	private boolean cliccatoPrimo = false;
	private ArrayList<Sezione> sezioni;

	public void setInfo(Activity activity, Boolean creatoSuNotifica, boolean eventoInMulti) {
		this.activity = activity;
		this.creatoSuNotifica = creatoSuNotifica;
		this.eventoInMulti = eventoInMulti;
	}

	public void setOnSceltaSelezionata(MenuDinamicoSceltaSelezionata onScelta) {
		this.onScelta = onScelta;
	}

	/** Con false le pubblicita' sono finite: si puo' aprire la prima voce. */
	public void setAspettaUtente(boolean aspettaUtente) {
		this.aspettaUtente = aspettaUtente;
		if (!aspettaUtente) {
			apriPrimaVoce();
		}
	}

	/** Le pubblicita' sono state viste: la prima voce si apre anche se il menu arriva dopo. */
	public void setAppenaVistiAdd(boolean appenaVistiAdd) {
		this.appenaVistiAdd = appenaVistiAdd;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SharedPreferences prefs = activity.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		final int colore = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + StringUtils.getIdEvento(prefs), Color.BLACK);
		if (eventoInMulti) {
			TextView indietro = (TextView) activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, getListView(), false);
			indietro.setText(R.string.indietro);
			indietro.setTextColor(colore);
			getListView().addFooterView(indietro, null, true);
		}
		new FileFinder(activity) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (result == null || !isAdded()) {
					return;
				}
				try {
					sezioni = MenuDinamicoParser.getSezioni(new WauXMLDomParser(new FileInputStream(result)), activity);
					setListAdapter(new ArrayAdapter<Sezione>(activity, android.R.layout.simple_list_item_1, sezioni) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							TextView riga = (TextView) super.getView(position, convertView, parent);
							riga.setTextColor(colore);
							Drawable icona = getItem(position).getIcona();
							if (icona != null) {
								icona = icona.mutate();
								icona.setColorFilter(colore, PorterDuff.Mode.SRC_ATOP);
							}
							riga.setCompoundDrawablesRelativeWithIntrinsicBounds(icona, null, null, null);
							return riga;
						}
					});
					if (creatoSuNotifica) {
						cliccatoPrimo = true;
						((ContainerActivity) activity).apriNotifica(activity);
					} else {
						apriPrimaVoce();
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute("MENU_EVENTO");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (position >= sezioni.size()) {
			activity.finish();
			return;
		}
		l.setItemChecked(position, true);
		new MenuDinamicoGestoreClick(activity, onScelta).faiClick(sezioni.get(position));
	}

	private void apriPrimaVoce() {
		if (!cliccatoPrimo && (!aspettaUtente || appenaVistiAdd)) {
			simulaClickSulPrimoElemento(true);
		}
	}

	/**
	 * Apre la prima voce del menu; con ancheProgramma false la prima che non e' il programma. Se il menu
	 * non e' ancora caricato non fa nulla: all'arrivo la prima voce si apre se le pubblicita' sono finite.
	 */
	public void simulaClickSulPrimoElemento(boolean ancheProgramma) {
		if (sezioni == null) {
			return;
		}
		for (int i = 0; i < sezioni.size(); i++) {
			Sezione.TipoSezione tipo = sezioni.get(i).getTipoSezione();
			if (ancheProgramma || (tipo != Sezione.TipoSezione.PROGRAMMA && tipo != Sezione.TipoSezione.PROGRAMMA_CARTACEO)) {
				cliccatoPrimo = true;
				onListItemClick(getListView(), null, i, i);
				return;
			}
		}
	}
}
