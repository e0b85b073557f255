/*
 * Turns the parser's visible items into list rows. Each constructor stores its arguments and
 * builds the rows through caricaRighe, which takes the nodes from getNodiVisibili, sorts them by
 * the sorting columns and records where each header value starts. getView then fills the text
 * views, the header and the images from the row's node, and the SectionIndexer methods read the
 * section lists built in that same pass. setSorting and setIniziale reload the rows, while the
 * header id, header visibility and indexing flag only take effect at the next getView or
 * getSections call.
 */
package com.pellaTia.apptc20.xml;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Adapter sugli items (filtrati) di un parser: textMap lega gli id delle view ai campi, imageMap
 * alle immagini (scaricate con FileFinder). Con un ordinamento, la view headerId mostra il valore
 * della prima colonna quando cambia (o la sua iniziale), e la lista si indicizza per quei valori.
 */
public class WauXMLAdapter extends BaseAdapter implements SectionIndexer {

	protected Context context;
	private int layout;
	private HashMap<Integer, String> textMap;
	private HashMap<Integer, String> imageMap;
	private String idEvento;
	/** Il parser dell'adapter, visibile alle sottoclassi. */
	protected WauXMLDomParser domParser;
	/**
	 * Rows in display order, rebuilt by caricaRighe, so a position may point to a different node
	 * after each reload.
	 */
	private ArrayList<Node> righe;
	private String[] sorting;
	/**
	 * Id of the header view inside the row layout; 0 means no header is handled.
	 */
	private int headerId;
	private boolean headerVisibility = true;
	private boolean iniziale;
	private boolean indexingActive;
	/**
	 * Kept parallel with inizioSezioni: the distinct consecutive header values, and the position
	 * of the first row of each.
	 */
	private ArrayList<String> sezioni;
	private ArrayList<Integer> inizioSezioni;

	public WauXMLAdapter(Context context, int layout, HashMap<Integer, String> textMap, WauXMLDomParser parser) {
		inizializza(context, layout, textMap, null, null, parser);
	}

	public WauXMLAdapter(Context context, int layout, HashMap<Integer, String> textMap, HashMap<Integer, String> imageMap,
			String idEvento, WauXMLDomParser parser) throws ParserConfigurationException, SAXException, IOException {
		inizializza(context, layout, textMap, imageMap, idEvento, parser);
	}

	public WauXMLAdapter(Context context, int layout, HashMap<Integer, String> textMap, WauXMLDomParser parser,
			String[] sortColumns, int headerId, boolean indexingActive, HashMap<Integer, String> imageMap, String idEvento) {
		inizializza(context, layout, textMap, imageMap, idEvento, parser);
		this.headerId = headerId;
		this.indexingActive = indexingActive;
		// sorting is still null when inizializza loads the rows, so this call reloads them sorted
		// and with their sections.
		setSorting(sortColumns);
	}

	private void inizializza(Context context, int layout, HashMap<Integer, String> textMap, HashMap<Integer, String> imageMap,
			String idEvento, WauXMLDomParser parser) {
		this.context = context;
		this.layout = layout;
		this.textMap = textMap;
		this.imageMap = imageMap;
		this.idEvento = idEvento;
		this.domParser = parser;
		caricaRighe();
	}

	private void caricaRighe() {
		// Needs domParser to be set, which is why inizializza assigns it before calling this.
		righe = domParser.getNodiVisibili();
		if (sorting != null && sorting.length > 0) {
			Collections.sort(righe, new Comparator<Node>() {
				@Override
				public int compare(Node a, Node b) {
					for (String colonna : sorting) {
						// Plain String.compareTo on the raw text, so the order is case-sensitive
						// and a missing field counts as the empty string, which sorts first.
						int c = valore(a, colonna).compareTo(valore(b, colonna));
						if (c != 0)
							return c;
					}
					return 0;
				}
			});
		}
		sezioni = new ArrayList<String>();
		inizioSezioni = new ArrayList<Integer>();
		for (int i = 0; i < righe.size(); i++) {
			String intestazione = getIntestazione(i);
			// Only a change from the previous value opens a section: with iniziale on and sorted
			// names Anna, Bea, Bruno, sezioni becomes [A, B] and inizioSezioni [0, 1].
			if (intestazione != null && (sezioni.isEmpty() || !intestazione.equals(sezioni.get(sezioni.size() - 1)))) {
				sezioni.add(intestazione);
				inizioSezioni.add(i);
			}
		}
	}

	private String valore(Node nodo, String campo) {
		Node figlio = domParser.getChildWithName(nodo, campo);
		return figlio == null ? "" : figlio.getTextContent();
	}

	/** Il testo dell'intestazione della riga: la prima colonna d'ordinamento (o la sua iniziale). */
	private String getIntestazione(int position) {
		if (sorting == null || sorting.length == 0)
			return null;
		// The header uses the HTML-stripped, trimmed text while sorting uses the raw text; an
		// empty value gives an empty header rather than null, so it still forms a section.
		String testo = Html.fromHtml(valore(righe.get(position), sorting[0])).toString().trim();
		if (iniziale)
			return testo.length() > 0 ? testo.substring(0, 1).toUpperCase() : "";
		return testo;
	}

	@Override
	public void notifyDataSetChanged() {
		// Rows are rebuilt before super so that the list reads the new count and order.
		caricaRighe();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return righe.size();
	}

	@Override
	public Object getItem(int position) {
		return righe.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Just the position, so ids are not stable across reloads.
		return position;
	}

	/** Il testo del campo della riga, o null quando manca. */
	public String getItemAttributeValue(int position, String campo) {
		Node figlio = domParser.getChildWithName(righe.get(position), campo);
		return figlio == null ? null : figlio.getTextContent();
	}

	public WauXMLDomParser getParser() {
		return domParser;
	}

	public void setIndexingActive(boolean indexingActive) {
		this.indexingActive = indexingActive;
	}

	public void setSorting(String[] sorting) {
		this.sorting = sorting;
		notifyDataSetChanged();
	}

	public void setHeaderId(int headerId) {
		this.headerId = headerId;
	}

	public void setHeaderVisibility(boolean headerVisibility) {
		this.headerVisibility = headerVisibility;
	}

	public void setIniziale(boolean iniziale) {
		this.iniziale = iniziale;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
		Node riga = righe.get(position);
		if (textMap != null) {
			for (Map.Entry<Integer, String> voce : textMap.entrySet()) {
				View campo = v.findViewById(voce.getKey());
				if (campo instanceof TextView)
					((TextView) campo).setText(Html.fromHtml(valore(riga, voce.getValue())).toString().trim());
			}
		}
		if (headerId != 0) {
			View header = v.findViewById(headerId);
			if (header != null) {
				String intestazione = headerVisibility ? getIntestazione(position) : null;
				// Shown only on the first row of a group, by comparing with the previous row's
				// header.
				boolean mostra = intestazione != null && (position == 0 || !intestazione.equals(getIntestazione(position - 1)));
				header.setVisibility(mostra ? View.VISIBLE : View.GONE);
				if (mostra && header instanceof TextView)
					((TextView) header).setText(intestazione);
			}
		}
		// Clears any tag a recycled row keeps from another item; caricaImmagine sets it again for
		// each non-empty image, so with several images the last one wins.
		v.setTag(null);
		if (imageMap != null) {
			for (Map.Entry<Integer, String> voce : imageMap.entrySet()) {
				View campo = v.findViewById(voce.getKey());
				if (campo instanceof ImageView)
					caricaImmagine((ImageView) campo, v, Html.fromHtml(valore(riga, voce.getValue())).toString().trim());
			}
		}
		return v;
	}

	/** Scarica (una volta) l'immagine della riga; il tag della riga tiene {percorso locale, url}. */
	private void caricaImmagine(final ImageView img, View riga, final String percorso) {
		img.setImageDrawable(null);
		// Marks which path this ImageView currently wants; the callback draws the bitmap only
		// while the tag still matches, so a recycled view never shows a late image from another
		// row.
		img.setTag(percorso);
		if ("".equals(percorso))
			return;
		// Paths without a scheme are made absolute with the indirizzo resource.
		String url = percorso.contains("://") ? percorso : context.getString(R.string.indirizzo) + percorso;
		// Every character outside letters, digits, dot, underscore and hyphen becomes an
		// underscore: foto/a b.jpg turns into img_foto_a_b.jpg under the event's folder.
		String locale = context.getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + "img_"
				+ percorso.replaceAll("[^A-Za-z0-9._-]", "_");
		riga.setTag(new String[] { locale, url });
		new FileFinder(context) {
			@Override
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				// A null file leaves the image empty, as cleared above.
				if (file != null && percorso.equals(img.getTag())) {
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					if (bitmap != null)
						img.setImageBitmap(bitmap);
				}
			}
		}.execute(locale, url);
	}

	@Override
	public Object[] getSections() {
		// With indexing off no sections are returned, although sezioni is still built.
		return indexingActive ? sezioni.toArray(new String[0]) : new String[0];
	}

	@Override
	public int getPositionForSection(int sezione) {
		if (inizioSezioni.isEmpty())
			return 0;
		// Out-of-range section numbers are clamped: with two sections, section 5 maps to the start
		// of section 1.
		return inizioSezioni.get(Math.max(0, Math.min(sezione, inizioSezioni.size() - 1)));
	}

	@Override
	public int getSectionForPosition(int position) {
		int sezione = 0;
		// Picks the last section whose start is at or before position; with starts [0, 1],
		// position 2 gives section 1.
		for (int i = 0; i < inizioSezioni.size() && inizioSezioni.get(i) <= position; i++)
			sezione = i;
		return sezione;
	}
}
