/*
 * Shows the app name with its version name and code in the shared scheda layout, through
 * MULTISchedaFragment.mostraScheda.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.apptc20.commons.R;

/** Il nome e il numero della versione dell'app. */
public class VersionNumberFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.scheda_layout, container, false);
		String versione = "";
		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			// versionName and versionCode fill the versione format string. If the package lookup
			// fails, the exception text is shown instead.
			versione = getString(R.string.versione, info.versionName, info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			versione = e.toString();
		}
		MULTISchedaFragment.mostraScheda(v, getString(R.string.app_name), versione, null);
		return v;
	}
}
