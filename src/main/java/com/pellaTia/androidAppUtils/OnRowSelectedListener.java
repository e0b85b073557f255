package com.pellaTia.androidAppUtils;

import android.app.Fragment;

/** Chi ospita le liste: riceve il frammento da aprire per la riga scelta. */
public interface OnRowSelectedListener {
	void onFragmentItemSelected(Fragment fragment, Integer containerId, String tag);
}
