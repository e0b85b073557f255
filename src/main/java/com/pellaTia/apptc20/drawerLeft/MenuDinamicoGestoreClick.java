/*
 * Turns a menu Sezione into the screen it opens. apriSezione fills a Bundle with the event id
 * (read from shared preferences once, in the constructor), the section id and the
 * collapsible-categories flag. It then picks a fragment by TipoSezione and hands it to the
 * MenuDinamicoSceltaSelezionata callback. Some types open later: paper-program entries after the
 * program is refreshed, LIVE after the survey file is found, and WEB through an OpenUrlTask that
 * is started at once and returned. faiClick keeps that task in the static urlTask, which is shared
 * across instances.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.fragments.EspositoriIntermedioFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.InformazioniDettaglioFragment;
import com.pellaTia.apptc20.fragments.LuoghiIntermedioFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.ProgrammaFragment;
import com.pellaTia.apptc20.fragments.SurveyDomandeContainerFragment;
import com.pellaTia.apptc20.fragments.TelevoterSessioneFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.social.ContattiFragment;
import com.pellaTia.apptc20.utils.OpenUrlTask;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;

/**
 * Apre la schermata di una voce del menu dell'evento (drawer o pannello a bottoni) attraverso
 * MenuDinamicoSceltaSelezionata. Le voci WEB passano da OpenUrlTask, tenuto in urlTask per il ritorno
 * della scansione del barcode.
 */
public class MenuDinamicoGestoreClick {

	/**
	 * Static, so it outlives the instance built for each click. faiClick overwrites it only when a
	 * WEB section returns a task, so a later non-WEB click leaves the previous task in place.
	 */
	public static OpenUrlTask urlTask;

	private final Activity activity;
	private final MenuDinamicoSceltaSelezionata onScelta;
	private final String idEvento;

	public MenuDinamicoGestoreClick(Activity activity, MenuDinamicoSceltaSelezionata onScelta) {
		this.activity = activity;
		this.onScelta = onScelta;
		SharedPreferences prefs = activity.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Read once here; every Bundle built by this instance carries this id.
		this.idEvento = StringUtils.getIdEvento(prefs);
	}

	public void faiClick(Sezione sezione) {
		OpenUrlTask task = apriSezione(sezione);
		if (task != null) {
			urlTask = task;
		}
	}

	/** Apre la sezione; per una voce WEB restituisce il suo OpenUrlTask. */
	public OpenUrlTask apriSezione(final Sezione sezione) {
		Bundle b = new Bundle();
		b.putString("idEvento", idEvento);
		b.putString("idSezioneEvento", sezione.getIdSezioneEvento());
		b.putString("fCategorieCollassabili", sezione.getfCategorieCollassabili());
		Fragment frag = null;
		// Only the exact string "1" turns help on, while "0" or null leave it off. Only the
		// PROGRAMMA and LIVE branches use it.
		boolean mostraHelp = "1".equals(sezione.getfHelp());
		switch (sezione.getTipoSezione()) {
			case HOME:
				frag = new HomeFragment();
				break;
			case DATI_PERSONALI:
				((HomeFragment.OnDatiPressedListener) activity).onDatiPressed(true);
				break;
			case INFORMAZIONI:
				frag = new MULTIListaFragment();
				((MULTIListaFragment) frag).setInfoEvento(true);
				break;
			case INFORMAZIONE:
				frag = new InformazioniDettaglioFragment();
				b.putString("idInfo", sezione.getParam2());
				break;
			case LUOGHI:
				frag = new LuoghiIntermedioFragment();
				break;
			case ESPOSITORI:
				frag = new EspositoriIntermedioFragment();
				b.putString("ordinamento", sezione.getParam2());
				break;
			case NEWS_EVENTO:
				frag = new NewsFragment();
				break;
			case PROGRAMMA:
				frag = new ProgrammaFragment();
				((ProgrammaFragment) frag).setMostraHelp(mostraHelp);
				// Outside ContainerActivity an empty serial number is passed.
				b.putString("serialNumber", activity instanceof ContainerActivity ? ((ContainerActivity) activity).getSerialNumber() : "");
				break;
			case PROGRAMMA_CARTACEO:
				frag = new MenuProgrammaFragment();
				break;
			case PROGRAMMA_CARTACEO_ORARIO:
			case PROGRAMMA_CARTACEO_SALE:
			case PROGRAMMA_CARTACEO_FACULTY:
			case PROGRAMMA_CARTACEO_SINOTTICO:
			case PROGRAMMA_CARTACEO_TAG:
			case PROGRAMMA_CARTACEO_AGENDA:
				// These six types leave frag null, so apri below does nothing; the fragment
				// reaches the callback later, from apriProgrammaCartaceo.
				apriProgrammaCartaceo(sezione.getTipoSezione(), b);
				break;
			case LIVE:
				apriSurvey(b, mostraHelp);
				break;
			case TELEVOTER:
				frag = new TelevoterSessioneFragment();
				break;
			case CHAT:
				frag = new ContattiFragment();
				break;
			case WEB:
				// WEB returns before apri, so the Bundle is not used; the task takes the section's
				// URL and flags directly.
				return apriWeb(sezione);
			default:
				// Types without a case, such as DOCUMENTI or EPOSTER, are only logged: frag stays
				// null and nothing opens.
				Log.i("MENU", "Sezione senza schermata: " + sezione.getTipoSezione());
		}
		apri(frag, b);
		return null;
	}

	private void apri(Fragment frag, Bundle b) {
		// A null fragment means the type either opens nothing here or opens asynchronously.
		if (frag != null) {
			frag.setArguments(b);
			onScelta.onSceltoFrammento(frag, null);
		}
	}

	private OpenUrlTask apriWeb(Sezione sezione) {
		// Html.fromHtml turns entities such as &amp; back into characters before the URL is used;
		// a null URL becomes the empty string.
		String url = Html.fromHtml(sezione.getUrl() == null ? "" : sezione.getUrl()).toString();
		final String fRememberBarcode = sezione.getF_remember_barcode();
		final String barcodeMessage = sezione.getBarcode_message();
		// The task calls goToWebPageFragment when it shows the page in the app, and that method
		// builds the WebPageFragment here with the task's final URL.
		OpenUrlTask task = new OpenUrlTask(activity, url, sezione.getF_link_esterni(), sezione.getF_check_url(), sezione.getError_message(), fRememberBarcode, barcodeMessage) {
			@Override
			protected void goToWebPageFragment() {
				WebPageFragment frag = new WebPageFragment(getUrl());
				frag.fRememberBarcode = fRememberBarcode;
				// barcodeMessage is a static field of WebPageFragment, so it applies to every
				// instance, while fRememberBarcode is set on this fragment only.
				WebPageFragment.barcodeMessage = barcodeMessage;
				onScelta.onSceltoFrammento(frag, null);
			}
		};
		// Started before returning, so the caller and urlTask get a task that is already running.
		task.execute();
		return task;
	}

	/** Le voci PC_*: lo schermo del programma cartaceo, dopo averlo aggiornato nel database. */
	private void apriProgrammaCartaceo(final Sezione.TipoSezione tipo, final Bundle b) {
		// The Runnable runs after aggiornaProgramma finishes and captures the Bundle built in
		// apriSezione.
		MenuProgrammaFragment.aggiornaProgramma(activity, idEvento, new Runnable() {
			@Override
			public void run() {
				// The enum name, e.g. PROGRAMMA_CARTACEO_SALE, chooses the screen. putAll needs
				// creaFrammento to have set arguments, otherwise getArguments() is null.
				Fragment frag = MenuProgrammaFragment.creaFrammento(tipo.name(), null, null);
				frag.getArguments().putAll(b);
				onScelta.onSceltoFrammento(frag, null);
			}
		});
	}

	/** La voce LIVE apre il primo questionario dell'evento. */
	private void apriSurvey(final Bundle b, final boolean mostraHelp) {
		new OnlineFinder(activity) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// If no survey file is found, nothing opens and no message is shown.
				if (result == null) {
					return;
				}
				try {
					WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
					if (parser.getItemsLength() > 0) {
						Node survey = parser.getItems().item(0);
						SurveyDomandeContainerFragment frag = new SurveyDomandeContainerFragment();
						// Only the first survey item is used. Its Domande children become a new
						// parser sorted by _N_ORDINE.
						frag.setDomParser(new WauXMLDomParser(parser.getChildWithName(survey, "Domande").getChildNodes(), new String[]{"_N_ORDINE"}, null, null));
						frag.setMostraHelp(mostraHelp);
						b.putString("idSurvey", parser.getChildWithName(survey, "_ID_SURVEY").getTextContent());
						// This runs after apriSezione has already returned null, so the fragment
						// reaches the callback from here.
						apri(frag, b);
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute("SURVEY");
	}
}
