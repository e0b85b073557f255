/*
 * Fills the card layout with a title, an HTML body and an image. The static helpers are also used
 * by the place and plan screens. Images are resolved to a URL and a cache file name, fetched by
 * FileFinder and, when a point is given, marked with a red dot before display.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;

import java.io.File;

/** La scheda di una voce: argomenti Titolo, Contenuto (html) e url dell'immagine. */
public class MULTISchedaFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.scheda_layout, container, false);
		Bundle b = getArguments();
		mostraScheda(v, b.getString("Titolo"), b.getString("Contenuto"), b.getString("url"));
		return v;
	}

	/** Riempie scheda_layout: titolo, testo html (con i link attivi) e immagine, se c'e'. */
	static void mostraScheda(View v, String titolo, String html, String immagine) {
		((TextView) v.findViewById(R.id.scheda_titolo)).setText(titolo == null ? "" : Html.fromHtml(titolo).toString());
		TextView testo = (TextView) v.findViewById(R.id.scheda_testo);
		testo.setText(html == null ? "" : Html.fromHtml(html));
		// Without LinkMovementMethod the links in the HTML would show but not react to taps.
		testo.setMovementMethod(LinkMovementMethod.getInstance());
		caricaImmagine((ImageView) v.findViewById(R.id.scheda_immagine), immagine);
	}

	/** Mostra l'immagine al percorso dato (sul server o un indirizzo intero), scaricata una volta. */
	static void caricaImmagine(ImageView img, String percorso) {
		caricaImmagine(img, percorso, null);
	}

	/** Come sopra; con punto (x, y in pixel dell'immagine) vi disegna il segnaposto. */
	static void caricaImmagine(final ImageView img, String percorso, final float[] punto) {
		// A null or blank path leaves the layout's image untouched.
		if (percorso == null || "".equals(percorso.trim()))
			return;
		percorso = percorso.trim();
		// A path without "://" is taken as relative to the server address in R.string.indirizzo.
		String url = percorso.contains("://") ? percorso : img.getContext().getString(R.string.indirizzo) + percorso;
		// Every character outside letters, digits, dot, underscore and dash becomes an underscore:
		// "img/a b.jpg" gives the file img_img_a_b.jpg in the cache dir.
		String locale = img.getContext().getCacheDir() + File.separator + "img_" + percorso.replaceAll("[^A-Za-z0-9._-]", "_");
		new FileFinder(img.getContext()) {
			@Override
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null && punto != null) {
					// Decoded bitmaps are immutable, so a mutable ARGB_8888 copy is needed to draw
					// on.
					bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
					Paint pennello = new Paint(Paint.ANTI_ALIAS_FLAG);
					pennello.setColor(Color.RED);
					// The point is in image pixels, unscaled; the radius is a fortieth of the
					// width but at least 6, so 800 px gives 20 and 200 px gives 6.
					new Canvas(bitmap).drawCircle(punto[0], punto[1], Math.max(6, bitmap.getWidth() / 40f), pennello);
				}
				if (bitmap != null)
					img.setImageBitmap(bitmap);
			}
		}.execute(locale, url);
	}
}
