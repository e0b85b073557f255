/*
 * Downloads the news file for the current event or for the app, records each news not yet in the
 * local database as unread, then lists them with unread ones in bold. Read state lives only in the
 * database, keyed by news id and event id, and each row looks it up when drawn. Opening a news
 * marks it read, refreshes the list and the bottom panel's counter, and shows it in a dialog.
 */
package com.pellaTia.apptc20.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.bottomPanel.BottomPanel;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

/**
 * Le news dell'evento (NEWS_EVENTO) o dell'app (NEWS_APP, evento "0"), salvate come NewsBean con
 * F_LETTA: le non lette in grassetto; aprirne una la segna letta. L'argomento idNews la apre subito.
 */
public class NewsFragment extends ListFragment {

	/**
	 * The event id stored with each NewsBean: TCDBHelper.NULL in app mode, else the event id.
	 */
	private String idEventoBean;
	private WauXMLAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Bundle args = getArguments() != null ? getArguments() : new Bundle();
		String idEvento = args.getString("idEvento");
		if (idEvento == null)
			idEvento = StringUtils.getIdEvento(getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE));
		// Event "0" or "appMULTI" means the app-wide news, read from NEWS_APP.
		final boolean app = "0".equals(idEvento) || "appMULTI".equals(idEvento);
		idEventoBean = app ? TCDBHelper.NULL : idEvento;
		new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// Nothing is shown when the download gives no file or the fragment is detached.
				if (result == null || !isAdded())
					return;
				try {
					WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
					TCDBHelper db = TCDBHelper.getInstance(getActivity());
					boolean nuove = false;
					for (int i = 0; i < parser.getItemsLength(); i++) {
						NewsBean news = cercaNews(parser.getItemIdByIndex(i));
						// Only news with no stored row are inserted as unread, so a news already
						// read keeps its flag across downloads.
						if (db.getDatas(news).isEmpty()) {
							news.set_TITOLO(testo(parser, i, "_TITOLO"));
							news.set_TESTO(testo(parser, i, "_V_CORPO"));
							news.set_D_NEWS(testo(parser, i, "_D_NEWS"));
							news.set_F_LETTA("0");
							db.insertInTable(news);
							nuove = true;
						}
					}
					// The panel is rebuilt only when new unread news arrived.
					if (nuove)
						aggiornaContatore();
					// The adapter must exist before apri, which calls notifyDataSetChanged on it.
					mostraLista(parser);
					String idNews = args.getString("idNews");
					// The idNews argument opens its news right away only when the parser gives a
					// non-negative index for it.
					int indice = idNews == null ? -1 : parser.getItemIndexById(idNews);
					if (indice >= 0)
						apri(idNews, testo(parser, indice, "_TITOLO"), testo(parser, indice, "_V_CORPO"));
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute(app ? "NEWS_APP" : "NEWS_EVENTO");
	}

	private void mostraLista(final WauXMLDomParser parser) {
		HashMap<Integer, String> campi = new HashMap<Integer, String>();
		campi.put(R.id.info2_list_item_title, "_TITOLO");
		campi.put(R.id.info_list_item_subtitle, "_D_NEWS");
		adapter = new WauXMLAdapter(getActivity(), R.layout.contenuti_list_item, campi, parser) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				NewsBean news = cercaNews(parser.getItemId((Node) getItem(position)));
				// The lookup bean carries F_LETTA "0", so a non-empty result means a stored unread
				// row and the title is bold; rows reused through convertView get their typeface
				// reset every time.
				news.set_F_LETTA("0");
				boolean nonLetta = !TCDBHelper.getInstance(context).getDatas(news).isEmpty();
				((TextView) v.findViewById(R.id.info2_list_item_title)).setTypeface(null, nonLetta ? Typeface.BOLD : Typeface.NORMAL);
				return v;
			}
		};
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		apri(adapter.getParser().getItemId((Node) adapter.getItem(position)),
				adapter.getItemAttributeValue(position, "_TITOLO"), adapter.getItemAttributeValue(position, "_V_CORPO"));
	}

	/** Mostra la news e la segna letta. */
	private void apri(String idNews, String titolo, String corpo) {
		NewsBean letta = cercaNews(idNews);
		letta.set_F_LETTA("1");
		// The database is written before notifyDataSetChanged, so redrawn rows already see the
		// news as read.
		TCDBHelper.getInstance(getActivity()).updateBeanInDB(letta, false);
		adapter.notifyDataSetChanged();
		aggiornaContatore();
		new AlertDialog.Builder(getActivity()).setTitle(titolo == null ? "" : Html.fromHtml(titolo).toString())
				.setMessage(corpo == null ? "" : Html.fromHtml(corpo))
				.setNeutralButton(getString(R.string.dialog_ok), null).create().show();
	}

	/** Ricrea i bottoni del pannello, che contano le news non lette. */
	private void aggiornaContatore() {
		// Looks up the fragment in container_frag; anything that is not a BottomPanel, or a
		// detached panel, is left alone.
		Fragment pannello = getFragmentManager().findFragmentById(R.id.container_frag);
		if (pannello instanceof BottomPanel && pannello.isAdded())
			((BottomPanel) pannello).ricaricaVista();
	}

	private NewsBean cercaNews(String idNews) {
		NewsBean news = new NewsBean();
		news.set_ID_NEWS(idNews);
		news.set_ID_EVENTO(idEventoBean);
		return news;
	}

	/**
	 * Returns null, not an empty string, when the field is missing; callers handle null titles and
	 * bodies.
	 */
	private String testo(WauXMLDomParser parser, int indice, String campo) {
		Node figlio = parser.getChildWithName(parser.getItems().item(indice), campo);
		return figlio == null ? null : figlio.getTextContent();
	}
}
