/*
 * Shows an event programme read from an XML file as a list: sessions of one day under day tabs in
 * time or room order, speakers, or favourite talks. onActivityCreated calls getFile, which finds
 * the file and passes it to fillTabs. fillTabs parses it into domParser, reads the days on a
 * worker thread and posts tab creation back to the UI thread. The tab listener then rebuilds the
 * list through onOptionItems12Selected and createSessioniParser, which keep per-day and
 * per-session parsers in shared maps. ordineCorrente (0 time, 1 room, 2 speakers, 3 favourites) is
 * set from the menu and picks both the list builder and the detail fragment a row click opens.
 * When the file has no sessions, a programme PDF is downloaded and handed to a viewer app instead.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.MyListView;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.preferiti.IGestorePreferiti;
import com.pellaTia.apptc20.preferiti.RelazioniPreferiteAdapter;
import com.pellaTia.apptc20.sinottico.SinotticoFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
public class ProgrammaFragment extends SectionFragment implements SezioneCambiataListener, TabbedFragmentInterface{
	
	// Built in fillTabs once the days are known; addTabs installs it, and later fillTabs calls run
	// it directly to rebuild the list for the current tab.
	private TabLayout.OnTabSelectedListener tabListener;
	// Parser over the children of the Giorni tag, built only once; its _D_GIORNO values become the
	// tab labels and giorniTab.
	private WauXMLDomParser giorniParser;
	// Parser over the Sale children, built on first use by getSaleParser and reused after that.
	private WauXMLDomParser saleParser;
	// Main colour, read from the per-event preference key, then the appMULTI key, then the light
	// background colour; used for text, icons and tabs.
	private int verdone;
	private CharSequence actionbarTitle;
	// Search query for the next list build; setListAdapter resets it to "" after every adapter is
	// set, so a query narrows only one build.
	private String testoRicerca = "";
	// List mode matching the ids of the sort submenu items: 0 time, 1 room, 2 speakers, 3
	// favourites.
	private int ordineCorrente = 0;
	private String actionbar_title;
	// Options menu kept so onOptionsItemSelected can enable and show or hide the search item.
	private Menu menu_2;
	// True once setListAdapter has auto-clicked a row; onPause and tab selection set it back to
	// false.
	private boolean clickPerformed = false;
	// Progress dialog created in getFile; onPause calls isShowing on it, so getFile must have run
	// first.
	private ProgressDialog dialog;
	// Set by addTabs; until then a tab selection does not rebuild the list.
	private boolean tabCaricati = false;
	private int tab_selected_pause;
	// Index into giorniTab of the day whose sessions are listed.
	private int tab_selected;
	// Row position opened automatically by setListAdapter; onPause copies sezioneSelezionata into
	// it and a tab selection sets it to 0.
	private int sezioneSelezionataPause = 0;
	// Position of the last clicked row, set in onListItemClick.
	private int sezioneSelezionata = 0;
	private IGestorePreferiti gestoreRelazioniPreferite;
	private SharedPreferences prefs;
	private String idEvento;
	private int verdino;
	private Boolean mostraHelp = false;
	// Per-day session parsers keyed by the day string, so switching back to a day reuses its
	// parse.
	private HashMap<String, WauXMLDomParser> sessioniParser;
	// Relazioni parsers filtered by session id, keyed by that id, used by the search in
	// createSessioniParser.
	private HashMap<String, WauXMLDomParser> relazioniParser;
	// Unfiltered item list of each day's parser, saved so a search can restore the whole day
	// before narrowing it again.
	private HashMap<String, ArrayList<String>> sessioniFiltri;
	// Day strings in tab order; tab_selected indexes into it.
	private ArrayList<String> giorniTab;
	// View id to XML tag for session rows; the info_sessione entry is switched between room name
	// and start time to show whichever is not the sort key.
	private HashMap<Integer, String> map;
	
	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("PROGRAMMA",  "onCreate");
		
		// Caches start empty and are filled lazily by createSessioniParser.
		sessioniParser = new HashMap<String, WauXMLDomParser>();
		sessioniFiltri = new HashMap<String, ArrayList<String>>();
		relazioniParser = new HashMap<String, WauXMLDomParser>();
		
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		map = new HashMap<Integer, String>();
		map.put(R.id.titolo_sessione, "Description");

		// Colours use per-event keys: with idEvento "12" the key "com.pellaTia.apptc20.SFONDO12"
		// is read first, then "com.pellaTia.apptc20.SFONDOappMULTI", then the system light
		// background.
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		this.getArguments();
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light) ));
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light) ));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loading starts here rather than in onCreate because getFile builds a ProgressDialog from
		// getActivity.
		super.onActivityCreated(savedInstanceState);
		getFile();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	protected void refreshContent() {
		// A Handler with a zero delay on the main looper runs the reload after the current UI
		// message has finished.
		Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override public void run() {
            	new XmlUrlCreator(getActivity(), null, idEvento);
            			File folder = new File(getActivity().getFilesDir().getAbsolutePath()+File.separator+(idEvento.equals("0") ? "appMULTI" : idEvento));
            			
    					// Dropping the caches makes the next fill use the newly downloaded file,
    					// parsed when it arrives, instead of the old data.
    					sessioniParser = new HashMap<String, WauXMLDomParser>();
    					relazioniParser = new HashMap<String, WauXMLDomParser>();

            			// OnlineFinder fetches the PROGRAMMA file; here the result is parsed
            			// straight into domParser, which replaces the old document before fillTabs
            			// checks for null.
            			new OnlineFinder(ProgrammaFragment.this.getActivity() ) {
            				protected void onPostExecute(File result) {
            					super.onPostExecute(result);
            					Log.i("PROGRAMMA", "preso il file online");
            					if(result!=null) {
            						try {
            							domParser = new WauXMLDomParser(new FileInputStream(result), "data");
            							// Same branching on ordineCorrente as getFile, so the
            							// refreshed data is shown in the current list mode.
            							if(ordineCorrente==2) {
            								riempiRelatori();
										}else if(ordineCorrente==3) {
											riempiPreferiti();
										}else {
											fillTabs(result);
										}
            						}catch(Exception e) {
            							ContainerActivity.handleException(e);
            						}
            					}else {
            						// With no file the list gets an empty adapter, and the section
            						// indexer is rebuilt for it; IllegalStateException from
            						// getListView is ignored when the view is gone.
            						ArrayAdapter<String> emptyAdapter = new ArrayAdapter<String>(ProgrammaFragment.this.getActivity(), R.layout.espositori_list_item);
                        			ProgrammaFragment.this.setListAdapter(emptyAdapter);
                        			try {
                        				((MyListView)ProgrammaFragment.this.getListView()).invalidateSectionIndexer();
                        			}catch(IllegalStateException e) {}
                        			
            					}
            					// After a pull to refresh, a tablet for a single event opens the
            					// first row, when the list has one.
            					if(!ProgrammaFragment.this.getResources().getString(R.string.deviceName).equals("PHONE") && !idEvento.equals("") && !idEvento.equals("appMULTI") && !idEvento.equals("0")){
            		    			ListView list = getListView();
            		    			if(list.getCount()>0)
            		    				list.performItemClick(list, 0, list.getItemIdAtPosition(0));
            		    			Log.i("PROGRAMMA",  "FATTO IL CLICK");
            		    		}
            					// The spinner is stopped on every path, including a failed parse.
            					ProgrammaFragment.this.mSwipeRefreshLayout.setRefreshing(false);
            				};
            			}.execute("PROGRAMMA");
            }
        }, 0);
	}
	
	@Override
	public void onPause() {
		Log.i("PROGRAMMA",  "onResume");
		// Tabs are hidden while paused and shown again in onResume.
		setTabVisible(false);
			if(this.dialog.isShowing())
				this.dialog.dismiss();
		// The clicked row and day are saved for restoring on return; clearing clickPerformed lets
		// the next adapter auto-click again.
		this.sezioneSelezionataPause = this.sezioneSelezionata;
		this.tab_selected_pause = this.tab_selected;
		clickPerformed = false;
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Pairs with addListener in onResume so the data-change hub stops calling a destroyed
		// fragment.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
		super.onDestroy();
	}
	
	public void showTabs() {
		setTabVisible(true);
	}
	
	public void hideTabs() {
		setTabVisible(false);
	}
	
	public void onResume() {
		super.onResume();
		setTabVisible(true);

		// The fragment listens for changed sections until it is destroyed; onSezioneCambiata for
		// PROGRAMMA resets to time order and reloads.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		View parent = getView();
		if(parent!=null) {
			// The overview button opens SinotticoFragment with the shared parsed document and
			// giorniTab as last set by fillTabs.
			final Button btn_sinottico = (Button) parent.findViewById(R.id.sinottico_btn);
			btn_sinottico.setVisibility(View.VISIBLE);
			btn_sinottico.setBackgroundColor(verdino);
			btn_sinottico.setTextColor(verdone);
			btn_sinottico.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SinotticoFragment fragment = new SinotticoFragment();
					fragment.setMostraHelp(mostraHelp);
					fragment.setDomParser(domParser);
					Bundle args = new Bundle();
					args.putStringArrayList("giorni", giorniTab);
					fragment.setArguments(args);
					mCallback.onFragmentItemSelected(fragment, null, null);
				}
			});
		}
	}
	
	protected ArrayList<String[]> preparaArraySessioni() {
		return null;
	}
	
	@Override
    public void onAttach(Context activity) {
		super.onAttach(activity);
		// Created when attached so riempiPreferiti can read the favourite talk ids.
		gestoreRelazioniPreferite = new GestoreRelazioniPreferite(activity);
	}
	
	private void getFile() {
		// The dialog is reused across reloads; it is dismissed by whichever fill method finishes,
		// or below on failure.
		if(this.dialog==null)
			this.dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();
		Log.i("PROGRAMMA",  "getFile il file");
		// FileFinder looks for the local PROGRAMMA file and returns null when there is none.
		new FileFinder(getActivity()) {
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				Log.i("PROGRAMMA", "preso il file");
				if(result!=null) {
					try {
						if(ordineCorrente==2) {
							riempiRelatori();
						}else if(ordineCorrente==3) {
							riempiPreferiti();
						}else {
							fillTabs(result);
						}
					}catch(Exception e) {
						ContainerActivity.handleException(e);
						dialog.dismiss();
					}
				}else {
					ArrayAdapter<String> emptyAdapter = new ArrayAdapter<String>(ProgrammaFragment.this.getActivity(), R.layout.espositori_list_item);
					ProgrammaFragment.this.setListAdapter(emptyAdapter);
					try {
        				((MyListView)ProgrammaFragment.this.getListView()).invalidateSectionIndexer();
        			}catch(IllegalStateException e) {}
					dialog.dismiss();
				}
			}
		}.execute("PROGRAMMA");
	}
	
	private void fillTabs(File content) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException {
		// Created on the calling UI thread, so Runnables posted from the worker thread below run
		// on the UI thread, where tabs and views can be touched.
		final Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				((ContainerActivity)getActivity()).collassaMenu();
				return false;
			}
		});
    	// The parsed document is reused across calls; refreshContent parses the downloaded file
    	// itself and onSezioneCambiata drops it.
    	if(domParser==null) {
    		domParser = new WauXMLDomParser(new FileInputStream(content), "data");
    	}
		Log.i("PROGRAMMA",  "parsato");
		
		// A file without sessions means the programme exists only as a PDF, which is downloaded
		// and opened instead of a list.
		if(domParser.getTagWithName("Sessioni").getChildNodes().getLength()==0){
			dialog.dismiss();
			mostraProgrammaPdf();
		}else{
			setTabVisible(true);
			
			// The Giorni parse runs off the UI thread; only the tab and button work is posted
			// back.
			final Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						final NodeList nodeListGiorni =  domParser.getTagWithName("Giorni").getChildNodes();
						// Built once; later calls reuse the day list even if domParser was
						// replaced.
						if(giorniParser==null) {
							giorniParser = new WauXMLDomParser(nodeListGiorni, null, null, null);
							Log.i("PROGRAMMA",  "parsati giorni");
						}
						handler.post(new Runnable() {
							@Override public void run() {
								ArrayList<String> allValueInTag = giorniParser.getAllValueInTag("_D_GIORNO");
								
								//INIZIO Gestione bottone situazione sale
								SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
								Date currentTime = Calendar.getInstance().getTime();
								Date tempDate = null;
								boolean isBefore = false;
								boolean after = false;
								// isBefore becomes true when any day has started, after when now
								// is before the end (start plus 24 hours) of any day; with days
								// 10/05 and 11/05 and now 11/05 15:00, both are true and day index
								// 1 is the one running now. Unparsable dates are skipped.
								for(int i = 0; i < allValueInTag.size(); i++) {
									try {
										tempDate = sdf.parse(allValueInTag.get(i));
									} catch (ParseException e) {
										Log.e("PROGRAMMA",  "PROBLEMA PARSE GIORNI");
										continue;
									}
									if(!(isBefore) && tempDate.before(currentTime)) isBefore = true;
									// 24*60*60*1000 is 86,400,000 milliseconds, which fits in an
									// int before being added to the long time.
									if(!(after) && currentTime.getTime() < (tempDate.getTime() + 24*60*60*1000)) after = true;
									if(tempDate.getTime() < currentTime.getTime() && currentTime.getTime() < (tempDate.getTime() + 24*60*60*1000)) {
										ProgrammaFragment.this.tab_selected_pause = i;
										Log.i("PROGRAMMA",  "scelto quale tab prendere");
									}
								}
								// The room status button is shown only while the event is under
								// way and the F_SITSALE preference for this event is false.
								Boolean isAttivoBottone = prefs.getBoolean("com.pellaTia.apptc20.F_SITSALE"+idEvento, false);
								if(isBefore && after && !isAttivoBottone) {
									View parent = getView();
									if(parent!=null) {
										final Button btn_sitSale = (Button) parent.findViewById(R.id.btn_situazione_sale);
										btn_sitSale.setVisibility(View.VISIBLE);
										btn_sitSale.setBackgroundColor(verdino);
										btn_sitSale.setTextColor(verdone);
										btn_sitSale.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												SituazioneSaleFragment fragment = new SituazioneSaleFragment();
												mCallback.onFragmentItemSelected(fragment, getId(), null);
											}
										});
									}
								}
								//FINE Gestione bottone situazione sale
								
								giorniTab = allValueInTag;
								tabListener = new TabLayout.OnTabSelectedListener() {
									@Override
									public void onTabReselected(TabLayout.Tab tab) {
										((ContainerActivity)ProgrammaFragment.this.getActivity()).collassaMenu();
									}
									
									@Override
									public void onTabUnselected(TabLayout.Tab tab) {
									}
									
									@Override
									public void onTabSelected(TabLayout.Tab tab) {
										// A new day may auto-click its first row: clickPerformed
										// is cleared and the saved row reset to 0.
										clickPerformed = false;
										((ContainerActivity)ProgrammaFragment.this.getActivity()).collassaMenu();
										sezioneSelezionataPause = 0;
										Log.i("PROGRAMMA",  "CLICCATA TAB "+tab.getPosition());
										// Only time and room orders have day lists; for speakers
										// and favourites a tab selection only records nothing and
										// collapses the menu.
										if(tabCaricati) {
											Log.i("PROGRAMMA",  "tab caricati");
											tab_selected = tab.getPosition();
											Log.i("PROGRAMMA",  "ordine "+ordineCorrente);
							    			switch(ordineCorrente) {
												case 0:
													String[] columns = new String[]{"_ORA_INIZIO", "_V_NOME_SALA"};
													// The row's info field shows the room in time order
													// and the start time in room order.
													map.put(R.id.info_sessione, "_V_NOME_SALA");
													onOptionItems12Selected(columns);
													break;
												case 1:
													String[] roomColumns = new String[]{"_V_NOME_SALA", "_ORA_INIZIO"}; 
													map.put(R.id.info_sessione, "_ORA_INIZIO");
													onOptionItems12Selected(roomColumns);
													break;
											}
							    			
										}
									}
								};
								addTabs(allValueInTag);
							}
						});
					}catch(Exception e) {
						ContainerActivity.handleException(e);
					}
				}
			});
			// First run: no tabs yet, so the worker reads the days and builds them; later runs
			// reuse the tabs and the listener from the first run to rebuild the list for
			// tab_selected.
			if(getTabLayout().getTabCount()==0){
				t.start();
			}else {
				tabListener.onTabSelected(getTab(tab_selected));
			}
		}
	}
	
	public void addTabs(ArrayList<String> tabsNumbers) {
		Log.i("PROGRAMMA",  "addTab");
		// createTabs takes an array, so the day list is copied into one.
		String[] tabs = new String[tabsNumbers.size()];
		for(int i = 0; i<tabsNumbers.size(); i++) {
			tabs[i] = tabsNumbers.get(i);
		}
		createTabs(tabs, verdone, verdino);
		// The saved day is selected before the listener is set, so the tab shown and the list
		// built below agree (back from a session of another day).
		if(getTab(tab_selected)!=null)
			getTab(tab_selected).select();
		// Selecting a tab before the listener is set fires no callback, so after setting it the
		// list is built by calling onTabSelected directly.
		setTabListener(tabListener);
		tabCaricati = true;
		if(getTabLayout()!=null && getTabLayout().getTabCount()>0){
			tabListener.onTabSelected(getTab(tab_selected));
			Log.i("PROGRAMMA",  "click tab"+tab_selected_pause);
			((ContainerActivity)getActivity()).collassaMenu();
		}
		
	}
	
	@SuppressLint("InlinedApi")
	private void mostraProgrammaPdf() {
		// The per-event PROGRAMMA preference holds HTML; Html.fromHtml and toString turn it into
		// the plain URL string passed to the download.
		final String html = prefs.getString("com.pellaTia.apptc20.PROGRAMMA"+idEvento, "");
		final String programmaTesto;
		if(!"".equals(html)) {
			programmaTesto = html;
			Spanned programmaUrl = Html.fromHtml(programmaTesto);
			// Saved to the external cache dir under the event id as programmapdf_<id>.pdf; the
			// boolean flag passed to the task is left as is.
			new HttpToFileTask(ProgrammaFragment.this.getActivity().getExternalCacheDir().getAbsolutePath()+File.separator+idEvento, "programmapdf_"+idEvento+".pdf", getActivity(), false) {
				@Override
				protected void doWithFile(File result) throws Exception {
					if(result!=null) {
						// A FileProvider content URI with a read grant lets another app open a
						// file in this app's storage.
						Uri path = FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", result);
						Intent openPdf = new Intent(Intent.ACTION_VIEW);
						openPdf.setDataAndType(path, "application/pdf");
						openPdf.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

						// On Android N and later the StrictMode method is looked up and called by
						// reflection; any failure is only printed.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							try {
								Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
								m.invoke(null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						try
						{
							// The drawer selection is moved off the programme before leaving;
							// errors from that call are ignored so the viewer still opens.
							try {
								((ContainerActivity)ProgrammaFragment.this.getActivity()).selezionaPrimoNonProgrammaDrawer();
							} catch (Exception e) {
							}
							ProgrammaFragment.this.startActivity(openPdf);
						}
						catch(ActivityNotFoundException e)
						{
							Toast.makeText(ProgrammaFragment.this.getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
						}
					}else {
						ArrayAdapter<String> emptyAdapter = new ArrayAdapter<String>(ProgrammaFragment.this.getActivity(), R.layout.documenti_2_list_item);
	        			ProgrammaFragment.this.setListAdapter(emptyAdapter);
	        			try {
            				((MyListView)ProgrammaFragment.this.getListView()).invalidateSectionIndexer();
            			}catch(IllegalStateException e) {}
					}
				}
			}.execute(programmaUrl.toString());
		}else {
			// With no stored URL the list is left empty.
			ArrayAdapter<String> emptyAdapter = new ArrayAdapter<String>(ProgrammaFragment.this.getActivity(), R.layout.documenti_2_list_item);
			ProgrammaFragment.this.setListAdapter(emptyAdapter);
			try {
				((MyListView)ProgrammaFragment.this.getListView()).invalidateSectionIndexer();
			}catch(IllegalStateException e) {}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu);
		if(prefs==null) prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG"+idEvento, "");
		MenuItem twitterItem = menu.findItem(R.id.btn_twitter);
		// The Twitter item is shown only when the event has a non-empty hashtag and opens its
		// hashtag page.
		if(!"".equals(hashtag) && hashtag!=null) {
			twitterItem.setVisible(true);
			twitterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://twitter.com/hashtag/"+hashtag));
					ProgrammaFragment.this.startActivity(i);
					return false;
				}
			});
		}else {
			twitterItem.setVisible(false);
		}
		// Submenu id 4 holds items with ids 0 to 3, which equal the ordineCorrente values handled
		// in onOptionsItemSelected.
		SubMenu ordinaSotto = menu.addSubMenu(0, 4, 0, "prova");
		
		Drawable icon2process = getResources().getDrawable(R.drawable.sortby);
		icon2process.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
		ordinaSotto.getItem().setIcon(icon2process);
		ordinaSotto.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    ordinaSotto.add(0, 0, 0, getResources().getString(R.string.ordinare)+" "+getResources().getString(R.string.orario));
	    ordinaSotto.add(0, 1, 0, getResources().getString(R.string.ordinare)+" "+getResources().getString(R.string.sala));
	    ordinaSotto.add(0, 2, 0, getResources().getString(R.string.ordinare)+" "+getResources().getString(R.string.relatori));
	    ordinaSotto.add(0, 3, 0, getResources().getString(R.string.preferiti));
	    
	    MenuItem mi = menu.findItem(R.id.action_search);
	    SearchView searchView = (SearchView) mi.getActionView();
		 
	    // Every TextView inside the SearchView, at any depth, gets the main colour.
	    Collection<TextView> childrenByClass =
	    findChildrenByClass(searchView, TextView.class);
	    for (TextView textView : childrenByClass)
	    {
			textView.setTextColor(verdone );
	    }
	    
	    Drawable iconaSearch = getResources().getDrawable(android.R.drawable.ic_menu_search);
	    iconaSearch.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
	    menu.findItem(R.id.action_search).setIcon(iconaSearch);
	    
		// A large max width lets the search field fill the action bar.
		searchView.setMaxWidth(5000);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// A submitted query is stored and the list rebuilt in time columns; setListAdapter
				// clears the query after that one build.
				testoRicerca = query;
				menu.findItem(R.id.action_search).collapseActionView();
				//GET COLUMNS
				String[] columns = new String[]{"_ORA_INIZIO", "_V_NOME_SALA"};
				onOptionItems12Selected(columns);
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		MenuItem helpItem = menu.findItem(R.id.btn_help);
		Drawable iconaHelp = getResources().getDrawable(R.drawable.help).mutate();
	    iconaHelp.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
	    helpItem.setIcon(iconaHelp);
		// Help is shown only if this fragment was told to show it and the HAHELP preference is
		// set.
		if(mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)) {
			helpItem.setVisible(true);
			helpItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					GestoreHelp.creaDialogHelp(idEvento, ProgrammaFragment.this.getActivity(), "PROGRAMMA", "1");
					return false;
				}
			});
		}else {
			helpItem.setVisible(false);
		}
		
		menu_2 = menu;
		
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With no programme loaded (the file could not be had) there is nothing to sort.
		if(domParser==null || giorniParser==null)
			return super.onOptionsItemSelected(item);

		// Indexing on the old adapter is switched off before it is replaced.
		if(getListAdapter() instanceof WauXMLAdapter) {
			((WauXMLAdapter)getListAdapter()).setIndexingActive(false);
		}
		switch(item.getItemId()) {
			case 0://Ordina per orario
				ordineCorrente=item.getItemId();
				menu_2.findItem(R.id.action_search).setEnabled(true);
				
				// Time order recreates the day tabs from giorniParser; room order reuses the
				// existing ones.
				createTabs(giorniParser.getAllValueInTag("_D_GIORNO").toArray(new String[0]), verdone, verdino);
				setTabVisible(true);
				((ContainerActivity)getActivity()).collassaMenu();
    			String[] horaryColumns = new String[]{"_ORA_INIZIO", "_V_NOME_SALA"};
    			map.remove(R.id.info_sessione);
				map.put(R.id.info_sessione, "_V_NOME_SALA");
    			onOptionItems12Selected(horaryColumns);
				break;
			case 1://Ordina per sala
				ordineCorrente=item.getItemId();
				menu_2.findItem(R.id.action_search).setEnabled(true);
    			
    			setTabVisible(true);
    			((ContainerActivity)getActivity()).collassaMenu();
    			String[] roomColumns = new String[]{"_V_NOME_SALA", "_ORA_INIZIO"};
				map.remove(R.id.info_sessione);
				map.put(R.id.info_sessione, "_ORA_INIZIO");
    			onOptionItems12Selected(roomColumns);
				break;
			case 2://Ordina per relatori
				ordineCorrente=item.getItemId();
				menu_2.findItem(R.id.action_search).setEnabled(false);
    			riempiRelatori();
				break;
			case 3://Preferiti
				ordineCorrente=item.getItemId();
				menu_2.findItem(R.id.action_search).setEnabled(false);
				riempiPreferiti();
				break;
		}
		// The search item is visible exactly when enabled: shown for time and room order, hidden
		// for speakers and favourites, and left as it was for other menu items.
		menu_2.findItem(R.id.action_search).setVisible(menu_2.findItem(R.id.action_search).isEnabled());
		return super.onOptionsItemSelected(item);
	}
	
	@SuppressLint("UseSparseArrays")
	private void riempiPreferiti() {
		setTabVisible(false);
		((ContainerActivity)getActivity()).collassaMenu();
		// Lists the favourite talks: the Relazioni entries are filtered by the ids stored as
		// favourites.
		final Node relazioni = domParser.getTagWithName("Relazioni");
		final NodeList nodeListRelazioni = relazioni.getChildNodes();
		// A local map, separate from the session-row field map, binds talk title and speaker names
		// to views.
		final HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(R.id.titolo_relazione, "_TITOLO");
		map.put(R.id.cognome_relatore, "_V_COGNOME");
		map.put(R.id.nome_relatore, "_V_NOME");
		
		final HashMap<Integer, String> mappaImmagini = new HashMap<Integer, String>();
		mappaImmagini.put(R.id.img_relatore, "URL");
		
		try {
			final WauXMLDomParser relazioniDomParser = new WauXMLDomParser(nodeListRelazioni, null, null, null);
			relazioniDomParser.setFilter("_ID_RELAZIONE", gestoreRelazioniPreferite.getListaIdRelazioniPreferite());
			relazioniDomParser.filter();
			// The dialog is dismissed only after the adapter is set.
			setListAdapter(new RelazioniPreferiteAdapter(getActivity(), R.layout.relazione_list_item, map, mappaImmagini, idEvento, relazioniDomParser));
			if(dialog!=null)
				dialog.dismiss();
	    	try {
				((MyListView)ProgrammaFragment.this.getListView()).invalidateSectionIndexer();
			}catch(IllegalStateException e) {
			}
		} catch (ParserConfigurationException e) {
			ContainerActivity.handleException(e);
		} catch (SAXException e) {
			ContainerActivity.handleException(e);
		} catch (IOException e) {
			ContainerActivity.handleException(e);
		}
	}
	
	@SuppressLint("UseSparseArrays")
	private void riempiRelatori() {
		// Lists all speakers sorted by Description, with an initial letter header and section
		// indexing.
		Node relatori = domParser.getTagWithName("Relatori");
		NodeList nodeListRelatori = relatori.getChildNodes();
		try {
			setTabVisible(false);
			HashMap<Integer, String> mappaTitoli = new HashMap<Integer, String>();
			mappaTitoli.put(R.id.info2_list_item_title, "Description");
			mappaTitoli.put(R.id.info_list_item_subtitle, "_V_N_RELAZIONI");
			
			HashMap<Integer, String> mappaImmagini = new HashMap<Integer, String>();
			mappaImmagini.put(R.id.info2_list_item_img, "URL");
			final WauXMLDomParser relatoriDomParser = new WauXMLDomParser(nodeListRelatori, null, null, null);
			String[] firstColumn = new String[]{"Description"};
			WauXMLAdapter relatoriAdapter = new WauXMLAdapter(getActivity(), R.layout.relatore_list_item, mappaTitoli, mappaImmagini, idEvento, relatoriDomParser){
		    	@Override
	    		public View getView(int position, View convertView, ViewGroup parent) {
	    			View v = super.getView(position, convertView, parent);
	    			// The online act and abstract icons show when the row's flag node has text "1"
	    			// and hide for any other text.
	    			Node nodoIconaAtto = relatoriDomParser.getChildWithName((Node) this.getItem(position), "_V_F_ATTOONLINE");
	    			if(nodoIconaAtto!=null){
	    				if("1".equals(nodoIconaAtto.getTextContent())) v.findViewById(R.id.icona_attionline	).setVisibility(View.VISIBLE);
	    				else v.findViewById(R.id.icona_attionline).setVisibility(View.GONE);
	    			}
	    			
	    			Node nodoIconaAbstract = domParser.getChildWithName((Node) this.getItem(position), "_V_F_ABSTRACT");
	    			if(nodoIconaAbstract!=null){
	    				if("1".equals(nodoIconaAbstract.getTextContent())) v.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);
	    				else v.findViewById(R.id.icona_abstract).setVisibility(View.GONE);
	    			}
	    			return v;
	    		}
		    };
		    relatoriAdapter.setIndexingActive(true);
		    relatoriAdapter.setSorting(firstColumn);
		    relatoriAdapter.setHeaderId(R.id.informazioni_header);
		    relatoriAdapter.setHeaderVisibility(true);
		    relatoriAdapter.setIniziale(true);
		    setListAdapter(relatoriAdapter);
		    if(dialog!=null)
		    	dialog.dismiss();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position is a position in the shown, filtered list; real_position is the index of that
		// item in the parser's full list, found through its id.
		WauXMLAdapter adapter = ((WauXMLAdapter)getListAdapter());
		WauXMLDomParser parser = ((WauXMLAdapter)getListAdapter()).getParser();
		Bundle args = new Bundle();
		Fragment target = null;
		int real_position = parser.getItemIndexById(parser.getItemId((Node) adapter.getItem(position)));
		sezioneSelezionata = position;
		String dataValue = adapter.getItemAttributeValue(position, "_V_D_GIORNO");
		switch(ordineCorrente) {
			// Favourite talk: the detail gets title, speaker, time and the room and times of its
			// session, looked up by _ID_SESSIONE in a parser over all Sessioni.
			case 3:
				
				RelazioneSpecificaFragment relSpecScherma = new RelazioneSpecificaFragment();
				relSpecScherma.setMostraHelp(mostraHelp);
				Node nodoRelazione = (Node) adapter.getItem(position);
				
				String titolo = adapter.getItemAttributeValue(position, "_TITOLO");
				String nome = adapter.getItemAttributeValue(position, "_V_NOME");
				String cognome = adapter.getItemAttributeValue(position, "_V_COGNOME");
				String orario = adapter.getItemAttributeValue(position, "_ORA_INIZIO");
				
				args.putString("relatore", cognome+" "+nome);
				args.putString("data", dataValue);
				args.putString("orario", orario);
				args.putString("titolo", titolo);
				
				String idSessione = adapter.getItemAttributeValue(position, "_ID_SESSIONE");
				NodeList nodeListSessioni = domParser.getTagWithName("Sessioni").getChildNodes();
				try {
					WauXMLDomParser sessioniDomParser = new WauXMLDomParser(nodeListSessioni, null, null, null);
					Node nodoSessione = sessioniDomParser.getItem(idSessione);
					Node nodoSala = sessioniDomParser.getChildWithName(nodoSessione, "_V_NOME_SALA");
					String saladaMostrare = nodoSala.getTextContent();
					args.putString("sala", saladaMostrare);
					
					Node nodeHasDomande = sessioniDomParser.getChildWithName(nodoSessione, "_F_DISCUSSIONE");
					// Missing discussion flag or times default to "0"; the times are prefixed with
					// the day, giving "<day> <time>".
					String hasDomande = (nodeHasDomande!=null ? nodeHasDomande.getTextContent() : "0");
					args.putString("haDomande", hasDomande);
					
					Node nodoOra1= sessioniDomParser.getChildWithName(nodoSessione, "_ORA_INIZIO");
					String oraInizio = (nodoOra1!=null ? nodoOra1.getTextContent() : "0");
					args.putString("oraInizio", dataValue+" "+oraInizio);
					
					Node nodoOra2= sessioniDomParser.getChildWithName(nodoSessione, "_ORA_FINE");
					String oraFine = (nodoOra2!=null ? nodoOra2.getTextContent() : "0");
					args.putString("oraFine", dataValue+" "+oraFine);
				
					Node nodoEspo = sessioniDomParser.getChildWithName(nodoSessione, "_V_ID_ESPOSITORE");
					if(nodoEspo!=null){
						String idEspositore = nodoEspo.getTextContent();
						if(!"".equals(idEspositore)){
							// When the session has an exhibitor id, its stand and plan details are
							// added to args and its cards handed to the detail.
							NodeList syncList = aggiungiExtraPlanimetria(args, idEspositore);
							relSpecScherma.setSchedeList(syncList);
						}
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				
				
				
				args.putString("id_relazione", adapter.getItemAttributeValue(position, "_ID_RELAZIONE"));
				
				
				String hasAtto = adapter.getItemAttributeValue(position, "_F_ATTOONLINE");
				// haAtto is true only when the flag text equals "30", and only then are the old
				// relation id and serial number passed.
				boolean hasOnlineAtto = "30".equals(hasAtto);
				if(hasOnlineAtto) {
					String idOntologia = adapter.getItemAttributeValue(position, "_ID_RELAZIONE_OLD");
					args.putBoolean("haAtto", true);
					args.putString("idRelazioneOld", idOntologia);
					args.putString("serialNumber", this.getArguments().getString("serialNumber"));
				}else {
					args.putBoolean("haAtto", false);
				}
				String abstractPath = adapter.getItemAttributeValue(position, "_ABSTRACT_PATH");
				// A row view tag, when set, is a String array holding the image path at index 0
				// and the URL at index 1; otherwise both are derived from the row's attributes.
				String url = v.getTag()!=null ? ((String[])v.getTag())[1] : adapter.getItemAttributeValue(position, "URL");
				args.putString("abstractPath", abstractPath);
				
				
				args.putString("url", url);
				
				String path = v.getTag()!=null ? ((String[])v.getTag())[0] : getActivity().getFilesDir().getAbsolutePath()+File.separator+idEvento+File.separator+"img_"+adapter.getItemAttributeValue(position, "_NOME")+adapter.getItemAttributeValue(position, "_COGNOME");
				
				args.putString("path", path);
				
				target = relSpecScherma;
				break;
			// Speaker: the container fragment gets the speaker id, names, full-list index and
			// picture URL.
			case 2:
				ProgrammaRelazioneContainerFragment progrRel = new ProgrammaRelazioneContainerFragment();
				progrRel.setMostraHelp(mostraHelp);
				Node nomeNodo = parser.getChildWithName((Node) adapter.getItem(position), "_NOME");
				String realNome = nomeNodo!=null ? nomeNodo.getTextContent() : "";
				Node cognomeNodo = parser.getChildWithName((Node) adapter.getItem(position), "_COGNOME");
				String realCognome = cognomeNodo!=null ? cognomeNodo.getTextContent() : "";
				// _ID_RELATORE is read without a null check, unlike _NOME and _COGNOME.
				args.putString("idRelatore", parser.getChildWithName((Node) adapter.getItem(position), "_ID_RELATORE").getTextContent());
				args.putString("nomeRelatore", realNome);
				args.putString("cognomeRelatore", realCognome);
				args.putInt("item_position", real_position);
				args.putString("nome", adapter.getItemAttributeValue(position, "_COGNOME"));
				args.putString("data", dataValue);
				args.putString("url", adapter.getItemAttributeValue(position, "URL"));
				args.putInt("verdone", verdone);
				target = progrRel;
				progrRel.setlayout(R.layout.programma_relatore_layout);
				break;
			// Time and room order both open the session detail with its times, room, moderators
			// and discussion flag.
			case 1:
			case 0:
				ProgrammaRelazioneContainerFragment progrRel1 = new ProgrammaRelazioneContainerFragment();
				progrRel1.setMostraHelp(mostraHelp);
				args.putString("idSessione", parser.getChildWithName((Node) adapter.getItem(position), "_ID_SESSIONE").getTextContent());
				args.putString("titolo", adapter.getItemAttributeValue(position, "Description"));
				args.putString("data", dataValue);
				args.putString("inizio", adapter.getItemAttributeValue(position, "_ORA_INIZIO"));
				args.putString("fine", adapter.getItemAttributeValue(position, "_ORA_FINE"));
				args.putString("sala", adapter.getItemAttributeValue(position, "_V_NOME_SALA"));
				args.putString("moderatori", adapter.getItemAttributeValue(position, "_MODERATORI"));
				args.putString("haDomande", adapter.getItemAttributeValue(position, "_F_DISCUSSIONE"));
				args.putString("oraFine", adapter.getItemAttributeValue(position, "_ORA_FINE"));
				args.putString("oraInizio", adapter.getItemAttributeValue(position, "_ORA_INIZIO"));
				args.putInt("verdone", verdone);
				
				String idEspositore = adapter.getItemAttributeValue(position, "_V_ID_ESPOSITORE");
				try {
					if(!"".equals(idEspositore)){
						NodeList syncList = aggiungiExtraPlanimetria(args, idEspositore);
						progrRel1.setSchedeList(syncList);
					}
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				target = progrRel1;
				break;
			default:
				// Other modes open nothing, so target is set on every path that reaches the code
				// below.
				return;
		}
		// The fragment's own arguments must hold serialNumber; it is copied into every detail.
		args.putString("serialNumber", this.getArguments().getString("serialNumber"));
		target.setArguments(args);
		// Only the exact container class gets the shared document; subclasses do not.
		if(target.getClass().equals(ProgrammaRelazioneContainerFragment.class)){
			((ProgrammaRelazioneContainerFragment)target).setDomParser(domParser);
		}
		mCallback.onFragmentItemSelected(target, getId(), null);
	}
	
	// Looks up the exhibitor in the Sale parser and writes its plan id, plan URL, coordinates,
	// title and contact fields into args; returns its Schede child nodes.
	private NodeList aggiungiExtraPlanimetria(Bundle args, String idEspositore)
			throws ParserConfigurationException, SAXException, IOException {
		WauXMLDomParser saleParser1 = getSaleParser();
		Node nodoEspo = saleParser1.getItem(idEspositore);
		NodeList syncList = saleParser1.getChildWithName(nodoEspo, "Schede").getChildNodes();
		
		Node nodePlanIdNode = saleParser1.getChildWithName(nodoEspo, "Planimetria");
		if(nodePlanIdNode != null){
			Node planIdNode = saleParser1.getChildWithName(nodePlanIdNode, "_ID_PLANIMETRIA");
			if(planIdNode!=null) {
				String planId = planIdNode.getTextContent();
				args.putString("planimetria", planId);
			}
		}
		
		String coordinataX = saleParser1.getChildWithName(nodoEspo, "_COORDINATAX").getTextContent();
		String coordinataY = saleParser1.getChildWithName(nodoEspo, "_COORDINATAY").getTextContent();
		
		// With at most one card, the description and external-link flag of the first card go into
		// args.
		if(syncList.getLength()<=1) {
			Node descrizione = saleParser1.getChildWithName(syncList.item(0), "_DESCRIZIONE");
			if(descrizione!=null) {
				args.putString("plan_descrizione", descrizione.getTextContent());
			}
			Node descrizioneLinkEsterni = saleParser1.getChildWithName(syncList.item(0), "_F_LINK_ESTERNI_DESCRIZIONE");
			if(descrizioneLinkEsterni!=null) {
				args.putString("plan_fLinkEsterni", descrizioneLinkEsterni.getTextContent());
			}
		}
		
		// Failures reading the plan URL are handled here so the coordinates and fields are still
		// added.
		try {
			NodeList syncListP = saleParser1.getChildWithName(nodoEspo, "Planimetria").getChildNodes();
			WauXMLDomParser saleParserPlan = new WauXMLDomParser(syncListP, null, null, null);
			Node nodeUrl = saleParserPlan.getDirectChild("URL");
			args.putString("plan_URL", nodeUrl.getTextContent());
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
		
		args.putString("plan_centerX", coordinataX);
		args.putString("plan_centerY", coordinataY);
		args.putString("plan_titolo", saleParser1.getChildWithName(nodoEspo, "_TITOLO").getTextContent());
		/******  CAMPI DELLO STAND  ******/
		ArrayList<String[]> campi = new ArrayList<String[]>();
		campi.add(new String[]{"Titolo", saleParser1.getChildWithName(nodoEspo, "_TITOLO")==null?"":
									saleParser1.getChildWithName(nodoEspo, "_TITOLO").getTextContent()});
		campi.add(new String[]{"Descrizione", saleParser1.getChildWithName(nodoEspo, "_V_DESCRIZIONE")==null?"":
									saleParser1.getChildWithName(nodoEspo, "_V_DESCRIZIONE").getTextContent()});
		campi.add(new String[]{"Stand", saleParser1.getChildWithName(nodoEspo, "_PADIGLIONE")==null?"":
									saleParser1.getChildWithName(nodoEspo, "_PADIGLIONE").getTextContent()});
		campi.add(new String[]{"Web", saleParser1.getChildWithName(nodoEspo, "_WEB")==null?"":
									saleParser1.getChildWithName(nodoEspo, "_WEB").getTextContent()});
		campi.add(new String[]{"Email", saleParser1.getChildWithName(nodoEspo, "_EMAIL")==null?"":
									saleParser1.getChildWithName(nodoEspo, "_EMAIL").getTextContent()});
		campi.add(new String[]{"Telefono", saleParser1.getChildWithName(nodoEspo, "_TELEFONO")==null?"":
									saleParser1.getChildWithName(nodoEspo, "_TELEFONO").getTextContent()});
		campi.add(new String[]{"Fax", saleParser1.getChildWithName(nodoEspo, "_FAX")==null?"":
									saleParser1.getChildWithName(nodoEspo, "_FAX").getTextContent()});
		campi.add(new String[]{"Contatto", saleParser1.getChildWithName(nodoEspo, "_CONTATTO")==null?"":
									saleParser1.getChildWithName(nodoEspo, "_CONTATTO").getTextContent()});
		args.putSerializable("plan_campi", campi);
		args.putString("idEspositore", idEspositore);
		return syncList;
	}
	
	// Rebuilds the session list of the selected day, filtered by testoRicerca; columns is passed
	// to the adapter as its sort fields, e.g. start time then room in time order.
	private void onOptionItems12Selected(String[] columns) {
		try {
			Log.i("PROGRAMMA",  "parser sessioni");
			WauXMLDomParser sessioniParser = createSessioniParser(testoRicerca.toUpperCase());
			Log.i("PROGRAMMA",  "parsate le sessioni n="+sessioniParser.getItemsLength());
			setListAdapter(new WauXMLAdapter(getActivity(), R.layout.programma_list_item, map, sessioniParser, 
					columns, R.id.programma_header, true, null, null){
		    	@Override
	    		public View getView(int position, View convertView, ViewGroup parent) {
	    			View v = super.getView(position, convertView, parent);
	    			// The two icons show when the row's flag text is "1"; lookups use the full
	    			// document.
	    			if("1".equals(ProgrammaFragment.this.domParser.getChildWithName((Node) this.getItem(position), "_V_F_ATTOONLINE").getTextContent()))
	    			v.findViewById(R.id.icona_attionline).setVisibility(View.VISIBLE);
	    			else v.findViewById(R.id.icona_attionline).setVisibility(View.GONE);
	    			if("1".equals(ProgrammaFragment.this.domParser.getChildWithName((Node) this.getItem(position), "_V_F_ABSTRACT").getTextContent()))
	    			v.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);
	    			else v.findViewById(R.id.icona_abstract).setVisibility(View.GONE);
	    			return v;
	    		}
		    
		    	@Override
				public Object getItem(int position) {
					return super.getItem(position);
				}
		    });
			((WauXMLAdapter)getListAdapter()).notifyDataSetChanged();
			Log.i("PROGRAMMA",  "NOTIFICATO CAMBIAMENTO");
			Log.i("PROGRAMMA",  "settato adapter");
			try {
				((MyListView)getListView()).invalidateSectionIndexer();
				Log.i("PROGRAMMA",  "invalidateSectionIndexer");
			}catch(IllegalStateException e) {
			}
			
			Log.i("PROGRAMMA",  "dismissing dialog :"+dialog);
			if(dialog!=null)
				dialog.dismiss();
		}catch(Exception e) {
			ContainerActivity.handleException(e);
			if(dialog!=null)
				dialog.dismiss();
		}
	}
	
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipoSezione) {
		if(tipoSezione==Sezione.TipoSezione.PROGRAMMA) {
			// Any change to the programme section returns to time order.
			ordineCorrente=0;
			// As after a pull to refresh: the new file is parsed and the caches dropped.
			domParser = null;
			sessioniParser = new HashMap<String, WauXMLDomParser>();
			relazioniParser = new HashMap<String, WauXMLDomParser>();
			getFile();
		}
	}
	
	@Override
    public void setListAdapter(ListAdapter adapter) {
		// Every adapter change in this fragment goes through here, so the indexer and auto-click
		// apply to all list modes.
		super.setListAdapter(adapter);
		
		try {
			((MyListView)getListView()).invalidateSectionIndexer();
		}catch(IllegalStateException e) {
		}
		
		// On devices other than PHONE, for a single event, the first adapter with rows opens the
		// detail of the saved row, unless the second container already holds a fragment;
		// clickPerformed keeps this to one auto-click until onPause or a tab selection resets it.
		if(!clickPerformed && adapter.getCount()>0 && !this.getResources().getString(R.string.deviceName).equals("PHONE") && !idEvento.equals("") && !idEvento.equals("appMULTI") && !idEvento.equals("0")){
			ListView list = getListView();
			if(getFragmentManager().findFragmentById(R.id.fragment_container2)==null) {
				list.performItemClick(list, sezioneSelezionataPause, list.getItemIdAtPosition(sezioneSelezionataPause));
			}
			clickPerformed = true;
		}
    	// Clearing the query here makes a search last for one build only.
    	testoRicerca = "";
	}
	
	// Returns a session parser for the day giorniTab[tab_selected]; with a non-empty query it is
	// narrowed to sessions whose description, or one of whose talks, contains the query.
	public WauXMLDomParser createSessioniParser(String testoCercato) {
		Node sessioni = domParser.getTagWithName("Sessioni");
		final ArrayList<String> idSessioni = new ArrayList<String>();
		NodeList nodeListSessioni = sessioni.getChildNodes();
		String testoFilt = testoCercato.toUpperCase();
		Log.w("RICERCA", "TestoCercato: "+testoFilt);
		try {
			// No query: the day's cached parser gets back its saved unfiltered list, undoing any
			// earlier search narrowing.
			if("".equals(testoFilt)){
				try {
					WauXMLDomParser sessioniDomParser = null;
					ArrayList<String> filtri = null;
					if(sessioniParser != null){
						sessioniDomParser = sessioniParser.get(giorniTab.get(tab_selected));
						filtri = sessioniFiltri.get(giorniTab.get(tab_selected));
					}
					if(sessioniDomParser == null){
						// The first build of a day filters Sessioni by _V_D_GIORNO equal to the
						// day string, then caches the parser and its list.
						sessioniDomParser = new WauXMLDomParser(
								nodeListSessioni, null, "_V_D_GIORNO", giorniTab.get(tab_selected));
						filtri = sessioniDomParser.getFilteredItems();
						sessioniParser.put(giorniTab.get(tab_selected), sessioniDomParser);
						sessioniFiltri.put(giorniTab.get(tab_selected), filtri);
					}
					
					sessioniDomParser.setFilteredItems(filtri);
					return sessioniDomParser;
				} catch (Exception e) {
					ContainerActivity.handleException(e);
					return null;
				}
			}else{
				WauXMLDomParser sessioniDomParser = sessioniParser.get(giorniTab.get(tab_selected));
				if(sessioniDomParser == null){
					sessioniDomParser = new WauXMLDomParser(
		            		nodeListSessioni, null, "_V_D_GIORNO", giorniTab.get(tab_selected));
					sessioniParser.put(giorniTab.get(tab_selected), sessioniDomParser);
				}
				// The day is restored in full first, so the loop below searches all of its
				// sessions and not the result of an earlier search.
				sessioniDomParser.setFilteredItems(sessioniFiltri.get(giorniTab.get(tab_selected)));//Devo cercare in tutte le sessioni della giornata
				for(int i = 0; i < sessioniDomParser.getItemsLength(); i++){
					Node sessione = sessioniDomParser.getItem(sessioniDomParser.getItemIdByFilteredIndex(i));
		    		String description = sessioniDomParser.getChildWithName(sessione, "Description").getTextContent();
		    		description = description.toUpperCase();
		    		Log.w("RICERCA", "Descrizione SESSIONE: "+description);
		    		// Matching is case-insensitive because both sides are uppercase.
		    		if(description.contains(testoFilt)){
		    			Log.w("RICERCA", "La sessione contiene il testo");
		    			idSessioni.add(sessioniDomParser.getChildWithName(sessione, "_ID_SESSIONE").getTextContent());
		    		}else{
			    		Log.w("RICERCA", "La sessione NON contiene il testo");
		    			String id_sessione = sessioniDomParser.getChildWithName(sessione, "_ID_SESSIONE").getTextContent();
		    			
		    			// Relazioni parsers are cached per session id and are cleared only by
		    			// refreshContent and onSezioneCambiata.
		    			WauXMLDomParser relazioniDomParser = relazioniParser.get(id_sessione);
		    			if(relazioniDomParser == null){
		    				NodeList nodeListRelazioni = domParser.getTagWithName("Relazioni").getChildNodes();
		    				relazioniDomParser = new WauXMLDomParser(
		    		            		nodeListRelazioni, null, "_ID_SESSIONE", id_sessione);
		    				relazioniParser.put(id_sessione, relazioniDomParser);
		    			}
		    			
		    			// A talk matches on its description, on first name plus surname joined
		    			// with no space, or on the surname; e.g. "ROSSI" matches "MARIO"+"ROSSI".
		    			// The first match adds the session id once and stops the scan.
		    			for(int y = 0; y < relazioniDomParser.getItemsLength(); y++){
		    				Node relazione = relazioniDomParser.getItem(relazioniDomParser.getItemIdByFilteredIndex(y));
		    				String description_relazione = "";
		    				try {
		    					description_relazione = relazioniDomParser.getChildWithName(relazione, "Description").getTextContent();
		    					description_relazione = description_relazione.toUpperCase();
							} catch (Exception e) {
							}
		    				
		    				String nome_relazione = "";
		    				try {
		    					nome_relazione = relazioniDomParser.getChildWithName(relazione, "_V_NOME").getTextContent();
		    					nome_relazione = nome_relazione.toUpperCase();
							} catch (Exception e) {
							}
		    				
		    				String cognome_relazione = "";
		    				try {
		    					cognome_relazione = relazioniDomParser.getChildWithName(relazione, "_V_COGNOME").getTextContent();
		    					cognome_relazione = cognome_relazione.toUpperCase();
							} catch (Exception e) {
							}
		    				
		    				Log.w("RICERCA", "RELAZIONE: "+description_relazione+" NOME: "+nome_relazione+" COGNOME: "+cognome_relazione);
		    				if(description_relazione.contains(testoFilt) || (nome_relazione+cognome_relazione).contains(testoFilt) || cognome_relazione.contains(testoFilt)){
		    					Log.w("RICERCA", "La RELAZIONE contiene il testo");
		    					idSessioni.add(id_sessione);
		    					break;
		    				}
		    			}
		    		}
		    	}
				// The parser is narrowed to the matching ids, in session order; with no match the
				// list is empty.
				sessioniDomParser.setFilteredItems(idSessioni);
				return sessioniDomParser;
			}
		}catch(Exception e2) {
			ContainerActivity.handleException(e2);
		}
		// When the cached path failed, a fresh unfiltered parser for the day is returned instead;
		// null only if that fails too.
		try {
			return new WauXMLDomParser(nodeListSessioni, null, "_V_D_GIORNO", giorniTab.get(tab_selected));
		} catch (Exception e1) {
			ContainerActivity.handleException(e1);
		}
		return null;
		
	}
	
	private WauXMLDomParser getSaleParser() throws ParserConfigurationException, SAXException, IOException {
		Node sale = domParser.getTagWithName("Sale");
		NodeList nodeListSale = sale.getChildNodes();
		// Built once from the current document and reused afterwards.
		if(this.saleParser==null) {
			this.saleParser = new WauXMLDomParser(nodeListSale, null, null, null);
		}
		return this.saleParser;
	}

	public void filter(String testo){
    	if(testo==null || "".equals(testo)) return;
    	WauXMLAdapter adapterProgramma = ((WauXMLAdapter)getListAdapter());
    	int itemsLength = getListAdapter().getCount();
    	for(int i = 0; i < itemsLength; i++){
    		adapterProgramma.getItemAttributeValue(i, "Description");
    	}
    	
    }
	
	// Collects, depth first, every descendant of viewGroup whose class is clazz or a subclass;
	// viewGroup itself is not checked.
	public static <V extends View> Collection<V> findChildrenByClass(ViewGroup viewGroup, Class<V> clazz)
    {
    	return gatherChildrenByClass(viewGroup, clazz, new ArrayList<V>());
    }

	private static <V extends View> Collection<V> gatherChildrenByClass(ViewGroup viewGroup, Class<V> clazz, Collection<V> childrenFound)
	{
	    for (int i=0;i<viewGroup.getChildCount();++i)
	    {
	    	final View child = viewGroup.getChildAt(i);
	    	if (clazz.isAssignableFrom(child.getClass()))
	    	{
	    		@SuppressWarnings("unchecked")
				final V foundV = (V)child;
	    		childrenFound.add(foundV);
	    	}
	    	if (child instanceof ViewGroup)
	    	{
	    		gatherChildrenByClass((ViewGroup)child, clazz, childrenFound);
	    	}
	    }
	    return childrenFound;
	}

	public Boolean getMostraHelp() {
		return mostraHelp;
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}
	
	@Override
	protected boolean getRefreshingEnabled() {
		// Turning on pull to refresh makes the base class call refreshContent.
		return true;
	}

}
