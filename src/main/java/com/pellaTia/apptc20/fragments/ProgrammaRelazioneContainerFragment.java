/*
 * Shows either a session or a speaker, chosen by whether the arguments hold idRelatore, and below
 * it the relazioni of domParser that belong to that session or speaker. The layout, help flag and
 * plan cards are set through setters before the view is built. Its static helpers, for loading a
 * picture, showing the plan button and building the hashtag and help menu, take the fragment as a
 * parameter so other programme screens can share them.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.preferiti.RelazioniPreferiteAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.HashMap;

/**
 * A session of the programme (its data, moderators and relazioni) or, with the layout
 * programma_relatore_layout, a speaker with his relazioni.
 */
public class ProgrammaRelazioneContainerFragment extends BasicFragment {

	/**
	 * Changed with setlayout before the view is built; the speaker layout must hold the speaker's
	 * views, the session layout the session ones.
	 */
	private int layout = R.layout.programma_sessione_layout;
	private Boolean mostraHelp = false;
	/**
	 * Cards given to the plan button; with more than one, their descriptions go to the plan.
	 */
	private NodeList schedeList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment never gets onCreateOptionsMenu.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(layout, container, false);
		Bundle args = getArguments();
		String idEvento = StringUtils.getIdEvento(getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE));
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(R.id.titolo_relazione, "_TITOLO");
		map.put(R.id.nome_relatore, "_V_NOME");
		map.put(R.id.cognome_relatore, "_V_COGNOME");
		map.put(R.id.ora_relazione, "_ORA_INIZIO");
		HashMap<Integer, String> mappaImmagini = new HashMap<Integer, String>();
		mappaImmagini.put(R.id.img_relatore, "URL");
		String campo;
		String valore;
		// campo and valore pick the relazioni: with idRelatore by speaker id, otherwise by session
		// id from idSessione.
		if(args.containsKey("idRelatore")) {
			campo = "_ID_RELATORE";
			valore = args.getString("idRelatore");
			((TextView) v.findViewById(R.id.relatore_nome)).setText(args.getString("nomeRelatore")+" "+args.getString("cognomeRelatore"));
			String url = args.getString("url");
			// No picture is requested when the url is null or empty.
			if(url!=null && !"".equals(url)) {
				mostraImmagine(getActivity(), (ImageView) v.findViewById(R.id.relatore_img), url);
			}
		}else {
			campo = "_ID_SESSIONE";
			valore = args.getString("idSessione");
			((TextView) v.findViewById(R.id.sessione_titolo)).setText(args.getString("titolo"));
			((TextView) v.findViewById(R.id.relazione_data_e_ora)).setText(args.getString("data")+"  "+args.getString("inizio")+" - "+args.getString("fine"));
			((TextView) v.findViewById(R.id.relazione_sala)).setText(getString(R.string.sala)+": "+args.getString("sala"));
			String moderatori = args.getString("moderatori");
			((TextView) v.findViewById(R.id.persone_sessione)).setText(moderatori==null ? "" : moderatori);
			// The plan button exists only in session mode.
			mostraBottonePlanimetria(this, v, schedeList);
		}
		try {
			NodeList relazioni = domParser.getTagWithName("Relazioni").getChildNodes();
			// The relazioni under the Relazioni tag are given to a new parser together with the
			// day and start-time fields and the field and value chosen above.
			WauXMLDomParser relazioniParser = new WauXMLDomParser(relazioni, new String[]{"_V_D_GIORNO", "_ORA_INIZIO"}, campo, valore);
			((ListView) v.findViewById(R.id.lista_relazioni)).setAdapter(new RelazioniPreferiteAdapter(getActivity(), R.layout.relazione_list_item, map, mappaImmagini, idEvento, relazioniParser));
		}catch(Exception e) {
			// On any failure here the view is still returned, just without the list of relazioni.
			ContainerActivity.handleException(e);
		}
		return v;
	}

	/** Shows in img the picture that FileFinder finds for params. */
	static void mostraImmagine(Context context, final ImageView img, String... params) {
		new FileFinder(context) {
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				// When nothing is found the ImageView keeps what it had.
				if(file!=null) img.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
			}
		}.execute(params);
	}

	/** Shows btn_planimetria when the arguments hold the plan of the room (plan_URL) and opens it in PlanFragment. */
	static void mostraBottonePlanimetria(final Fragment fragment, View v, final NodeList schede) {
		final Bundle args = fragment.getArguments();
		// Only a null plan_URL hides the button; an empty string still shows it.
		if(args.getString("plan_URL")==null) return;
		View btn = v.findViewById(R.id.btn_planimetria);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlanFragment plan = new PlanFragment();
				// A copy, so adding plan_descrizione does not change this fragment's own
				// arguments.
				Bundle planArgs = new Bundle(args);
				// with several cards aggiungiExtraPlanimetria gives no description: the plan shows them all
				if(schede!=null && schede.getLength()>1) {
					StringBuilder descrizioni = new StringBuilder();
					for(int i = 0; i < schede.getLength(); i++) {
						// Only the first _DESCRIZIONE under each card is taken: cards with "A",
						// none and "C" give "A<br/>C<br/>".
						Node descrizione = ((Element) schede.item(i)).getElementsByTagName("_DESCRIZIONE").item(0);
						if(descrizione!=null) descrizioni.append(descrizione.getTextContent()).append("<br/>");
					}
					planArgs.putString("plan_descrizione", descrizioni.toString());
				}
				// The plan then replaces this fragment in its own container, found by the
				// fragment's id.
				plan.setArguments(planArgs);
				((OnRowSelectedListener) fragment.getActivity()).onFragmentItemSelected(plan, fragment.getId(), null);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// "2" is the page passed to the help dialog for this screen.
		creaMenu(this, menu, inflater, mostraHelp, "2");
		super.onCreateOptionsMenu(menu, inflater);
	}

	/** The hashtag and help items of the programme's screens (actionbar_menu). */
	public static void creaMenu(final Fragment fragment, Menu menu, MenuInflater inflater, Boolean mostraHelp, final String pagina) {
		inflater.inflate(R.menu.actionbar_menu, menu);
		SharedPreferences prefs = fragment.getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		final String idEvento = StringUtils.getIdEvento(prefs);
		// Icon colour: the event's PRINCIPALE colour, else the one stored for appMULTI, else the
		// light background colour.
		int principale = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", fragment.getResources().getColor(android.R.color.background_light)));
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG"+idEvento, "");
		MenuItem twitterItem = menu.findItem(R.id.btn_twitter);
		// The hashtag button shows only when a hashtag is stored for the event.
		twitterItem.setVisible(!"".equals(hashtag));
		twitterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/"+hashtag)));
				// Returning false leaves the click unconsumed, so the menu's normal item handling
				// goes on.
				return false;
			}
		});
		MenuItem helpItem = menu.findItem(R.id.btn_help);
		// mutate gives this drawable its own state, so the colour filter does not tint other uses
		// of the help icon.
		Drawable iconaHelp = fragment.getResources().getDrawable(R.drawable.help).mutate();
		iconaHelp.setColorFilter(principale, PorterDuff.Mode.SRC_IN);
		helpItem.setIcon(iconaHelp);
		// Help needs both the flag from this screen and the HAHELP preference.
		helpItem.setVisible(mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false));
		helpItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				GestoreHelp.creaDialogHelp(idEvento, fragment.getActivity(), "PROGRAMMA", pagina);
				return false;
			}
		});
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	public void setSchedeList(NodeList schedeList) {
		this.schedeList = schedeList;
	}

	public void setlayout(int layout) {
		this.layout = layout;
	}
}
