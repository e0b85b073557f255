/*
 * Decides, at startup or when reopened for a given event, which screen the app opens next, and
 * records event settings in the shared preferences file "com.pellaTia.apptc20". Without an event
 * id in the launching intent, the ad feed download and the MULTIMenu check run side by side. The
 * MULTIMenu result picks the EVENTI or MULTIApp feed, whose flags are stored and packed into
 * parametri. The two paths join through aspettaUtente and parametri, so whichever finishes second
 * calls lanciaActivityPrincipale. With an event id, the ad step is skipped and the EVENTI feed
 * alone drives the launch, which picks the login, app or container activity, copies notification
 * extras and closes this screen.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;

public class PreLoginActivity extends Activity{
    /**
     * Passed on to the next screen as the eventoInMulti extra; true when this screen was opened
     * with an event id.
     */
    private boolean inMultiEvento=false;
    /**
     * Stays true while the ad step is pending; the login callback launches directly only once it
     * is false, otherwise the ad step launches later using parametri.
     */
    private boolean aspettaUtente=true;
    /**
     * Placeholder stored as username, and as e-mail when none is saved, for events that need no
     * login.
     */
    public static final String NO_LOGIN_USER="NO_LOGIN";
    public static final int THIS_APP_REQUEST_CODE=15;
    /**
     * Launch flags saved by the login check in the order multi, login required, registration,
     * access code, token; null until that check finishes.
     */
    private Boolean[] parametri;
    /**
     * True when a 1280 by 800 dp screen was found in portrait; while true,
     * lanciaActivityPrincipale builds its intent but neither starts it nor finishes this activity.
     */
    private Boolean devoGirare=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float logicalDensity = metrics.density;
        // Converting pixels to dp makes the size check independent of density: for example 1600 by
        // 2560 pixels at density 2.0 gives 800 by 1280 dp.
        float dpHeight = metrics.heightPixels / logicalDensity;
        float dpWidth = metrics.widthPixels / logicalDensity;
        if((dpHeight==1280 && dpWidth==800) || (dpWidth==1280 && dpHeight==800)){
        	//GRANDI GIA !!
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	// Only the portrait variant, with height 1280 dp, still has to rotate, so only it sets
        	// devoGirare.
        	devoGirare=dpHeight==1280;
        }
        
        setContentView(R.layout.pre_login_layout);
        
        Intent intentLanciante=getIntent();
        String idEvento=null;
        SharedPreferences settings = this.getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
        if(intentLanciante!=null){
        	idEvento= intentLanciante.getStringExtra("idEvento");
        	Editor ed = settings.edit();
        	// The id is written even when null; the Android editor treats a null string as removal
        	// of the key, so no event id from an earlier run is kept.
        	ed.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento);
        	ed.commit();
        }
        if(idEvento!=null ){
        	// GenericUtils.propagaUtenti is set by controllaLogin on the multi path, and decides
        	// here whether the credentials saved under suffix "0" are copied to this event's
        	// suffix.
        	if(GenericUtils.propagaUtenti){
        		//queste credenziali hanno senso solo se i due eventi non sono diversi per propagazione utenti
        		String usernameSalvato = settings.getString(this.getString(R.string.username_salvato)+ "0", "");
        		String passwordSalvata = settings.getString(this.getString(R.string.password_salvata)+ "0", "");
        		Editor ed = settings.edit();
        		ed.putString(this.getString(R.string.username_salvato)+ idEvento, usernameSalvato);
        		ed.putString(this.getString(R.string.password_salvata)+ idEvento, passwordSalvata);
        		ed.commit();
        	}
        	
        	// Cleared before the check starts because no ad step runs on this path, so the login
        	// callback launches on its own.
        	aspettaUtente=false;
        	//NON è IL PRIMO AVVIO MA è IN MULTI !!
        	controllaLogin(false,idEvento);
        	inMultiEvento=true;
        }else{
        	//SOLO IL PRIMO AVVIO
            controllaMulti();
            downloadAds();
        }
    }
    /**
     * Downloads the advertising feed. If any item is still inside its start and end dates,
     * AdsActivity is shown with request code 10; otherwise, or when the file cannot be read, the
     * screen launches with the stored flags. A failed download shows a dialog and closes the
     * activity.
     */
    private void downloadAds(){
    	new OnlineFinder(this){
 			protected void onPostExecute(File result) {
 				super.onPostExecute(result);
 				if(result!=null && result.exists()){
 					WauXMLDomParser wauFileParser;
 					try {
 						wauFileParser = new WauXMLDomParser(new FileInputStream(result));
 						wauFileParser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", null);
 						if(wauFileParser.getItemsLength()>0){
 					    	Intent intent = new Intent(PreLoginActivity.this,AdsActivity.class);
 					    	
 					    	intent.putExtra("item", "");
 					    	intent.putExtra("tipo", "ADVERTISING_APP");
 					    	PreLoginActivity.this.startActivityForResult(intent, 10);
 						}else{
 			        		// parametri is still null when the login check has not finished;
 			        		// clearing aspettaUtente below lets that check launch when it does.
 			        		if(parametri!=null){
 			        			lanciaActivityPrincipale(parametri[0],parametri[1],parametri[2],parametri[3],parametri[4]);
 			        		}
 			        		aspettaUtente=false;
 						}
 					} catch (Exception e) {
 						// A parse failure of the ad file is handled like an empty feed, so startup
 						// still continues.
 						ContainerActivity.handleException(e);
 						if(parametri!=null){
 							lanciaActivityPrincipale(parametri[0],parametri[1],parametri[2],parametri[3],parametri[4]);
 						}
 						aspettaUtente=false;
 					}
 				}else{
 					//ERRORE DI CONNESSIONE
 			        AlertDialog.Builder builder = new AlertDialog.Builder(PreLoginActivity.this);
 					builder.setMessage(getString(R.string.errore_download))
 			               .setNeutralButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
 			                   public void onClick(DialogInterface dialog, int id) {
 			                        PreLoginActivity.this.finish();
 			                   }
 			               });
 					builder.create().show();
 				}
 			}
    	}.execute("ADVERTISING_APP");
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Any request code is handled here, and this screen only starts AdsActivity for a result;
    	// OK continues like an empty ad feed, while cancel closes this screen.
    	if(resultCode == Activity.RESULT_OK){
    		if(parametri!=null){
    			lanciaActivityPrincipale(parametri[0],parametri[1],parametri[2],parametri[3],parametri[4]);
    		}
    		aspettaUtente=false;
    	}else if(resultCode == Activity.RESULT_CANCELED){
    		PreLoginActivity.this.finish();
    	}
    }
	/**
	 * Reads the MULTIMenu file. An empty item list means the app has a single event, otherwise the
	 * multi-event login path is used. A null file does nothing further; an unreadable one is deleted,
	 * so the next start downloads it again, and this start ends on the download error.
	 */
	private void controllaMulti() {
		FileFinder of = new FileFinder(this,true){
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if(result!=null){
					try{
						WauXMLDomParser pp = new WauXMLDomParser(new FileInputStream(result));
						if(pp.getItems().getLength()==0){
							//PRIMO AVVIO SINGLE EVENT IN APP
							controllaLogin(false,null);
						}else{
							//PRIMO AVVIO MULTI
							controllaLogin(true,null);
						}
					}catch(Exception e){
						ContainerActivity.handleException(e);
						result.delete();
						new AlertDialog.Builder(PreLoginActivity.this).setMessage(R.string.errore_download).setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								PreLoginActivity.this.finish();
							}
						}).create().show();
					}
				}
			}
		};
		of.execute("MULTIMenu");	
	}
	/**
	 * Downloads the MULTIApp feed for a multi-event app or the EVENTI feed for a single event,
	 * where a null idEvento means the first event in the feed. It stores the feed's flags in
	 * preferences and hands them to parametri; for EVENTI it also reads the help flag from
	 * MULTIApp.
	 */
	private void controllaLogin(final boolean lanciaMulti, final String idEvento){
		String item=null;
		if(lanciaMulti){
			//ho sicuramente più eventi mi collego al nodo con tutti gli eventi ed applico il multi
			item= "MULTIApp";
		}else{
			//controllo se c'è bisogno del login per l'unico evento (primo avvio)
			item="EVENTI";
		}
		OnlineFinder of = new OnlineFinder(this){			
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// These defaults, login required and every other flag off, are what reach
				// parametri when the download fails or parsing throws, because loginRequired is
				// assigned only after the commit.
				boolean loginRequired=true,fRegistrazione=false,fAccesscode=false,fToken=false;
				if(result!=null){
					try{
						WauXMLDomParser wauFileParser = new WauXMLDomParser(new FileInputStream(result));

						SharedPreferences settings = PreLoginActivity.this.getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
						Editor editSP	= settings.edit();
						
						String idEventoCorrente = null;
						Node item=null;
						
						boolean menuHome=false;
						boolean richiedeLogin;
						
						//EVENTO SINGOLO
						if(!lanciaMulti){
							//Controllo il menuHome sull'evento considerato 
							if(idEvento == null)
								idEventoCorrente=wauFileParser.getItemIdByIndex(0);
							else
								idEventoCorrente=idEvento;
							 // The item node for the resolved id feeds every per-event flag read
							 // below.
							 item=wauFileParser.getItem(idEventoCorrente);
						}else{
							// On the multi path the flags are read straight under the feed root,
							// not from an item; the hide-personal-data flag is only overwritten
							// when its node is present.
							Node dpNode = wauFileParser.getDirectChild("_F_NASCONDI_DP");
							if(dpNode!=null){
								editSP.putBoolean("com.pellaTia.apptc20.appMULTI.nascondiDatiPersonali", StringUtils.string2logic(dpNode.getTextContent()));
							}
							Node hNode = wauFileParser.getDirectChild("_F_MENU_HOME");
							// A missing node counts as the text "0".
							menuHome=StringUtils.string2logic(hNode!=null?hNode.getTextContent():"0");
						}
						if(!lanciaMulti){
							Node hNode = wauFileParser.getChildWithName(item,"_F_MENU_HOME");
							menuHome=StringUtils.string2logic(hNode!=null?hNode.getTextContent():"0");
						
							//prendo il bool per dire se c'è il login o no
							richiedeLogin=controllaLoginEvento(wauFileParser,idEvento);
							
							String titoloEvento = "";
							hNode = wauFileParser.getChildWithName(item,"_TITOLO_EVENTO");
							if(hNode!=null){
								titoloEvento = hNode.getTextContent();
							}
							// Per-event keys end with the event id, or "0" when it is null; for
							// event "42" the title key is com.pellaTia.apptc20.titoloEvento42.
							editSP.putString("com.pellaTia.apptc20.titoloEvento"+(idEventoCorrente==null?"0":idEventoCorrente), titoloEvento);
							
							hNode = wauFileParser.getChildWithName(item,"_F_TOKEN");
							fToken = StringUtils.string2logic(hNode!=null?hNode.getTextContent():"0");
							editSP.putBoolean("com.pellaTia.apptc20.fToken"+(idEventoCorrente==null?"0":idEventoCorrente), fToken);
							
							
							hNode = wauFileParser.getChildWithName(item,"_F_SVUOTA_BARCODE_WEB");
							editSP.putBoolean("com.pellaTia.apptc20.clearCacheBtn."+(idEventoCorrente==null?"0":idEventoCorrente), StringUtils.string2logic(hNode!=null?hNode.getTextContent():"0"));
							
								
						}else{
							// controllaLoginApp also sets ID_EVENTO to appMULTI and stores the
							// help flag.
							richiedeLogin=controllaLoginApp(wauFileParser);
							Node hNode = wauFileParser.getDirectChild("_F_TOKEN");
							fToken = StringUtils.string2logic(hNode!=null?hNode.getTextContent():"0");
							// The multi-event app keeps its token flag under suffix "0", which
							// matches the idEvento that lanciaActivityPrincipale derives from
							// appMULTI.
							editSP.putBoolean("com.pellaTia.apptc20.fToken0", fToken);
							
							hNode = wauFileParser.getDirectChild("_F_PROPAGA_UTENTI");
							if(hNode!=null){
								boolean propagaUtenti = StringUtils.string2logic(hNode.getTextContent());
								editSP.putBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", propagaUtenti);
								// Also copied to the static GenericUtils.propagaUtenti, which
								// onCreate reads when a later launch carries an event id.
								GenericUtils.propagaUtenti=propagaUtenti;
							}
							Node barcodeNode = wauFileParser.getDirectChild("_F_SVUOTA_BARCODE_WEB");
							if(barcodeNode!=null){
								editSP.putBoolean("com.pellaTia.apptc20.clearCacheBtn.0", StringUtils.string2logic(barcodeNode.getTextContent()));
							}
						}
						
						
						
						if(richiedeLogin){
							//Controllo se c'è la registrazione
							if(lanciaMulti){
								// These nodes are read without a null check; if reading fails, the
								// catch below leaves loginRequired true and both flags false.
								fRegistrazione=StringUtils.string2logic(wauFileParser.getDirectChild("_F_REGISTRAZIONE").getTextContent());
								fAccesscode=StringUtils.string2logic(wauFileParser.getDirectChild("_F_ACCESSCODE").getTextContent());
							}else{
								if(idEvento == null){
									if(idEventoCorrente != null)
										idEventoCorrente=wauFileParser.getItemIdByIndex(0);
								}else
									idEventoCorrente=idEvento;
								 item=wauFileParser.getItem(idEventoCorrente);
								fRegistrazione=StringUtils.string2logic(wauFileParser.getChildWithName(item,"_F_REGISTRAZIONE").getTextContent());
								fAccesscode=StringUtils.string2logic(wauFileParser.getChildWithName(item,"_F_ACCESSCODE").getTextContent());
							}
						}	
						
						// The menu flag goes to fMenuAppBottoni on the multi path, where
						// idEventoCorrente stays null, and otherwise to fMenuBottoni plus the id,
						// for example fMenuBottoni42.
						editSP.putBoolean("com.pellaTia.apptc20."+(idEventoCorrente==null?"fMenuAppBottoni":"fMenuBottoni"+idEventoCorrente), menuHome);
						editSP.commit();
						loginRequired=richiedeLogin;
					}catch(Exception e){
						ContainerActivity.handleException(e);
					}
				}else{
					// The dialog closes the screen when dismissed, but the code still goes on to
					// store the default flags below.
					AlertDialog.Builder builder = new AlertDialog.Builder(PreLoginActivity.this);
					builder.setMessage(R.string.dialog_no_connection).setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							PreLoginActivity.this.finish();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				
				// Flags are stored first so the ad step can launch with them if it finishes later;
				// if it has already finished and cleared aspettaUtente, the launch happens right
				// here.
				setParametriLancio(lanciaMulti,loginRequired,fRegistrazione,fAccesscode,fToken);

				if(!aspettaUtente)
					lanciaActivityPrincipale(lanciaMulti,loginRequired,fRegistrazione,fAccesscode,fToken);
			}

			// Packs the five flags in the order lanciaActivityPrincipale takes them; a new array
			// replaces any earlier one.
			private void setParametriLancio(final boolean lanciaMulti,final boolean loginRequired,final boolean fRegistrazione, final boolean fAccesscode, final boolean fToken) {
				parametri = new Boolean[5];

				parametri[0]=lanciaMulti;
				parametri[1]=loginRequired;
				parametri[2]=fRegistrazione;
				parametri[3]=fAccesscode;
				parametri[4]=fToken;
				
			}
			
		};
		of.execute(item);
		// Only the single-event path needs this separate MULTIApp download, because on the multi
		// path controllaLoginApp already stores the help flag from the same feed.
		if(item.equals("EVENTI")){
			OnlineFinder help = new OnlineFinder(this){
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					if(result!=null){
						try{
							WauXMLDomParser pp = new WauXMLDomParser(new FileInputStream(result));
							Node fHelpNode = pp.getDirectChild("_F_HELP");
							boolean help = false;
							if(fHelpNode!=null){
								help = StringUtils.string2logic(fHelpNode.getTextContent()); 
							}
							SharedPreferences settings = PreLoginActivity.this.getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
							Editor ed = settings.edit();
							// A missing _F_HELP node stores false.
							ed.putBoolean("com.pellaTia.apptc20.HAHELP", help);
							ed.commit();
						}catch(Exception e){
							ContainerActivity.handleException(e);
						}
					}
				}
			};
			help.execute("MULTIApp");
		}		
	}

	/**
	 * Reads the app-level login and help flags from the feed root, treating a missing node as "0",
	 * and marks ID_EVENTO as appMULTI, which lanciaActivityPrincipale maps back to "0".
	 */
	protected boolean controllaLoginApp(WauXMLDomParser parser) {
		boolean loginRequired=StringUtils.string2logic((parser.getDirectChild("_F_LOGIN")!=null? parser.getDirectChild("_F_LOGIN").getTextContent():"0"));
		boolean help = StringUtils.string2logic(parser.getDirectChild("_F_HELP")!=null?parser.getDirectChild("_F_HELP").getTextContent():"0"); 
		//base del login per anagrafiche
		SharedPreferences settings = PreLoginActivity.this.getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
		Editor ed = settings.edit();
		ed.putString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
		ed.putBoolean("com.pellaTia.apptc20.HAHELP", help);
		ed.commit();
		return loginRequired;
	}

	/**
	 * Picks the given event or, without one, the first item, returns its _F_LOGIN flag and records
	 * the event id in ID_EVENTO.
	 */
	private boolean controllaLoginEvento(WauXMLDomParser wauFileParser, String idEvento) {
		Node item;
		if(idEvento == null)
			item=wauFileParser.getItem(wauFileParser.getItemIdByIndex(0));
		else
			item=wauFileParser.getItem(idEvento);
		boolean loginRequired = StringUtils.string2logic(wauFileParser.getChildWithName(item,"_F_LOGIN").getTextContent());
		//base del login per anagrafiche
		//senza idEvento l'id viene letto dal nodo _ID_EVENTO del primo evento
		String idEventoSalvato=idEvento==null?wauFileParser.getChildWithName(item,"_ID_EVENTO").getTextContent():idEvento;
		
		SharedPreferences settings = PreLoginActivity.this.getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
		Editor ed = settings.edit();
		ed.putString("com.pellaTia.apptc20.ID_EVENTO", idEventoSalvato);
		ed.commit();
		return loginRequired;
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Builds the next screen's intent from the five launch flags and the event id saved in
	 * preferences, copies notification extras from the launching intent and closes this screen.
	 */
	private void lanciaActivityPrincipale(final boolean lanciaMulti,final boolean loginRequired,final boolean fRegistrazione, final boolean fAccesscode, final boolean fToken){
		Intent apriView;
		Log.i("PreLogin","Avrei dovuto fare il login? "+loginRequired);
		//Recupera l'id push
		recuperaIdPush();
		//If the loginRequired is false means you have to go to the Container Activity
		SharedPreferences settings = this.getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
		// Reads the id written by onCreate, controllaLoginEvento or controllaLoginApp; a missing
		// key gives "0".
		String idEvento = settings.getString("com.pellaTia.apptc20.ID_EVENTO", "0");
		//prima installazione di un multievento idEvento non esiste
		if("appMULTI".equals(idEvento))
			idEvento="0";

        // Multi path: LoginActivity when login is required, otherwise AppActivity with no extra
        // flags.
        if(lanciaMulti){
        	if(loginRequired){
        		apriView = new Intent(this,LoginActivity.class);
        	
        	
        		apriView.putExtra("loginAMulti", true);
        		apriView.putExtra("fRegistrazione", fRegistrazione);
        		apriView.putExtra("fAccesscode", fAccesscode);
        		// The token extra's key carries the event suffix, for example fToken0 for the
        		// multi-event app.
        		apriView.putExtra("fToken"+idEvento, fToken);
        	}else{
        		apriView=new Intent(this,AppActivity.class);
        	}
        }else{
        	// Without login, placeholder credentials are saved for this event: NO_LOGIN_USER as
        	// username, also as e-mail only if none is saved, and an empty password; then
        	// ContainerActivity opens.
        	if(!loginRequired){
        		SharedPreferences settings2 = this.getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
    			Editor editSP	= settings2.edit();
        		editSP.putString(this.getString(R.string.username_salvato) +idEvento, NO_LOGIN_USER);
        		
        		
        		String eMail=settings2.getString("com.pellaTia.apptc20.EMAIL"+idEvento, "");
    			if("".equals(eMail)){
    				editSP.putString("com.pellaTia.apptc20.EMAIL"+idEvento, NO_LOGIN_USER);
    			}
        		editSP.putString(this.getString(R.string.password_salvata) +idEvento, "");
        		editSP.commit();
            	apriView=new Intent(this,ContainerActivity.class);
            	apriView.putExtra("eventoInMulti", inMultiEvento);
            }else{
            	//è un login a singolo evento eseguito dall'interno oppure dal multi
            	apriView = new Intent(this,LoginActivity.class);
            	apriView.putExtra("eventoInMulti", inMultiEvento);
            	apriView.putExtra("loginAMulti", false);
            	apriView.putExtra("fRegistrazione", fRegistrazione);
            	apriView.putExtra("fAccesscode", fAccesscode);
            	apriView.putExtra("fToken"+idEvento, fToken);

            }
        }
        // Extras from a notification launch are passed on unchanged, except that imgUrl is renamed
        // to url.
        String[] ids = this.getIntent().getStringArrayExtra("ids");
        if(ids!=null){
        	apriView.putExtra("ids", ids);
        	apriView.putExtra("_V_CORPO", this.getIntent().getStringExtra("_V_CORPO"));
			if(this.getIntent().hasExtra("idInfo"))
				apriView.putExtra("idInfo", this.getIntent().getStringExtra("idInfo"));
			if(this.getIntent().hasExtra("idSurvey"))
				apriView.putExtra("idSurvey", this.getIntent().getStringExtra("idSurvey"));
        	apriView.putExtra("titolo_actionbar", this.getIntent().getStringExtra("titolo_actionbar"));
        	apriView.putExtra("url",this.getIntent().getStringExtra("imgUrl"));
        }
        String mailMittente = this.getIntent().getStringExtra("mailMittente");
        if(mailMittente!=null){
        	apriView.putExtra("mailMittente", mailMittente);
        }
        if(this.getIntent().hasExtra("idNews")){
			apriView.putExtra("idNews",this.getIntent().getStringExtra("idNews"));
			// idEvento is forwarded together with idNews from the launching intent, not from
			// preferences.
			apriView.putExtra("idEvento",this.getIntent().getStringExtra("idEvento"));
		}
        if(!devoGirare){
        	 Log.v("PRE_LOGIN", "lancio actvivity");
        	// FLAG_ACTIVITY_FORWARD_RESULT makes the next activity return its result to whichever
        	// activity started this one for a result, so finishing here keeps that chain.
        	apriView.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        	 PreLoginActivity.this.startActivity(apriView);
 	        PreLoginActivity.this.finish();
        }
	}
	/**
	 * Registers the push id on a new thread, using the event id and the e-mail stored for it,
	 * without waiting for it to complete.
	 */
	public void recuperaIdPush(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				GestoreSottoscrizioni gs = new GestoreSottoscrizioni(PreLoginActivity.this);
				SharedPreferences settings = PreLoginActivity.this.getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
				String idEvento = StringUtils.getIdEvento(settings);
				String mail=settings.getString("com.pellaTia.apptc20.EMAIL"+idEvento, "");
				gs.registraIdPush(idEvento, mail);
			}
		}).start();
	}
}
