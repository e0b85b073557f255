/*
 * Caches typefaces read from the app assets in a static map keyed by asset path, so later calls
 * for the same path reuse the stored Typeface.
 */
package com.pellaTia.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontManager {

	private static final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

	/** Il font dagli asset (es. "fonts/fa-regular-400.ttf"), caricato una volta sola. */
	public static Typeface getTypeface(Context context, String percorso) {
		Typeface font = fonts.get(percorso);
		if (font == null) {
			font = Typeface.createFromAsset(context.getAssets(), percorso);
			fonts.put(percorso, font);
		}
		return font;
	}
}
