package com.pellaTia.apptc20.programmaNuovo;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.StringUtils;

/**
 * Attesa del programma cartaceo per una voce PC_* del menu (argomento sezione, ad esempio PC_SALE o
 * PROGRAMMA_CARTACEO_SALE): aggiorna il database, poi lo schermo della voce prende il suo posto.
 */
public class LoadingFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Context context = getActivity().getApplicationContext();
		final String idEvento = StringUtils.getIdEvento(context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE));
		MenuProgrammaFragment.aggiornaProgramma(context, idEvento, new Runnable() {
			@Override
			public void run() {
				if (isAdded() && getActivity() instanceof OnRowSelectedListener) {
					Fragment frammento = MenuProgrammaFragment.creaFrammento(getArguments().getString("sezione"),
							getArguments().getString("tag1"), getArguments().getString("tag2"));
					((OnRowSelectedListener) getActivity()).onFragmentItemSelected(frammento, R.id.fragment_container, null);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout cornice = new FrameLayout(getActivity());
		cornice.addView(new ProgressBar(getActivity()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return cornice;
	}
}
