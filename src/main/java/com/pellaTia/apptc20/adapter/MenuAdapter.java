package com.pellaTia.apptc20.adapter;

import android.content.Context;

import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.HashMap;

/** Le voci del menu dell'app (menu_app.xml) come righe di una lista; indicizza: indice per lo scorrimento veloce. */
public class MenuAdapter extends WauXMLAdapter {

	public MenuAdapter(Context context, int layout, HashMap<Integer, String> textMap, WauXMLDomParser parser, boolean indicizza) {
		super(context, layout, textMap, parser);
		setIndexingActive(indicizza);
	}
}
