/*
 * Extends WauXMLAdapter so that each row with a cb_star CheckBox gets a favourite star tied to the
 * row's _ID_RELAZIONE in GestoreRelazioniPreferite. The static impostaStella is also used by
 * RelazioneSpecificaFragment for a single relazione.
 */
package com.pellaTia.apptc20.preferiti;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.HashMap;

/**
 * Rows of relazioni with the favourite star (cb_star) kept in GestoreRelazioniPreferite.
 */
public class RelazioniPreferiteAdapter extends WauXMLAdapter {

	private final IGestorePreferiti gestorePreferiti;

	public RelazioniPreferiteAdapter(Context context, int layout, HashMap<Integer, String> textMap,
			HashMap<Integer, String> imageMap, String idEvento, WauXMLDomParser parser)
			throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException, java.io.IOException {
		super(context, layout, textMap, imageMap, idEvento, parser);
		gestorePreferiti = new GestoreRelazioniPreferite(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		View star = v.findViewById(R.id.cb_star);
		// Rows whose layout has no cb_star, or uses another view type there, are left unchanged.
		if(star instanceof CheckBox)
			impostaStella((CheckBox) star, getItemAttributeValue(position, "_ID_RELAZIONE"), gestorePreferiti);
		return v;
	}

	/** Shows the star of the relazione and toggles it in the favourites on click. */
	public static void impostaStella(final CheckBox cbStar, final String idRelazione, final IGestorePreferiti gestore) {
		// Not focusable, so the list row itself still receives item clicks.
		cbStar.setFocusable(false);
		// The old listener is cleared before setChecked, so setting the state of a recycled view
		// cannot fire a leftover change listener.
		cbStar.setOnCheckedChangeListener(null);
		cbStar.setChecked(gestore.isRelazionePreferita(idRelazione));
		cbStar.setButtonDrawable(cbStar.isChecked() ? R.drawable.bookmark_rel_ok : R.drawable.bookmark_rel_add);
		cbStar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle reads the stored state rather than the checkbox, and the state is
				// read back afterwards, so the check and the drawable always match storage.
				if(gestore.isRelazionePreferita(idRelazione))
					gestore.impostaComeNonPreferita(idRelazione);
				else
					gestore.impostaComePreferita(idRelazione);
				cbStar.setChecked(gestore.isRelazionePreferita(idRelazione));
				cbStar.setButtonDrawable(cbStar.isChecked() ? R.drawable.bookmark_rel_ok : R.drawable.bookmark_rel_add);
			}
		});
	}
}
