package com.pellaTia.apptc20.fragments;

/** I luoghi dell'evento (LUOGHI); il tocco apre LuoghiSpecificaFragment. */
public class LuoghiIntermedioFragment extends LuoghiListaFragment {

	@Override
	protected String getSezione() {
		return "LUOGHI";
	}
}
