/*
 * Builds a plan card: the stand fields become bold name-value lines above the description, and the
 * plan image is loaded with a marker at the given point.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pellaTia.apptc20.commons.R;

import java.util.ArrayList;

/**
 * La planimetria di uno stand: plan_titolo, l'immagine plan_URL con il punto plan_centerX/plan_centerY,
 * i campi dello stand (plan_campi, coppie nome-valore) e plan_descrizione.
 */
public class PlanFragment extends Fragment {

	@Override
	@SuppressWarnings("unchecked")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.scheda_layout, container, false);
		Bundle b = getArguments();
		StringBuilder testo = new StringBuilder();
		ArrayList<String[]> campi = (ArrayList<String[]>) b.getSerializable("plan_campi");
		if (campi != null) {
			for (String[] campo : campi) {
				// Empty values and the Titolo field are skipped, the title being shown on its own:
				// ["Stand","B12"] gives "<b>Stand</b>: B12<br/>".
				if (!TextUtils.isEmpty(campo[1]) && !"Titolo".equals(campo[0]))
					testo.append("<b>").append(campo[0]).append("</b>: ").append(campo[1]).append("<br/>");
			}
		}
		if (b.getString("plan_descrizione") != null)
			testo.append("<br/>").append(b.getString("plan_descrizione"));
		// No image is passed here because the plan image is loaded below with its marker.
		MULTISchedaFragment.mostraScheda(v, b.getString("plan_titolo"), testo.toString(), null);
		float[] punto = null;
		try {
			punto = new float[]{Float.parseFloat(b.getString("plan_centerX")), Float.parseFloat(b.getString("plan_centerY"))};
		} catch (Exception e) {
			punto = null;
		}
		MULTISchedaFragment.caricaImmagine((ImageView) v.findViewById(R.id.scheda_immagine), b.getString("plan_URL"), punto);
		return v;
	}
}
