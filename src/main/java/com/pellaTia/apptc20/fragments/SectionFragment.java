package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

/**
 * Lista di una sezione (layout section_fragment): le schede in alto, la lista (MyListView) che si
 * aggiorna trascinando in basso, i bottoni sinottico e situazione sale (nascosti finche' servono).
 */
public class SectionFragment extends ListFragment {

	protected WauXMLDomParser domParser;
	protected OnRowSelectedListener mCallback;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	private TabLayout tabLayout;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnRowSelectedListener)
			mCallback = (OnRowSelectedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.section_fragment, container, false);
		tabLayout = (TabLayout) v.findViewById(R.id.section_tabs);
		mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.section_swipe);
		mSwipeRefreshLayout.setEnabled(getRefreshingEnabled());
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshContent();
			}
		});
		return v;
	}

	/** Riscarica i dati della sezione; chi lo ridefinisce ferma lo spinner quando ha finito. */
	protected void refreshContent() {
		mSwipeRefreshLayout.setRefreshing(false);
	}

	protected boolean getRefreshingEnabled() {
		return false;
	}

	public WauXMLDomParser getDomParser() {
		return domParser;
	}

	public void setDomParser(WauXMLDomParser domParser) {
		this.domParser = domParser;
	}

	/** Una scheda per etichetta (l'etichetta e' anche il tag), testo e indicatore nel colore principale; visibili se ce ne sono. */
	public void createTabs(String[] etichette, int colorePrincipale, int coloreSfondo) {
		if (tabLayout == null)
			return;
		tabLayout.removeAllTabs();
		tabLayout.setVisibility(etichette.length > 0 ? View.VISIBLE : View.GONE);
		for (String etichetta : etichette)
			tabLayout.addTab(tabLayout.newTab().setText(etichetta).setTag(etichetta));
		tabLayout.setBackgroundColor(coloreSfondo);
		tabLayout.setTabTextColors(ColorStateList.valueOf(colorePrincipale));
		tabLayout.setSelectedTabIndicatorColor(colorePrincipale);
	}

	public void setTabListener(TabLayout.OnTabSelectedListener listener) {
		if (tabLayout == null)
			return;
		tabLayout.clearOnTabSelectedListeners();
		tabLayout.addOnTabSelectedListener(listener);
	}

	public TabLayout.Tab getTab(int indice) {
		return tabLayout == null ? null : tabLayout.getTabAt(indice);
	}

	public TabLayout getTabLayout() {
		return tabLayout;
	}

	public void setTabVisible(boolean visibile) {
		if (tabLayout != null)
			tabLayout.setVisibility(visibile ? View.VISIBLE : View.GONE);
	}
}
