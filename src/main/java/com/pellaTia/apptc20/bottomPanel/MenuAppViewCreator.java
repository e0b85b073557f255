/*
 * Supplies the per-item settings that the MenuBottoniViewCreator base class asks for when it
 * builds menu buttons. Each value is read from a child element of an item node through
 * WauXMLDomParser. Padding and dimension elements come in phone or tablet variants, chosen by
 * whether the deviceName string resource equals "PHONE". Colour elements accept "S" or "P" for the
 * secondary or primary colour given at construction, or any string Color.parseColor understands,
 * and an optional alpha element replaces the alpha channel. getTag gives the item's index as text,
 * and getTagForView turns an identifier into an Integer.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MenuAppViewCreator extends MenuBottoniViewCreator {

	public MenuAppViewCreator(Context context, NodeList nodes, int colorePrimario, int coloreSecondario, ScrollView scrollView, Boolean isProgrammaOrApp, String fMenuMetaTablet) {
		super(context, nodes, colorePrimario, coloreSecondario, scrollView, isProgrammaOrApp, fMenuMetaTablet);
	}

	@Override
	protected Object getTagForView(String identifier, String statoText) {
		// A non-numeric identifier throws NumberFormatException.
		return Integer.parseInt(identifier);
	}

	/**
	 * Returns {_POSIZIONE_TESTO value, image path}. When _POSIZIONE_TESTO exists, ThumbSrc is kept
	 * as given unless it starts with "menuapp.do". Only then is it escaped and turned into a local
	 * cache path and a remote address joined by "##". For example, ThumbSrc "menuapp.do?id=3"
	 * gives "<filesDir>/appMULTI/immaginiMenu/<escaped>##<indirizzo><escaped>".
	 */
	@Override
	protected String[] getStringheImmagine(WauXMLDomParser domParser, Node item) {
		String imgPath = null;
		
		Node node = domParser.getChildWithName(item, "_POSIZIONE_TESTO");
		if (node != null) {
			String posizioneTesto = node.getTextContent();
			
			Node thumbSrcNode = domParser.getChildWithName(item, "ThumbSrc");
			if (thumbSrcNode != null) {
				imgPath = thumbSrcNode.getTextContent();
				if (imgPath != null && imgPath.startsWith("menuapp.do")) {
					imgPath = StringUtils.escapeHtml(imgPath);
					String cachedImgUri = context.getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "immaginiMenu" + File.separator + imgPath;
					String imgUri = context.getResources().getString(R.string.indirizzo) + imgPath;
					imgPath = cachedImgUri +"##"+ imgUri;
				}
			}
			// The image path is null when ThumbSrc is missing.
			return new String[]{posizioneTesto, imgPath};
		}else {
			// Without _POSIZIONE_TESTO the first entry defaults to "T". Any ThumbSrc is always
			// escaped and prefixed with the remote address, with no cache part.
			Node thumbSrcNode = domParser.getChildWithName(item, "ThumbSrc");
			if (thumbSrcNode != null) {
				String thumbSrc = StringUtils.escapeHtml(thumbSrcNode.getTextContent());
				imgPath = context.getResources().getString(R.string.indirizzo) + thumbSrc;
			}
			return new String[]{"T", imgPath};
		}
	}

	/**
	 * Slots are top, left, bottom, right: the right value goes to index 3 and bottom to index 2. A
	 * missing element leaves its slot null, and a non-integer value throws NumberFormatException.
	 */
	@Override
	protected Integer[] getPaddings(WauXMLDomParser domParser, Node item) {
		Integer[] paddings = new Integer[4];
		Node node = domParser.getChildWithName(item,
				"PHONE".equals(context.getResources().getString(R.string.deviceName)) ? "_N_P_TOP_PHONE" : "_N_P_TOP_TABLET");
		if (node != null) {
			paddings[0] = Integer.parseInt(node.getTextContent());
		}
		node = domParser.getChildWithName(item,
				"PHONE".equals(context.getResources().getString(R.string.deviceName)) ? "_N_P_LEFT_PHONE" : "_N_P_LEFT_TABLET");
		if (node != null) {
			paddings[1] = Integer.parseInt(node.getTextContent());
		}
		node = domParser.getChildWithName(item,
				"PHONE".equals(context.getResources().getString(R.string.deviceName)) ? "_N_P_RIGHT_PHONE" : "_N_P_RIGHT_TABLET");
		if (node != null) {
			paddings[3] = Integer.parseInt(node.getTextContent());
		}	
		node = domParser.getChildWithName(item,
				"PHONE".equals(context.getResources().getString(R.string.deviceName)) ? "_N_P_BOTTOM_PHONE" : "_N_P_BOTTOM_TABLET");
		if (node != null) {
			paddings[2] = Integer.parseInt(node.getTextContent());
		}	

		return paddings;
	}

	/**
	 * Returns {_N_ALTEZZA, _N_LARGHEZZA, _N_RAGGIO} values for the device variant. The first two
	 * elements must exist, otherwise getTextContent is called on null and throws
	 * NullPointerException. The third slot stays null when its element is absent.
	 */
	@Override
	protected Float[] getDimensioniPulsante(WauXMLDomParser domParser,
			Node item) {
		Node node;
		Float[] dims = new Float[3];
		if ("PHONE".equals(context.getResources().getString(R.string.deviceName))) {
			node = domParser.getChildWithName(item, "_N_ALTEZZA_PHONE");
			dims[0] = Float.parseFloat(node.getTextContent());
			node = domParser.getChildWithName(item, "_N_LARGHEZZA_PHONE");
			dims[1] = Float.parseFloat(node.getTextContent());
			node = domParser.getChildWithName(item, "_N_RAGGIO_PHONE");
			if (node != null) {
				dims[2] = Float.parseFloat(node.getTextContent());
			}
		}else {
			node = domParser.getChildWithName(item, "_N_ALTEZZA_TABLET");	
			dims[0] = Float.parseFloat(node.getTextContent());
			node = domParser.getChildWithName(item, "_N_LARGHEZZA_TABLET");
			dims[1] = Float.parseFloat(node.getTextContent());
			node = domParser.getChildWithName(item, "_N_RAGGIO_TABLET");	
			if (node != null) {
				dims[2] = Float.parseFloat(node.getTextContent());
			}
		}
		return dims;
	}

	/**
	 * With testoAuto the result comes from getTextColor applied to the incoming color. Otherwise
	 * the incoming value is discarded and _COLORE_TESTO decides, defaulting to the primary colour.
	 */
	@Override
	protected int getColoreTesti(WauXMLDomParser domParser, Node item, int color, boolean testoAuto) {
		if (testoAuto) {
			color = getTextColor(color);
		}else {
			color = colorePrincipale;
			Node node = domParser.getChildWithName(item, "_COLORE_TESTO");
			if (node != null ) {
				String colore = node.getTextContent();
				if ("S".equals(colore)) {
					color = coloreSecondario;
				}else if ("P".equals(colore)) {
					color = colorePrincipale;
				}else{
					// An unrecognised colour string makes Color.parseColor throw
					// IllegalArgumentException.
					color = Color.parseColor(node.getTextContent());
				}
			}		
		}

		// Alpha is treated as a 0–1 fraction scaled to 0–255 and replaces the colour's own alpha.
		// For example, 0.5 gives round(127.5) = 128, and an element whose text is null gives 255.
		Node node = domParser.getChildWithName(item, "_N_ALPHA_TESTO");
		if (node != null) {
			float alpha = 1;
			if (node.getTextContent() != null) {
				alpha = Float.parseFloat(node.getTextContent());
			}
			return Color.argb(Math.round(alpha*255),Color.red(color), Color.green(color), Color.blue(color));
		}
		return color;
	}

	@Override
	protected int getColoreBordi(WauXMLDomParser domParser, Node item) {
		int color = 0;

		// With no _COLORE_BORDO the border uses the primary colour; the alpha step below works as
		// it does for text.
		Node node = domParser.getChildWithName(item, "_COLORE_BORDO");
		if (node == null) {
			color = colorePrincipale;
		}else {
			String colore = node.getTextContent();
			if ("S".equals(colore)) {
				color = coloreSecondario;
			}else if ("P".equals(colore)) {
				color = colorePrincipale;
			}else {
				color = Color.parseColor(node.getTextContent());
			}
		}
		node = domParser.getChildWithName(item, "_N_ALPHA_BORDO");
		if (node != null) {
			float alpha = 1;
			if (node.getTextContent() != null) {
				alpha = Float.parseFloat(node.getTextContent());
			}
			return Color.argb(Math.round(alpha*255),Color.red(color), Color.green(color), Color.blue(color));
		}
		return color;
	}

	@Override
	protected int getColorePulsante(WauXMLDomParser domParser, Node item) {
		// The button colour defaults to the secondary colour, while text and border default to the
		// primary one.
		int color = coloreSecondario;

		Node node = domParser.getChildWithName(item, "_COLORE_PULSANTE");
		if (node != null) {
			String colore = node.getTextContent();
			if ("S".equals(colore)) {
				color = coloreSecondario;
			}else if ("P".equals(colore)) {
				color = colorePrincipale;
			}else {
				color = Color.parseColor(node.getTextContent());
			}
		}				

		node = domParser.getChildWithName(item, "_N_ALPHA_PULSANTE");
		if (node != null) {
			float alpha = 1;
			if (node.getTextContent() != null) {
				alpha = Float.parseFloat(node.getTextContent());
			}
			return Color.argb(Math.round(alpha*255),Color.red(color), Color.green(color), Color.blue(color));					
		}	
		return color;
	}

	@Override
	protected boolean isColoreTestoAuto(WauXMLDomParser domParser, Node item) {
		return false;
	}

	@Override
	protected String getTag(WauXMLDomParser domParser, Node item) {
		// The tag is the index the parser reports for the item's id, written as a decimal string.
		return Integer.toString(domParser.getItemIndexById(domParser.getItemId(item)));
	}

	@Override
	protected String getTitolo(WauXMLDomParser domParser, Node item) {
		Node node = domParser.getChildWithName(item, "Titolo");
		// A missing Titolo element yields an empty string; _TIPO below is handled the same way.
		String titolo = "";
		if (node != null) {
			titolo = node.getTextContent();
		}
		return titolo;
	}

	@Override
	protected String getTipo(WauXMLDomParser domParser, Node item) {
		Node node = domParser.getChildWithName(item, "_TIPO");
		String tipo = "";
		if (node != null) {
			tipo = node.getTextContent();
		}
		return tipo;
	}
}
