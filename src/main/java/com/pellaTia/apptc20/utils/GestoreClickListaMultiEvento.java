package com.pellaTia.apptc20.utils;

import android.app.Activity;
import android.app.Fragment;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.bottomPanel.ClickAppMultiExecutor;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.fragments.MenuListaFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Esegue il click su una voce del menu dell'app con ClickAppMultiExecutor: se c'è una pubblicità il
 * click resta in attesa dell'utente e faiClick() lo riprende.
 */
public class GestoreClickListaMultiEvento {

	private final MenuDinamicoSceltaSelezionata sceltaSelezionata;
	private final Activity activity;
	private final Fragment fragment;
	private boolean aspettaUtente = true;
	private ClickAppMultiExecutor executor;

	public GestoreClickListaMultiEvento(MenuDinamicoSceltaSelezionata sceltaSelezionata, Activity activity, Fragment fragment) {
		this.sceltaSelezionata = sceltaSelezionata;
		this.activity = activity;
		this.fragment = fragment;
		if (fragment instanceof MenuListaFragment)
			((MenuListaFragment) fragment).setGestoreClick(this);
	}

	/** La voce scelta tra gli items del menu: prima l'eventuale pubblicità, poi l'apertura. */
	public void clicca(WauXMLDomParser menu, Node scelto) {
		aspettaUtente = true;
		try {
			String idItem = menu.getChildWithName(scelto, "_ID_ITEM").getTextContent();
			WauXMLDomParser itemParser = new WauXMLDomParser(menu.getItems(), null, "_ID_ITEM", idItem);
			executor = new ClickAppMultiExecutor() {
			};
			executor.invoke(itemParser, activity, fragment, sceltaSelezionata, scelto);
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	public void setAspettaUtente(boolean aspettaUtente) {
		this.aspettaUtente = aspettaUtente;
	}

	/** Riprende il click in attesa (se l'utente non è più atteso). */
	public void faiClick() throws ParserConfigurationException, SAXException, IOException {
		if (executor != null) {
			executor.setAspettaUtente(aspettaUtente);
			executor.clicca();
		}
	}
}
