/*
 * Downloads a data feed incrementally: fetchData adds the last stored update date as a filter, and
 * the base task turns the response into a file. processResponse then parses that file as XML and
 * records the new update date. The date is kept in private shared preferences under
 * "com.pellaTia.apptc20.UPDATE_DATE" plus the current ID_EVENTO (default "appMULTI"). Each event
 * therefore keeps its own date, and storeUpdateDate writes the same key that fetchData reads.
 */
package com.pellaTia.apptc20.datafetch;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.activities.ContainerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class DataFetcher extends HttpToFileTask {
	
	public static final String UPDATE_DATE_FIELD_NAME = "_V_D_MODIFICA";
	/**
	 * Base request URL; every parameter is appended to it with a leading "&".
	 */
	protected String DATA_URL;
	private SharedPreferences prefs;
	
	public DataFetcher(String url, String folder, Context context, boolean listener, String dataUrl) {
		super(url, folder, context, listener);
		prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		DATA_URL = dataUrl;
	}

	public void fetchData(String queryFilters) {
		try {
			String data = prefs.getString("com.pellaTia.apptc20.UPDATE_DATE"+ prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI"), null);
			// With a stored date d the URL becomes DATA_URL + "&_V_D_MODIFICA=" + encoded
			// "#_COMP_#{*#>#d}" + queryFilters. With no stored date only queryFilters is added,
			// and it is appended unencoded.
			execute(new String[]{DATA_URL+(data != null ? ("&"+UPDATE_DATE_FIELD_NAME+"="+encodeURIComponent("#_COMP_#{*#>#"+data+"}")) : "") + queryFilters});
		} catch (UnsupportedEncodingException e) {
			ContainerActivity.handleException(e);
		}
	}

	@Override
	protected File processResponse(InputStream response) {
		try {
			File result = super.processResponse(response);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// niente DOCTYPE, per evitare entità esterne
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc;
			// Closing the stream inside this block releases the file before the delete below.
			try (InputStream in = new FileInputStream(result)) {
				doc = builder.parse(in);
			}
			Element rootElement = doc.getDocumentElement();
			NodeList items = rootElement.getElementsByTagName("item");
			// When there are no "item" elements, the elements under the root are read instead (the
			// first of them is the root's first child element); text between them is not an item.
			if (items.getLength() == 0) {
				items = rootElement.getElementsByTagName("*");
			}
			// An empty feed deletes the downloaded file and returns null, leaving the stored date
			// unchanged.
			if (items.getLength() > 0) {
				storeUpdateDate(items);
			}else {
				result.delete();
				result = null;
			}

			return result;
		} catch (Exception e) {
			processException(e);
		}

		return null;
	}
	
	/**
	 * Only the first item is read. If it lacks _V_D_MODIFICA an empty string is stored, which
	 * fetchData later sends as an empty date filter instead of omitting it. commit() writes
	 * synchronously.
	 */
	private void storeUpdateDate(NodeList items) {
		String lastUpdate = "";
		NodeList itemChildren = items.item(0).getChildNodes();
		for (int j = 0; j < itemChildren.getLength(); j++) {
			if (itemChildren.item(j).getNodeName().equals(UPDATE_DATE_FIELD_NAME)) {
				lastUpdate = itemChildren.item(j).getTextContent();
				break;
			}
		}
		prefs.edit().putString("com.pellaTia.apptc20.UPDATE_DATE" + prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI"), lastUpdate).commit();
	}

	/**
	 * Codifica come la funzione javascript encodeURIComponent, lasciando non codificati i caratteri !'()~
	 */
	public static String encodeURIComponent(String s) throws UnsupportedEncodingException {
	    // URLEncoder does form encoding, so spaces become "+" and are then rewritten as "%20"; a
	    // literal plus is already "%2B" and is left alone. For example, "a b(c)" becomes
	    // "a+b%28c%29" and then "a%20b(c)".
	    return URLEncoder.encode(s, "UTF-8")
	        .replaceAll("\\%28", "(")
	        .replaceAll("\\%29", ")")
	        .replaceAll("\\+", "%20")
	        .replaceAll("\\%27", "'")
	        .replaceAll("\\%21", "!")
	        .replaceAll("\\%7E", "~");
	}
}
