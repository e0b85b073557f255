/*
 * Static helpers for Android screens: they show or hide an action bar and a toolbar view together,
 * and convert dp to whole pixels using the context's display metrics.
 */
package com.pellaTia.utils;

import android.app.ActionBar;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;

public class LayoutUtils {

	/**
	 * Either argument may be null, and only the non-null ones are changed.
	 */
	public static void showActionBar(ActionBar actionBar, View toolbar) {
		if (actionBar != null)
			actionBar.show();
		if (toolbar != null)
			toolbar.setVisibility(View.VISIBLE);
	}

	public static void hideActionBar(ActionBar actionBar, View toolbar) {
		if (actionBar != null)
			actionBar.hide();
		if (toolbar != null)
			toolbar.setVisibility(View.GONE);
	}

	/**
	 * Rounds to the nearest pixel; for example, 10 dp at density 1.5 gives 15.
	 */
	public static int getPixelFromDp(Context context, float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}
}
