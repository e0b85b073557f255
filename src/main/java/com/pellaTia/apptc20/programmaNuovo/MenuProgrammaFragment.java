/*
 * Builds the paper-programme menu screen. On creation it starts a background refresh of the
 * programme database and reads the event menu through FileFinder. It then picks the section whose
 * idSezioneEvento matches the argument and, once the scroll view has been laid out, builds that
 * section's buttons. A button tap splits the view tag into a type and up to two tags and opens the
 * screen made by creaFrammento. The static aggiornaProgramma and creaRicerca are also used by
 * ListaSessioniFragment for pull-to-refresh and the action bar search.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.SearchView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoParser;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Il menu del programma cartaceo: i bottoni PulsantiProgramma della sezione (con i suoi Colori); il tag di
 * ogni bottone e' "tipo#tag1#tag2" (_TIPO ORARIO, SALE, FACULTY, TAG, AGENDA o SINOTTICO e _ID_TAG; "null" senza tag).
 * La sezione e' quella del menu dell'evento con l'argomento idSezioneEvento. All'apertura aggiorna il programma nel database.
 */
public class MenuProgrammaFragment extends Fragment {

	private static final String ID_SEPARATOR = "#";
	private static final String NULL_TAG = "null";
	/**
	 * Set in the FileFinder callback and read by creaBottoni. It stays null when the menu file
	 * can't be read or no section matches, and then no buttons are built.
	 */
	private Sezione sezione;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity activity = getActivity();
		final String idEvento = StringUtils.getIdEvento(activity.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE));
		// The application context is passed because the update may outlive this fragment; called
		// here on the main thread, the method moves its work to a new thread.
		aggiornaProgramma(activity.getApplicationContext(), idEvento, null);
		FrameLayout cornice = new FrameLayout(activity);
		final ScrollView scroll = new ScrollView(activity);
		cornice.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// i bottoni della sezione sono nel menu dell'evento; sono in percentuale della cornice, quindi si creano dopo le sue misure
		new FileFinder(activity) {
			@Override
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				try {
					// If FileFinder hands back null, the FileInputStream constructor throws; the
					// exception goes to handleException and sezione stays null.
					WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(file));
					for (Sezione s : MenuDinamicoParser.getSezioni(parser, activity)) {
						// Every section is checked, so if several match, the last one wins.
						if (s.getIdSezioneEvento().equals(getArguments().getString("idSezioneEvento")))
							sezione = s;
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				// Posted even after a parse failure; creaBottoni then returns at its null check.
				scroll.post(new Runnable() {
					@Override
					public void run() {
						creaBottoni(scroll, idEvento);
					}
				});
			}
		}.execute("MENU_EVENTO");
		return cornice;
	}

	private void creaBottoni(ScrollView scroll, String idEvento) {
		// A null activity means the fragment was detached before the posted runnable ran.
		if (sezione == null || getActivity() == null)
			return;
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Event-specific colours fall back to the app-wide MULTI keys, then to opaque black for
		// the primary colour and opaque white for the background.
		int coloreP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 0xFF000000));
		int coloreS = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", 0xFFFFFFFF));
		try {
			scroll.addView(new MenuProgrammaOMenuEventoViewCreator(getActivity(), sezione.getColoriBottoni(), coloreP, coloreS, scroll, true, null)
					.creaLayout(sezione.getPulsanti(), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Appending two separators guarantees at least three parts, and limit
							// -1 keeps trailing empty strings. Example: "ORARIO" becomes
							// "ORARIO##" and splits to ["ORARIO","",""]; "TAG#5" becomes "TAG#5##"
							// and splits to ["TAG","5","",""]. tag() then turns "" and "null" into
							// null.
							String[] parti = (String.valueOf(v.getTag()) + ID_SEPARATOR + ID_SEPARATOR).split(ID_SEPARATOR, -1);
							Fragment frammento = creaFrammento(parti[0], tag(parti[1]), tag(parti[2]));
							// An unknown type yields no fragment and the tap is ignored; the
							// activity is cast to OnRowSelectedListener.
							if (frammento != null)
								((OnRowSelectedListener) getActivity()).onFragmentItemSelected(frammento, getId(), null);
						}
					}));
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	private static String tag(String valore) {
		return valore.length() == 0 || NULL_TAG.equals(valore) ? null : valore;
	}

	/** Lo schermo del programma cartaceo di un tipo (ORARIO, SALE, FACULTY, TAG, AGENDA, SINOTTICO, anche PC_...). */
	public static Fragment creaFrammento(String tipo, String tag1, String tag2) {
		Fragment frammento;
		// Either prefix is stripped once, so "PC_ORARIO", "PROGRAMMA_CARTACEO_ORARIO" and "ORARIO"
		// all give ListaSessioniFragment. Any other type returns null.
		switch (tipo.replaceFirst("^(PC_|PROGRAMMA_CARTACEO_)", "")) {
			case "ORARIO":
				frammento = new ListaSessioniFragment();
				break;
			case "SALE":
				frammento = new ListaSaleFragment();
				break;
			case "FACULTY":
				frammento = new ListaPersoneFragment();
				break;
			case "TAG":
				frammento = new ListaTagFragment();
				break;
			case "AGENDA":
				frammento = new AgendaFragment();
				break;
			case "SINOTTICO":
				frammento = new SinotticoNuovoFragment();
				break;
			default:
				return null;
		}
		Bundle argomenti = new Bundle();
		// Both tags are stored even when null, so every screen made here finds the keys in its
		// arguments.
		argomenti.putString("tag1", tag1);
		argomenti.putString("tag2", tag2);
		frammento.setArguments(argomenti);
		return frammento;
	}

	/**
	 * Scarica il programma cartaceo (la prima volta) o le sue modifiche dall'ultimo aggiornamento e le
	 * carica nel database; poi esegue dopo (se c'e') sul thread principale. Dal thread principale lavora in un altro thread.
	 */
	public static void aggiornaProgramma(final Context context, final String idEvento, final Runnable dopo) {
		// On the main thread the method re-invokes itself on a new thread and returns at once, so
		// the network and database work below never runs on the UI thread. A background caller
		// runs that work inline.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					aggiornaProgramma(context, idEvento, dopo);
				}
			}).start();
			return;
		}
		try {
			TCDBHelper helper = TCDBHelper.getInstance(context);
			SessioniBean sessione = new SessioniBean();
			sessione.set_ID_EVENTO(idEvento);
			// An event with no sessions in the database gets the full PROGRAMMA_CARTACEO download;
			// otherwise PROGRAMMA_CARTACEO_UPDATE is fetched.
			boolean completo = helper.getDatas(sessione).isEmpty();
			String url = new com.pellaTia.apptc20.utils.XmlUrlCreator(context, null, idEvento).getRemoteUrl(completo ? "PROGRAMMA_CARTACEO" : "PROGRAMMA_CARTACEO_UPDATE");
			HttpURLConnection connessione = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream is = connessione.getInputStream();
				// The event id is passed only with the full download; the update passes null.
				helper.updateDBProgrammaFromString(helper.inputStreamToString(is), completo ? idEvento : null);
			} finally {
				// The connection is released whether reading or the database update succeeds or
				// throws.
				connessione.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dopo != null)
			new Handler(Looper.getMainLooper()).post(dopo);
	}

	/**
	 * La ricerca (action_search) nel programma cartaceo, con i tag del frammento: i risultati in cinque
	 * gruppi (sessioni, relazioni, sale, persone, tag); uno tocco apre la sua scheda.
	 */
	public static void creaRicerca(Menu menu, final Activity activity, int coloreTesti, int coloreSfondo, final Fragment fragment, final OnRowSelectedListener callback) {
		MenuItem item = menu.findItem(R.id.action_search);
		// Without the search item, or with another kind of action view, no listener is set.
		if (item == null || !(item.getActionView() instanceof SearchView))
			return;
		final SearchView searchView = (SearchView) item.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// A fragment without arguments searches with no tag restriction.
				Bundle argomenti = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
				mostraRisultati(activity, fragment, callback, Searcher.find(activity, TCDBHelper.getInstance(activity), query,
						argomenti.getString("tag1"), argomenti.getString("tag2")));
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the default behaviour; a search runs only on
				// submit.
				return false;
			}
		});
	}

	static void mostraRisultati(Activity activity, final Fragment fragment, final OnRowSelectedListener callback, ArrayList<BeanInterface>[] risultati) {
		// trovati and righe are kept index-aligned so the dialog's which index picks the right
		// bean. Each non-empty group adds a null bean with an upper-cased label, then each hit
		// adds its bean with an indented description. Example: two sessions and one room give
		// index 0 header, 1 and 2 sessions, 3 header, 4 room.
		final ArrayList<BeanInterface> trovati = new ArrayList<>();
		ArrayList<String> righe = new ArrayList<>();
		// risultati must hold at most five lists, in the order sessions, talks, rooms, people,
		// tags, because each group's label is picked by the same index.
		int[] gruppi = {R.string.sessioni, R.string.relazioni, R.string.sala, R.string.relatori, R.string.tag};
		for (int g = 0; g < risultati.length; g++) {
			if (risultati[g].isEmpty())
				continue;
			trovati.add(null);
			righe.add(activity.getString(gruppi[g]).toUpperCase());
			for (BeanInterface bean : risultati[g]) {
				trovati.add(bean);
				righe.add("   " + ProgrammaNuovoSessioniAdapter.formatString(descrizione(bean)));
			}
		}
		// trovati stays empty only when every group is empty, since any non-empty group adds at
		// least its header.
		if (trovati.isEmpty()) {
			Searcher.showDialogNoRisultati(activity);
			return;
		}
		new AlertDialog.Builder(activity).setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, righe), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A tapped header row holds null, which fails every instanceof in apriRisultato,
				// so nothing opens.
				Fragment frammento = apriRisultato(trovati.get(which));
				if (frammento != null)
					callback.onFragmentItemSelected(frammento, fragment.getId(), null);
			}
		}).setNegativeButton(R.string.annulla, null).show();
	}

	private static String descrizione(BeanInterface bean) {
		if (bean instanceof PersoneBean)
			return ((PersoneBean) bean).getDescrizione();
		// Sessions and talks show TITOLO, people their own getDescrizione, and any other bean its
		// DESCRIZIONE value.
		return bean.getValore(bean instanceof SessioniBean || bean instanceof RelazioniBean ? "TITOLO" : "DESCRIZIONE");
	}

	private static Fragment apriRisultato(BeanInterface bean) {
		Bundle argomenti = new Bundle();
		Fragment frammento;
		// A talk opens the session it belongs to, read from its ID_SESSIONE value.
		if (bean instanceof SessioniBean || bean instanceof RelazioniBean) {
			frammento = new SessioneDettaglioFragment();
			argomenti.putString("idSessione", bean.getValore("ID_SESSIONE"));
		} else if (bean instanceof SaleBean) {
			frammento = new ListaSessioniFragment();
			// A room opens the session list filtered by room on every day (day null), which hides
			// the day tabs.
			argomenti.putStringArray("filtro", new String[]{null, ((SaleBean) bean).get_ID_SALA()});
		} else if (bean instanceof PersoneBean) {
			frammento = new DettaglioPersonaFragment();
			argomenti.putString("idPersona", ((PersoneBean) bean).get_ID_PERSONA());
		} else if (bean instanceof TagBean) {
			frammento = new ListaSessioniFragment();
			// A tag opens the session list with that tag as tag1 and no tag2, with day tabs.
			argomenti.putString("tag1", ((TagBean) bean).get_ID_TAG());
		} else {
			return null;
		}
		frammento.setArguments(argomenti);
		return frammento;
	}
}
