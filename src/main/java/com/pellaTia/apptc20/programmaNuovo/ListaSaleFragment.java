/*
 * Shows the rooms of the current event, filtered by the two tags from the fragment arguments, as a
 * list ordered by each room's N_ORDINE, with day tabs above it. Opening the view, selecting a tab
 * or a data-change notification rebuilds the list. The chosen day is kept in giornoSelezionato
 * and, with the clicked room's id, passed as a filter to a new ListaSessioniFragment.
 * refreshContent downloads the programme, loads it into the database, deletes the downloaded
 * PROGRAMMA folder and rebuilds the list. The adapter is always set through runOnUiThread, so the
 * list may be rebuilt from a background thread.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeMap;

public class ListaSaleFragment extends SectionFragment implements SezioneCambiataListener, TabLayout.OnTabSelectedListener {

	private SharedPreferences prefs;
	private String idEvento;
	private int coloreSfondo;
	private int coloreTesti;
	private DateFormat dateFormat;

	String giornoSelezionato;



	/**
	 * The two final fields must get their value here, since they are declared without one.
	 */
	public ListaSaleFragment(){
		ID_SEPARATOR ="#";
		NULL_TAG = "null";
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle arguments = getArguments();
		tag1 = (String) arguments.get("tag1");
		tag2 = (String) arguments.get("tag2");
		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		// Each colour is looked up by the event's own key, then by the shared appMULTI key, and
		// lastly falls back to the platform background_light colour; both colours share that last
		// fallback.
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
		dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
	}

	public void onViewCreated(View view,Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// creaSchedeGiorni builds the day tabs with this fragment as their listener and returns
		// the day strings keyed by a Long in ascending key order; the code takes a day's position
		// in that order as the index of its tab.
		TreeMap<Long, String> giorni = ListaSessioniFragment.creaSchedeGiorni(this, idEvento, tag1, tag2, coloreTesti, coloreSfondo);
		// Back from a room: the day picked before is selected again (its tab makes the list).
		int indiceGiorno = new ArrayList<>(giorni.values()).indexOf(giornoSelezionato);
		// A day that is not found gives -1 and the first day gives 0; both build the list directly
		// without selecting a tab.
		if (indiceGiorno > 0)
			getTab(indiceGiorno).select();
		else
			caricaDati();
	}

	/**
	 * Rebuilds the room list without touching giornoSelezionato, so the day passed on a later
	 * click stays the last one picked.
	 */
	private void caricaDati(){
		TCDBHelper.getInstance(getActivity());
		creaLista();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu);
		MenuProgrammaFragment.creaRicerca(menu, getActivity(), coloreTesti, coloreSfondo, this, mCallback);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected void refreshContent() {
		final XmlUrlCreator urlCreator = new XmlUrlCreator(getActivity(),null,idEvento);
		// Files go under the app's files directory: in appMULTI when the event id is "0",
		// otherwise in a folder named after the event id, so event 42 gives filesDir/42.
		final String targetDirectory = new StringBuilder(getActivity().getFilesDir().getAbsolutePath()).append(File.separator).append(idEvento.equals("0")?"appMULTI":idEvento).toString();
		new HttpToFileTask(targetDirectory,urlCreator.getLocalUrl("PROGRAMMA_CARTACEO_UPDATE"), getActivity(),true) {

			@Override
			protected void doWithFile(File successfulDownload)
					throws Exception {//qui dentro il file è sicuramande stato scaricato.
				// Reading the file and updating the database run on a background thread; the list
				// is rebuilt and the spinner stopped only in onPostExecute, on the main thread.
				new AsyncTask<File , Void, Void> () {
					protected Void doInBackground(File... files) {
						try {
							File file = files[0];
							TCDBHelper dbHelper = TCDBHelper.getInstance(context);
							InputStream responseStream = new FileInputStream(file);
							String testoProgramma = dbHelper.inputStreamToString(responseStream);
							//BEGIN--- Aggiorno il db con il nuovo programma appena scaricato
							dbHelper.updateDBProgrammaFromString(testoProgramma,null);
							//END--- Aggiorno il db con il nuovo programma appena scaricato

							File xmlPath = new File(targetDirectory + File.separator+ "PROGRAMMA");
							// The folder's files are deleted first because File.delete removes a
							// directory only when it is empty; only its direct children are
							// removed.
							if(xmlPath.isDirectory()){
								File[] fileList = xmlPath.listFiles();
								for (File programFile : fileList) {
									programFile.delete();
								}
							}
							xmlPath.delete();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						// the user may have left the screen during the update
						if (getActivity() == null)
							return;
						caricaDati();
						mSwipeRefreshLayout.setRefreshing(false);
					}

				}.execute(successfulDownload);
			}

			@Override
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				// a failed download does not reach doWithFile: the spinner stops here
				if (file == null)
					mSwipeRefreshLayout.setRefreshing(false);
			}
		}.execute(urlCreator.getRemoteUrl("PROGRAMMA_CARTACEO_UPDATE"));
		}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		// Called by CentraleNotificheDatiCambiati when data changes; the new adapter is set
		// through runOnUiThread whatever thread makes this call.
		caricaDati();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and removing in onPause means notifications reach the fragment only
		// while it is resumed; the two calls must stay paired.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// Each tab's tag holds the day string; it is stored as giornoSelezionato and later sent as
		// the day filter.
		creaListaDelGiorno(tab.getTag().toString());
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

	/**
	 * Builds the list with no day filter: the room query depends only on the event and the tags,
	 * so every day shows the same rooms.
	 */
	public void creaLista() {
		TCDBHelper.getInstance(getActivity());
		SessioniBean sessione= new SessioniBean();
		sessione.set_ID_EVENTO(idEvento);
		sessione.setTag1(tag1);
		sessione.setTag2(tag2);
		sale = getSaleOrdinate(sessione);
		// An ArrayAdapter given only a layout id needs R.layout.sala_list_item to be a TextView;
		// getView replaces the bean's default text with its description, turned from HTML to plain
		// text, when the description is not empty.
		final ArrayAdapter<SaleBean> adapter = new ArrayAdapter<SaleBean>(getActivity(), R.layout.sala_list_item, sale){
			public View getView(int position, View convertView, android.view.ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				SaleBean bean = sale.get(position);
				String descrizione = bean.get_DESCRIZIONE();
				if(descrizione !=null  &&  descrizione .length()>0){
					((TextView)v ).setText(Html.fromHtml(descrizione).toString());
				}
				return v;
			}
		};
		// On devices whose deviceName is not "PHONE", the first room is clicked at once, which
		// opens its sessions through onListItemClick.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setListAdapter(adapter);
				if(adapter.getCount()>0 && !"PHONE".equals(getResources().getString(R.string.deviceName))){
					ListView lv = getListView();
					lv.performItemClick(lv, 0, lv.getItemIdAtPosition(0));
					
				}
			}
		});
	}	

	/**
	 * Turns each row of the room query into that room's own SaleBean, looked up by id; when no
	 * room row exists, the bean keeps only the event and room ids.
	 */
	private ArrayList<SaleBean> getSaleOrdinate(SessioniBean sessione) {
		TCDBHelper dbHelper = TCDBHelper.getInstance(getActivity());
		ArrayList<BeanInterface> sessioni = dbHelper.getDatasFromQuery(sessione, sessione.createSelectSale());
		ArrayList<SaleBean>sale = new ArrayList<SaleBean>();
		for (BeanInterface temp : sessioni) {

			SessioniBean session = (SessioniBean) temp;
			SaleBean bean = new SaleBean();
			bean.set_ID_EVENTO(idEvento);
			bean.set_ID_SALA(session.get_ID_SALA());
			ArrayList<BeanInterface> returnedData = dbHelper.getDatas(bean);
			if(returnedData!=null && returnedData.size()>0){
				bean = (SaleBean)returnedData.get(0);
			}
			sale.add(bean);
		}
		// Orders are compared as text, so order 10 sorts before 2, because '1' comes before '2'.
		Collections.sort(sale, new Comparator<SaleBean>() {

			@Override
			public int compare(SaleBean bean1, SaleBean bean2) {

				// A room with no row of its own has no N_ORDINE: it compares as "null", after the numbers.
				return String.valueOf(bean1.get_N_ORDINE()).compareTo(String.valueOf(bean2.get_N_ORDINE()));
			}
		});
		return sale;
	}

	/**
	 * Same as creaLista, but it first records the day so that a click on a room passes it on; the
	 * day does not change which rooms are listed.
	 */
	public  void creaListaDelGiorno(String giornoSelezionato) {
		TCDBHelper.getInstance(getActivity());//singleton
		this.giornoSelezionato = giornoSelezionato;
		SessioniBean sessioneBean= new SessioniBean();
		sessioneBean.set_ID_EVENTO(idEvento);
		sessioneBean.setTag1(tag1);
		sessioneBean.setTag2(tag2);
		sale = getSaleOrdinate(sessioneBean);
		final ArrayAdapter<SaleBean> adapter = new ArrayAdapter<SaleBean>(getActivity(), R.layout.sala_list_item, sale){
			public View getView(int position, View convertView, android.view.ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				SaleBean bean = sale.get(position);
				String descrizione = bean.get_DESCRIZIONE();
				if(descrizione !=null  &&  descrizione .length()>0){
					((TextView)v ).setText(Html.fromHtml(descrizione).toString());
				}
				return v;
			}
		};
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setListAdapter(adapter);
				if(adapter.getCount()>0 && !"PHONE".equals(getResources().getString(R.string.deviceName))){
					ListView lv = getListView();
					lv.performItemClick(lv, 0, lv.getItemIdAtPosition(0));
				}
			}
		});
	}


	private final String ID_SEPARATOR;
	final private String NULL_TAG ;


	/**
	 * Backing list of the current adapter; onListItemClick reads it by position, so it must be
	 * replaced together with the adapter, as both builders do.
	 */
	ArrayList<SaleBean> sale;
	HashMap<String,Object> strutturaSessioni;
	String tag1;
	String tag2;
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String idSalaSelezionata = sale.get(position).get_ID_SALA();
		ListaSessioniFragment lsf = new ListaSessioniFragment();
		// This fragment's own arguments bundle is reused, so the new fragment also gets tag1 and
		// tag2, and "filtro" holds the day (null if no tab was chosen) followed by the room id.
		Bundle arguments = getArguments();
		arguments.putStringArray("filtro", new String[]{giornoSelezionato,idSalaSelezionata});
		lsf.setArguments(arguments);
		mCallback.onFragmentItemSelected(lsf,this.getId(),null);
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        // Removes any custom view from the action bar and hides the custom display when this view
        // is destroyed.
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setCustomView(null);
        actionBar.setDisplayShowCustomEnabled(false);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
}
