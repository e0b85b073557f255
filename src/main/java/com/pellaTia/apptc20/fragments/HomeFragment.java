/*
 * Builds the event home screen. The title and its colour come from shared preferences keys
 * suffixed with the current event id, and the title is also set on the action bar. The image is
 * loaded in two steps: a FileFinder reads the HOME file into the inherited parser, then a second
 * FileFinder fetches the Src of the first resource whose id contains HOME. The personal-data
 * button forwards to the activity through OnDatiPressedListener.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;

/**
 * La home dell'evento: il titolo, l'immagine HOME delle risorse dell'evento e il pulsante dei dati personali.
 */
public class HomeFragment extends BasicFragment {

	/** L'activity che mostra i dati personali. */
	public interface OnDatiPressedListener {
		/**
		 * Both callers in this document pass true.
		 */
		void onDatiPressed(Boolean isAvverti);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_fragment, container, false);
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = StringUtils.getIdEvento(prefs);
		// Each event has its own stored title because the key ends with the event id. A missing
		// title becomes an empty string after Html.fromHtml.
		String titolo = Html.fromHtml(prefs.getString("com.pellaTia.apptc20.titoloEvento" + idEvento, "")).toString();
		TextView titoloTv = (TextView) view.findViewById(R.id.home_titolo);
		titoloTv.setText(titolo);
		// If no colour is stored for the event, the layout's own text colour is kept.
		titoloTv.setTextColor(prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, titoloTv.getCurrentTextColor()));
		if (getActivity().getActionBar() != null) {
			getActivity().getActionBar().setTitle(titolo);
		}
		view.findViewById(R.id.home_dati_personali).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OnDatiPressedListener) getActivity()).onDatiPressed(true);
			}
		});
		// The view is returned before the image arrives; the ImageView is filled later by the
		// download callback.
		caricaImmagine((ImageView) view.findViewById(R.id.home_immagine));
		return view;
	}

	private void caricaImmagine(final ImageView immagine) {
		new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (result == null || !isAdded()) {
					return;
				}
				try {
					setDomParser(new WauXMLDomParser(new FileInputStream(result)));
					// The children of RisorseEvento are wrapped in their own parser with no sort
					// field and no filter, so they are scanned in document order.
					WauXMLDomParser risorse = new WauXMLDomParser(getDomParser().getDirectChildChildNodes("RisorseEvento"), null, null, null);
					for (int i = 0; i < risorse.getItemsLength(); i++) {
						String idRis = risorse.getItemIdByIndex(i);
						Node src = risorse.getChildWithName(risorse.getItem(idRis), "Src");
						// The first resource whose id contains HOME and has a Src wins, and break
						// stops any further downloads.
						if (idRis.contains("HOME") && src != null) {
							new FileFinder(getActivity()) {
								@Override
								protected void onPostExecute(File file) {
									super.onPostExecute(file);
									// If the image file is not found, the ImageView keeps whatever
									// the layout gave it.
									if (file != null) {
										immagine.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
									}
								}
							}.execute(Html.fromHtml(src.getTextContent()).toString());
							break;
						}
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute("HOME");
	}
}
