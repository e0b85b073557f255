/*
 * Shows the ads of one section as a column of image and text views. onCreate starts a FileFinder
 * for the section named by the "tipo" extra. When that file arrives, the parser filters its ads by
 * the _D_INIZIO/_D_FINE columns and by _ID_ITEM. mostraAd then appends views for each remaining ad
 * in document order, and each image is fetched by its own FileFinder.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Mostra le pubblicità in corso della sezione "tipo" (ADVERTISING_APP o ADVERTISING_EVENTO) per l'item
 * "item" ("" = tutte): immagine e testo. Chiudi restituisce RESULT_OK, indietro RESULT_CANCELED.
 */
public class AdsActivity extends Activity implements View.OnClickListener {

	private LinearLayout contenitore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ads_activity);
		contenitore = (LinearLayout) findViewById(R.id.ads_contenitore);
		findViewById(R.id.ads_chiudi).setOnClickListener(this);
		String item = getIntent().getStringExtra("item");
		// Both a missing extra and "" become null before reaching filterTwoDates, so the parser
		// only ever sees one form of "no item".
		final String filtroItem = item == null || "".equals(item) ? null : item;
		new FileFinder(this) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// A null file means the section was neither on disk nor downloadable, so the
				// screen stays empty.
				if (result == null)
					return;
				try {
					WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
					parser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", filtroItem);
					NodeList ads = parser.getItems();
					for (int i = 0; i < ads.getLength(); i++)
						mostraAd(parser, ads.item(i));
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute(getIntent().getStringExtra("tipo"));
	}

	private void mostraAd(WauXMLDomParser parser, Node ad) {
		// The ImageView is added before its download starts, so ads keep their XML order even when
		// images arrive late. The HTML-unescaped Src text goes to FileFinder as a single
		// parameter, which resolves it as a section path through XmlUrlCreator.
		Node src = parser.getChildWithName(ad, "Src");
		if (src != null) {
			final ImageView iv = new ImageView(this);
			iv.setAdjustViewBounds(true);
			contenitore.addView(iv);
			new FileFinder(this) {
				@Override
				protected void onPostExecute(File file) {
					super.onPostExecute(file);
					if (file != null)
						iv.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
				}
			}.execute(Html.fromHtml(src.getTextContent()).toString());
		}
		Node testo = parser.getChildWithName(ad, "_TESTO");
		if (testo != null) {
			TextView tv = new TextView(this);
			tv.setText(Html.fromHtml(testo.getTextContent()));
			contenitore.addView(tv);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the close button is registered with this listener, so every click here finishes
		// with RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}
}
