/*
 * Builds a clickable tile: a RelativeLayout wrapping a centred LinearLayout that holds either an
 * ImageView or a TextView, plus an optional round badge in the top right corner. Setters forward
 * to whichever child exists and silently ignore the other kind. setLayoutParams also shrinks the
 * text until it fits half the tile, and callers place getLayout() in their own hierarchy.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;

public class ButtonWithDrawable {

	/**
	 * Kept for the dimension and drawable lookups in findTextSize and setBackgroundResource.
	 */
	Context context;
	/**
	 * Exactly one of tv and iv is created, chosen by the image flag.
	 */
	private TextView tv;
	/**
	 * Null when no badge text was given.
	 */
	TextView tvNotifica;
	private ImageView iv;
	private LinearLayout innerLayout;
	private RelativeLayout extLayout;

	public ButtonWithDrawable(Context context, View.OnClickListener onClickListener, boolean image, String notifica) {
		this.context = context;
		extLayout = new RelativeLayout(context);
		innerLayout = new LinearLayout(context);
		float scale = context.getResources().getDisplayMetrics().density;
		// 5dp converted to pixels with rounding; at density 2.0 this gives 10 px, and margins use
		// half, 5 px.
		int pixels = (int) (5 * scale + 0.5f);
		if (image) {
			iv = new ImageView(context);
			iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			innerLayout.addView(iv);
		} else {
			tv = new TextView(context);
			tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_molto_grande));
			tv.setGravity(Gravity.CENTER);
			tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			tv.setCompoundDrawablePadding(pixels);
			innerLayout.addView(tv);
		}
		innerLayout.setGravity(Gravity.CENTER);
		// The click listener sits on the inner layout, so the badge and the outer margins do not
		// trigger it.
		innerLayout.setOnClickListener(onClickListener);
		RelativeLayout.LayoutParams paramsLayout = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		paramsLayout.setMargins(pixels/2, pixels/2, pixels/2, pixels/2);
		extLayout.addView(innerLayout, paramsLayout);
		if (notifica != null){
		tvNotifica = new TextView(context);
		tvNotifica.setText(notifica);
		// A 30dp square badge, 60 px at density 2.0.
		int pixForNotif = (int) (30 * scale + 0.5f);
		RelativeLayout.LayoutParams paramsNotifica = new RelativeLayout.LayoutParams(
				pixForNotif, pixForNotif);
		paramsNotifica.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paramsNotifica.addRule(RelativeLayout.ALIGN_TOP, innerLayout.getId());
		paramsNotifica.setMargins(pixels/2, pixels/2, pixels/2, pixels/2);
		tvNotifica.setGravity(Gravity.CENTER);
		tvNotifica.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
		tvNotifica.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				context.getResources().getDimension(R.dimen.testo_medio));

		extLayout.addView(tvNotifica, paramsNotifica);
		} else {
			tvNotifica = null;
		}
	}

	/**
	 * Text size targets half the given height and width. MATCH_PARENT (-1) and WRAP_CONTENT (-2)
	 * halve to 0 and -1, and findTextSize ignores non-positive limits.
	 */
	public void setLayoutParams(LinearLayout.LayoutParams layoutParams) {
		extLayout.setLayoutParams(layoutParams);
		if (tv != null) {
			int width = layoutParams.width;
			int height = layoutParams.height;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, findTextSize((int) (height *0.5f), (int) (width * 0.5f)));

		}
	}

	public void setPadding(int left, int top, int right, int bottom) {
		extLayout.setPadding(left, top, right, bottom);
	}

	/**
	 * Only shrinks: it starts from the current size and drops one pixel at a time while the text
	 * exceeds a positive limit, stopping at testo_molto_piccolo. For example, with a maximum width
	 * of 100 and text 120 px wide, it steps down until the width is 100 or less. Measuring uses a
	 * default Paint, not the TextView's own.
	 */
	private int findTextSize(int maxHeight, int maxWidth) {
		boolean done = false;
		// find the nearest most large size
		Paint textPaint = new Paint();
		Rect bounds = new Rect();
		int mSize = (int) tv.getTextSize();
		String text = tv.getText().toString();
		while (!done) {
			textPaint.setTextSize(mSize);
			textPaint.getTextBounds(text, 0, text.length(), bounds);
			int textHeight = bounds.height();
			int textWidth = bounds.width();

			if ((maxHeight < textHeight && maxHeight > 0) || (maxWidth < textWidth && maxWidth > 0)) {
				if (mSize <= context.getResources().getDimension(R.dimen.testo_molto_piccolo)) {
					done = true;
				} else {
					mSize--;
				}
			} else {
				done = true;
			}
		}
		return mSize;
	}

	public void setBackgroundResource(Drawable background, int coloreP, int coloreS) {
		// setBackground exists from API 16 only, hence the older call below it.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
			innerLayout.setBackground(background); 
		} else {
			innerLayout.setBackgroundDrawable(background);
		}
		if (tvNotifica != null){
			// The badge drawable must be a GradientDrawable; mutate keeps its colour change local
			// to this badge.
			GradientDrawable circle= (GradientDrawable) context.getResources().getDrawable(R.drawable.rounded_corners).mutate();
			circle.setColor(coloreS);
			tvNotifica.setBackground(circle);
			// Drops the alpha: 0x80FF0000 becomes opaque 0xFFFF0000.
			int c = Color.rgb(Color.red(coloreP), Color.green(coloreP), Color.blue(coloreP));
			tvNotifica.setTextColor(c);
		}
	}

	/**
	 * Returns the inner layout's background, the one setBackgroundResource sets.
	 */
	public Drawable getBackground() {
		return innerLayout.getBackground();
	}

	public void setText(String object) {
		if (tv != null) {
			tv.setText(object);
		}

	}

	public void setTextColor(int coloreP) {
		if (tv != null) {
			tv.setTextColor(coloreP);
		}

	}

	public void setImageDrawable(Drawable i) {
		if (iv != null) {
			iv.setImageDrawable(i);
		}

	}

	public void setCompoundDrawable(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		if (tv != null) {
			// Before API 17 the drawables need bounds set by the caller; from 17 intrinsic bounds
			// are used and left/right mean start/end.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				tv.setCompoundDrawables(left, top, right, bottom);
			} else {
				tv.setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
			}
		}
	}

	/**
	 * Both layouts carry the tag, so the inner layout's click listener sees the same tag as the
	 * outer view.
	 */
	public void setTag(Object tag) {
		extLayout.setTag(tag);
		innerLayout.setTag(tag);
	}

	public RelativeLayout getLayout() {
		return extLayout;
	}

}
