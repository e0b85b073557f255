/*
 * Turns a tap on an item, described by an XML item parser, into the screen or action its _TIPO
 * field names. invoke stores the context, parser, selection callback and chosen node in fields,
 * then fetches the advertising list. If an ad for this item's _ID_ITEM survives the date filter,
 * it starts AdsActivity through the calling fragment. Otherwise it clears the wait flag and calls
 * clicca. clicca builds a fragment, starts a download or opens a URL for the item's type, and
 * openFrag logs the choice and hands any fragment to the callback. clicca relies on the fields
 * invoke sets and does nothing while aspettaUtente is true.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.fragments.EventiMultiFragment;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.VersionNumberFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.utils.OpenUrlTask;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class ClickAppMultiExecutor {
	/**
	 * Starts true, so clicca has no effect until the flag is cleared, either by invoke when no ad
	 * applies or by a later setAspettaUtente(false).
	 */
	private boolean aspettaUtente=true;
	private Context context;
	private WauXMLDomParser itemParser;
	private MenuDinamicoSceltaSelezionata onSceltoElemento;
	private Node scelto;

	/**
	 * Being static, one task is shared by all instances and every WEB click overwrites it.
	 */
	public static OpenUrlTask urlTask = null;

	/**
	 * controlla se per l'item c'è una pubblicità da mostrare, altrimenti esegue il click
	 * 
	 * @param itemParser
	 * @param context
	 * @param original
	 * @param onSceltoElemento
	 * @param scelto
	 */
	public void invoke(WauXMLDomParser itemParser, Context context,
			final Fragment original, MenuDinamicoSceltaSelezionata onSceltoElemento,
			Node scelto) {
		this.context = context;
		this.itemParser = itemParser;
		this.onSceltoElemento = onSceltoElemento;
		this.scelto = scelto;
		try {
			// Read before the download starts so the anonymous finder can capture it as a final
			// local.
			final String item=itemParser.getDirectChild("_ID_ITEM").getTextContent();
			OnlineFinder finder = new OnlineFinder(context){
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					// A null file means the ad list could not be fetched; the user sees only an
					// error dialog and the item's own action is not carried out.
					if(result!=null){
						WauXMLDomParser parser = null;
						try {
							parser = new WauXMLDomParser(new FileInputStream(result));
							parser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", item);
							// Any entry left after filtering on the two date fields and this item
							// id means an ad applies, so the item's action is left waiting and the
							// flag stays true.
							if (parser.getItemsLength() > 0){//sono in una finestra temporale di validità
								// mostro activity del ad
								Intent inte = new Intent(context, AdsActivity.class);
								inte.putExtra("item", item);
								inte.putExtra("tipo", "ADVERTISING_APP");
								// Started from the fragment so that fragment's onActivityResult
								// receives the result, with request code 0.
								original.startActivityForResult(inte, 0);
							}else{
								setAspettaUtente(false);
								clicca();
							}
						} catch (Exception e) {
							// Reached by any exception in this block, including one thrown by
							// clicca; the downloaded list is deleted and the click is dropped.
							result.delete();
							ContainerActivity.handleException(e);
						}
					}else{
						new AlertDialog.Builder(context)
								.setNeutralButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {}
								}).setMessage(context.getString(R.string.errore_download))
								.create().show();
					}
				}
			};
			finder.execute("ADVERTISING_APP");
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}
	
	/**
	 * dopo che il clic ha valorizzato la variabile aspettuaUtente, chiamo il seguito
	 * @throws SAXException 
	 * @throws IOException 
	 * @throws ParserConfigurationException 
	 */
	public void clicca() throws IOException, SAXException, ParserConfigurationException {
		// While the flag is true the call returns without doing anything.
		if(!isAspettaUtente()){
			
			Fragment frag = null;
			String tipo = itemParser.getDirectChild("_TIPO").getTextContent();
			String id = itemParser.getDirectChild("Id").getTextContent();
			Bundle b = new Bundle();
			// Every branch reuses this bundle, so each opened screen gets the item Id under
			// ID_QUESTO_ITEM.
			b.putString("ID_QUESTO_ITEM", id);

			if (tipo.equals("LUOGHI")) {
				frag = new LuoghiListaFragment();
			}else if (tipo.equals("VIDEO")){
				// "0" plays Src from the app's own server in PlayerFragment; any other value opens
				// Src as a web page. frag stays null, so the final openFrag only logs.
				if("0".equals(itemParser.getDirectChild("TipoCaricamento").getTextContent())){
					startVideo(itemParser);					
				}else{
					startYouTubeVideo(itemParser, b);
				}
			}else if (tipo.equals("EVENTI")) {
				frag = new EventiMultiFragment();
				String idEvento = itemParser.getDirectChild("_CONTENUTO").getTextContent();
				// For events, _F_LINK_ESTERNI is read as the list ordering rather than as a link
				// flag.
				String orderBy = itemParser.getDirectChild("_F_LINK_ESTERNI").getTextContent(); 
				b.putString("idCat", idEvento);
				b.putString("ordinamento", orderBy);
			}else if (tipo.equals("WEB")) {
				String url = Html.fromHtml(itemParser.getDirectChild("_CONTENUTO").getTextContent()).toString();
				String esterno = Html.fromHtml(itemParser.getDirectChild("_F_LINK_ESTERNI").getTextContent()).toString();
				
				// A missing _F_CACHE_BARCODE defaults to "0", so no cached barcode is looked up,
				// and a missing _TESTO_SCANSIONE gives an empty scanner message.
				String fRememberBarcode = itemParser.getDirectChild("_F_CACHE_BARCODE")!=null?Html.fromHtml(itemParser.getDirectChild("_F_CACHE_BARCODE").getTextContent()).toString():"0";
				String barcodeMessage = itemParser.getDirectChild("_TESTO_SCANSIONE")!=null?Html.fromHtml(itemParser.getDirectChild("_TESTO_SCANSIONE").getTextContent()).toString():"";

				
				try {
					SharedPreferences sp = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
					
					// Each placeholder is swapped for its URL-encoded value; for example
					// "x?app=[COD_APP]" with a stored code "A B" becomes "x?app=A+B".
					url = url.replace("[COD_APP]", URLEncoder.encode(sp.getString("com.pellaTia.apptc20.COD_APP",""), "utf-8"));

					String idEvento = StringUtils.getIdEvento(sp);
					
					url = url.replace("[ID_EVENTO]", URLEncoder.encode(idEvento,"utf-8"));

					File fileUtente=null;
					try{
						// getFileUtente throwing NullPointerException is treated as there being no
						// user file.
						fileUtente = GenericUtils.getFileUtente(context,idEvento);
					}catch (NullPointerException npex) {
						//il file utente non esiste
						fileUtente = null;
					}
					if(fileUtente!=null&&fileUtente.exists()){
						try {
							WauXMLDomParser anagraficaParser = new WauXMLDomParser(new FileInputStream(fileUtente));
							// All three values come from the first item of the user file:
							// _COGNOME, _NOME and _EMAIL fill [COGNOME], [NOME] and [USERNAME].
							url = url.replace("[COGNOME]",URLEncoder.encode(Html.fromHtml(anagraficaParser.getChildWithName(anagraficaParser.getItem(anagraficaParser.getItemIdByIndex(0)),"_COGNOME").getTextContent()).toString(), "utf-8"));
							url = url.replace("[NOME]",URLEncoder.encode(Html.fromHtml(anagraficaParser.getChildWithName(anagraficaParser.getItem(anagraficaParser.getItemIdByIndex(0)),"_NOME").getTextContent()).toString(), "utf-8"));
							url = url.replace("[USERNAME]",URLEncoder.encode(Html.fromHtml(anagraficaParser.getChildWithName(anagraficaParser.getItem(anagraficaParser.getItemIdByIndex(0)),"_EMAIL").getTextContent()).toString(), "utf-8"));
						} catch (Exception e) {
							ContainerActivity.handleException(e);
							// A user file that cannot be read counts as none, as below.
							url = url.replace("[COGNOME]",URLEncoder.encode("", "utf-8"));
							url = url.replace("[NOME]",URLEncoder.encode("", "utf-8"));
							url = url.replace("[USERNAME]",URLEncoder.encode("NO_LOGIN", "utf-8"));
						}
					}else{
						// With no user file, the name fields become empty and the username becomes
						// NO_LOGIN.
						url = url.replace("[COGNOME]",URLEncoder.encode("", "utf-8"));
						url = url.replace("[NOME]",URLEncoder.encode("", "utf-8"));
						url = url.replace("[USERNAME]",URLEncoder.encode("NO_LOGIN", "utf-8"));
					}						
				} catch (UnsupportedEncodingException e) {
					ContainerActivity.handleException(e);
				}
								
				// urlTask is static and is replaced on every WEB click, so a barcode result reaches the
				// latest task; the override opens its own URL.
				urlTask = new OpenUrlTask((Activity)context, url, esterno, "0", null, fRememberBarcode,barcodeMessage) {
					@Override
					protected void goToWebPageFragment() {
						Fragment frag = new WebPageFragment(getUrl());
						((WebPageFragment) frag).fRememberBarcode = fRememberBarcode;
						WebPageFragment.barcodeMessage = barcodeMessage;
						// Routes the page through openFrag with this click's bundle, so the item
						// is tagged and logged like the others.
						ClickAppMultiExecutor.this.openFrag(frag, b, tipo, id,null);
					}
				};
				// A URL with a [BARCODE] token cannot be opened until a code is known, so the task
				// is not executed here.
				if(url.contains("[BARCODE]")){
					if ("1".equals(fRememberBarcode)) {//questo item mi dice se cercare nella cache il barcode da sostituire
						SharedPreferences sp = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
						// The cache key is the fixed prefix plus the URL as substituted so far; an
						// empty string means nothing is remembered for it.
						String urlConBarcodePreso = sp.getString("com.pellaTia.apptc20.BARCODE.0."+url, "");
						if("".equals(urlConBarcodePreso)){
							// No remembered URL, so the scanner is started with the item's
							// message.
							GenericUtils.getBarcodeActivity((Activity)context,barcodeMessage );	
						}else{
							// "0" means an internal link: the fragment is set here and opened by
							// the openFrag call at the end. Any other value opens the remembered
							// URL outside the app.
							if ("0".equals(esterno)) {
								// barcode preso e link interno
								frag = new WebPageFragment(urlConBarcodePreso);
								((WebPageFragment) frag).fRememberBarcode = fRememberBarcode;
								WebPageFragment.barcodeMessage = barcodeMessage;
							} else { // link esterno
								Intent inte = new Intent(Intent.ACTION_VIEW,Uri.parse(urlConBarcodePreso));
								context.startActivity(inte);
								// Returning skips the final openFrag, so this path logs no event.
								return;
							}						
						}								
					}else{
						GenericUtils.getBarcodeActivity((Activity)context, barcodeMessage);	
					}
				}else{
					// Without a barcode token the task runs at once.
					urlTask.execute();
				}
				
			} else if (tipo.equals("FOTO")) {
				apriSlideFoto(itemParser);
			} else if (tipo.equals("PDF")) {
				showPdf(itemParser);
			} else if (tipo.equals("LISTA")) {
				// The chosen node's own "item" children become the list's data, so sub-items show
				// without another download.
				NodeList childs =itemParser.getAllChildsWithName(scelto, "item");
				WauXMLDomParser nonFiltratopdp = new WauXMLDomParser(childs, null, null,null);
				frag = new MULTIListaFragment();
				((MULTIListaFragment) frag).setDomParser(nonFiltratopdp);
			} else if (tipo.equals("SCHEDA")) {
				frag = new MULTISchedaFragment();
				b.putString("Titolo", itemParser.getDirectChild("_TITOLO").getTextContent());
				b.putString("Contenuto", itemParser.getDirectChild("_CONTENUTO").getTextContent());
				b.putString("url", itemParser.getDirectChild("FotoURL").getTextContent());
			} else if (tipo.equals("INFORMAZIONI")) {
				frag = new InformazioniCategorieFragment();
			} else if (tipo.equals("NEWS_APP")) {
				frag = new NewsFragment();
			} else if (tipo.equals("CONTROLLO_VERSIONE")){
				frag = new VersionNumberFragment();
			}
			// frag is still null for VIDEO, FOTO, PDF, most WEB paths and unknown types; openFrag
			// then only logs the event.
			openFrag(frag, b, tipo, id,null);
		}
	}
	
	
	
	public boolean isAspettaUtente() {
		return aspettaUtente;
	}

	public void setAspettaUtente(boolean aspettaUtente) {
		this.aspettaUtente = aspettaUtente;
	}


	/**
	 * Logs every type except LISTA, then, if frag is non-null, attaches b and passes it to the
	 * callback. The context must be a TecnoConferenceActivity or the cast fails.
	 */
	private void openFrag(Fragment frag, Bundle b, String tipo, String id, String sectionTag) {
		if (!"LISTA".equals(tipo)){
			SharedPreferences sp = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			String idEvento = sp.getString("com.pellaTia.apptc20.ID_EVENTO", "noIdEvento");
			String categ = "cat";
			// The class check is exact, so a subclass of either activity falls through to the
			// "cat" and "action" defaults. The ContainerActivity category is the stored event id,
			// or "noIdEvento" if none is stored.
			if(context.getClass().equals(AppActivity.class)){
				categ = "APP";
			}else if (context.getClass().equals(ContainerActivity.class)) {
				categ = idEvento;
			}	
			String sez = "action";
			if(context.getClass().equals(AppActivity.class)){
				sez= "MENU";
			}else if(context.getClass().equals(ContainerActivity.class)){
				sez= "INFO";
			}
			((TecnoConferenceActivity) context).logEvent(id, categ, sez, 1);		
		}
		if (frag != null) {
			if(b!=null){
				frag.setArguments(b);
			}
			// When the activity's layout contains sliding_layout, non-LISTA items get the "schermo
			// intero" tag. Otherwise the caller's sectionTag passes through, and every call here
			// passes null.
			boolean doppioPan = !"LISTA".equals(tipo) && ((Activity)context).findViewById(R.id.sliding_layout) != null;
			if (doppioPan){
				sectionTag = "schermo intero";
			}
			onSceltoElemento.onSceltoFrammento(frag,sectionTag);
		}
	}
	
	
	private void apriSlideFoto(WauXMLDomParser itemParser) {
		// FotoURL holds a photo category id that is appended to the base address from
		// R.string.indirizzo.
		String idCategoriaFoto = Html.fromHtml(itemParser.getDirectChild("FotoURL").getTextContent()).toString();		
		String indirizzo = context.getResources().getString(R.string.indirizzo) + idCategoriaFoto;

		new UrlConnectionTask<String>(context){
			@Override
			protected String processResponse(InputStream in) {
				try {
					// The fragment is built and handed to the callback inside processResponse.
					// Parse errors go to handleException, and the method returns null either way.
					WauXMLDomParser nonFiltratopdp = new WauXMLDomParser(in);
					Fragment phFrag = new PhotoPager2();
				    ((PhotoPager2) phFrag).setParser(nonFiltratopdp);
				    Bundle addArgs = new Bundle();
				    addArgs.putString("url", "menu_foto.do?fun=getImg&_ID_FOTO=");
				    // The pager opens on the first photo and receives this relative path as its
				    // image address prefix.
				    addArgs.putInt("position", 0);
				    phFrag.setArguments(addArgs);
					onSceltoElemento.onSceltoFrammento(phFrag,null);
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				return null;
			}			
		}.execute(indirizzo);
	}
	
	
	private void startVideo(WauXMLDomParser itemParser) {
		Fragment frag = new PlayerFragment();
		// Src is relative and is prefixed with the same base address used for photos and PDFs.
		String indirizzo = context.getResources().getString(R.string.indirizzo) + Html.fromHtml(itemParser.getDirectChild("Src").getTextContent()).toString();
		Bundle bund = new Bundle();
		bund.putString("indirizzo", indirizzo);
		frag.setArguments(bund );
		onSceltoElemento.onSceltoFrammento(frag, null);
	}
	
	
	private void startYouTubeVideo(WauXMLDomParser itemParser, Bundle b) {
		// Unlike startVideo, Src is used unchanged as a complete address.
		String  indirizzo = Html.fromHtml(itemParser.getDirectChild("Src").getTextContent()).toString();
		Fragment frag = new WebPageFragment(indirizzo);
		frag.setArguments(b);
		onSceltoElemento.onSceltoFrammento(frag, null);
	}
	
	
	private void showPdf(WauXMLDomParser itemParser) {
		final String idPdf = itemParser.getDirectChild("_ID_ITEM").getTextContent();
		String file = itemParser.getDirectChild("Src").getTextContent();
		String indirizzo = context.getResources().getString(R.string.indirizzo) + Html.fromHtml(file).toString();
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.show();
		// Saved as pdf/pdf_<_ID_ITEM>.pdf under the external cache dir; for example item 42 is
		// written to .../pdf/pdf_42.pdf, so reopening an item reuses the same name.
		new HttpToFileTask(context.getExternalCacheDir().getAbsolutePath()+File.separator+"pdf","pdf_"+idPdf+".pdf",context,false){
			@Override
			protected void doWithFile(File fi) throws Exception{
				// A content URI from the app's FileProvider, with authority package name plus
				// ".fileprovider"; the read-permission flag below lets the viewer open it.
				Uri path = FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", fi);
				Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(path, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                dialog.dismiss();
                // consente di passare un Uri file:// ad altre app
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    try{
                        // Looked up by reflection; if that fails, the stack trace is printed and
                        // the viewer is still started.
                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                        m.invoke(null);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException  e) {
					// Shown when no installed app can handle application/pdf.
					Toast.makeText(context, "No Application Available to View PDF",Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(indirizzo);		
	}
	
}
