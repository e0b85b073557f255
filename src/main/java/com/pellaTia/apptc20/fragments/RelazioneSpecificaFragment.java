/*
 * Builds the detail view of one relazione from the fragment's arguments bundle: title, speaker,
 * date with time, room label and a favourite star backed by GestoreRelazioniPreferite. The speaker
 * image is loaded only when a non-empty "url" argument is present. The map button and the options
 * menu come from static helpers of ProgrammaRelazioneContainerFragment. Both setters have to run
 * before the view and the menu are created, because schedeList is read in onCreateView and
 * mostraHelp in onCreateOptionsMenu.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.preferiti.RelazioniPreferiteAdapter;

import org.w3c.dom.NodeList;

/**
 * One relazione from its arguments: title, speaker and photo, day and time, room, favourite star.
 */
public class RelazioneSpecificaFragment extends Fragment {

	/**
	 * Passed to the shared menu builder; it stays false when setMostraHelp is never called.
	 */
	private Boolean mostraHelp = false;
	private NodeList schedeList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the framework never invokes onCreateOptionsMenu, so the shared menu
		// would not be built.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.relazione_specifica_layout, container, false);
		// A bundle is required here, because a null bundle fails on the first getString.
		Bundle args = getArguments();
		((TextView) v.findViewById(R.id.titolo_relazione)).setText(args.getString("titolo"));
		((TextView) v.findViewById(R.id.relatore)).setText(args.getString("relatore"));
		((TextView) v.findViewById(R.id.relazione_data_e_ora)).setText(args.getString("data")+"  "+args.getString("orario"));
		((TextView) v.findViewById(R.id.relazione_sala)).setText(getString(R.string.sala)+": "+args.getString("sala"));
		RelazioniPreferiteAdapter.impostaStella((CheckBox) v.findViewById(R.id.cb_star), args.getString("id_relazione"), new GestoreRelazioniPreferite(getActivity()));
		String url = args.getString("url");
		// A null or empty url skips the image call, and the image view keeps whatever the layout
		// gives it.
		if(url!=null && !"".equals(url)) {
			ProgrammaRelazioneContainerFragment.mostraImmagine(getActivity(), (ImageView) v.findViewById(R.id.img_relatore), args.getString("path"), url);
		}
		// schedeList is null here when setSchedeList was not called beforehand, and it is passed
		// on unchanged.
		ProgrammaRelazioneContainerFragment.mostraBottonePlanimetria(this, v, schedeList);
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ProgrammaRelazioneContainerFragment.creaMenu(this, menu, inflater, mostraHelp, "2");
		super.onCreateOptionsMenu(menu, inflater);
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	public void setSchedeList(NodeList schedeList) {
		this.schedeList = schedeList;
	}
}
