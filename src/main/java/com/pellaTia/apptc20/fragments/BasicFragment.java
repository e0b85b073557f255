/*
 * Base fragment that keeps the WauXMLDomParser with its section's parsed data, for subclasses to
 * set and read.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;

import com.pellaTia.apptc20.xml.WauXMLDomParser;

/** Frammento con i dati della sua sezione. */
public class BasicFragment extends Fragment {

	protected WauXMLDomParser domParser;

	public WauXMLDomParser getDomParser() {
		return domParser;
	}

	public void setDomParser(WauXMLDomParser domParser) {
		this.domParser = domParser;
	}
}
