/*
 * Reads the downloaded list of changed sections and maps each item's _COD_SEZIONE to a
 * Sezione.TipoSezione. It starts an OnlineFinder task for each section, and the centre notifies
 * its listeners only when that task returns a file. Nothing is read unless an update date for the
 * current event already existed when the fetcher was built.
 */
package com.pellaTia.apptc20.datafetch;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;

/**
 * Legge l'elenco delle sezioni cambiate (_COD_SEZIONE di ogni item), riscarica il file locale di
 * ciascuna e lo comunica alla centrale. La prima risposta, senza data di ultimo aggiornamento,
 * fissa solo la data.
 */
public class FetcherDatiCambiati extends DataFetcher {

	private final CentraleNotificheDatiCambiati centrale;
	private final boolean conDataPrecedente;

	public FetcherDatiCambiati(Context context, String dataUrl, CentraleNotificheDatiCambiati centrale) {
		super(dataUrl, new File(context.getFilesDir(), "dati_cambiati.xml").getAbsolutePath(), context, false, dataUrl);
		this.centrale = centrale;
		SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The date key ends with the event id, or appMULTI when no event is stored; this check
		// runs once, in the constructor.
		conDataPrecedente = prefs.getString("com.pellaTia.apptc20.UPDATE_DATE" + prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI"), null) != null;
	}

	@Override
	protected void doWithFile(File file) throws Exception {
		if (!conDataPrecedente) {
			return;
		}
		WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(file));
		for (int i = 0; i < parser.getItemsLength(); i++) {
			Node codice = parser.getChildWithName(parser.getItems().item(i), "_COD_SEZIONE");
			if (codice == null) {
				continue;
			}
			final Sezione.TipoSezione tipo;
			try {
				// valueOf needs the exact name of an enum constant; unknown codes are logged and
				// skipped.
				tipo = Sezione.TipoSezione.valueOf(codice.getTextContent());
			} catch (IllegalArgumentException e) {
				Log.e("DATI_CAMBIATI", "sezione sconosciuta: " + codice.getTextContent());
				continue;
			}
			new OnlineFinder(context) {
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					// Listeners are told only when the task returns a file.
					if (result != null) {
						centrale.notificaSezioneCambiata(tipo);
					}
				}
			}.execute(tipo.name());
		}
	}
}
