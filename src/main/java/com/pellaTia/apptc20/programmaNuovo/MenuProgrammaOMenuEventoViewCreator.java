/*
 * For one XML item node, supplies each button property that MenuBottoniViewCreator asks for:
 * title, type, view tag, colours, size, paddings and icon. Each value is read from a child element
 * of the node, with a default when the element is absent. Size and padding element names end in
 * PHONE or TABLET according to the deviceName resource, and colour codes resolve through the
 * inherited primary and secondary colours.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;

import com.pellaTia.apptc20.bottomPanel.MenuBottoniViewCreator;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * I bottoni del menu dell'evento (MENU_EVENTO) o dei pulsanti del programma cartaceo. Campi di ogni voce:
 * Titolo, _COD_SEZIONE (o _TIPO per il programma), _ICONA con _POSIZIONE_TESTO, _N_ALTEZZA_/_N_LARGHEZZA_/
 * _N_RAGGIO_ e _N_P_* per PHONE o TABLET (percentuali), _COLORE_PULSANTE, _COLORE_BORDO, _COLORE_TESTO
 * ("P", "S" o #colore), _F_COLORE_TESTO_AUTO.
 */
public class MenuProgrammaOMenuEventoViewCreator extends MenuBottoniViewCreator {

	public MenuProgrammaOMenuEventoViewCreator(Context context, NodeList itemsXml, int colorePrimario, int coloreSecondario, ScrollView scrollView, Boolean isProgrammaOrApp, String fMenuMetaTablet) {
		super(context, itemsXml, colorePrimario, coloreSecondario, scrollView, isProgrammaOrApp, fMenuMetaTablet);
	}

	private String dispositivo() {
		// Any deviceName other than exactly "PHONE" is treated as a tablet.
		return "PHONE".equals(context.getResources().getString(R.string.deviceName)) ? "PHONE" : "TABLET";
	}

	private static String testo(WauXMLDomParser wxmlp, Node node, String campo) {
		Node figlio = wxmlp.getChildWithName(node, campo);
		// Null means the child element is absent; an empty element gives an empty string instead.
		return figlio == null ? null : figlio.getTextContent();
	}

	/**
	 * "P" and "S" map to the inherited primary and secondary colours, and null maps to the given
	 * default. Any other text goes through Color.parseColor, which throws IllegalArgumentException
	 * for text it can't parse.
	 */
	private int colore(String valore, int predefinito) {
		if (valore == null) {
			return predefinito;
		} else if ("P".equals(valore)) {
			return colorePrincipale;
		} else if ("S".equals(valore)) {
			return coloreSecondario;
		}
		return Color.parseColor(valore);
	}

	@Override
	protected String getTitolo(WauXMLDomParser wxmlp, Node node) {
		String titolo = testo(wxmlp, node, "Titolo");
		return titolo == null ? "" : titolo;
	}

	@Override
	protected String getTipo(WauXMLDomParser wxmlp, Node node) {
		return testo(wxmlp, node, "_TIPO");
	}

	@Override
	protected String getTag(WauXMLDomParser wxmlp, Node node) {
		String codice = testo(wxmlp, node, "_COD_SEZIONE");
		// Falls back to _TIPO when _COD_SEZIONE is absent, so the tag is null when neither element
		// exists.
		return codice != null ? codice : getTipo(wxmlp, node);
	}

	@Override
	protected int getColorePulsante(WauXMLDomParser wxmlp, Node node) {
		// The button fill defaults to the secondary colour, while the border and text default to
		// the primary colour.
		return colore(testo(wxmlp, node, "_COLORE_PULSANTE"), coloreSecondario);
	}

	@Override
	protected int getColoreBordi(WauXMLDomParser wxmlp, Node node) {
		return colore(testo(wxmlp, node, "_COLORE_BORDO"), colorePrincipale);
	}

	@Override
	protected boolean isColoreTestoAuto(WauXMLDomParser wxmlp, Node node) {
		// Only the exact text "1" turns the automatic text colour on.
		return "1".equals(testo(wxmlp, node, "_F_COLORE_TESTO_AUTO"));
	}

	@Override
	protected int getColoreTesti(WauXMLDomParser wxmlp, Node node, int coloreSfondoPulsante, boolean coloreAuto) {
		// With the automatic flag, the text colour is derived from the button fill by getTextColor
		// and _COLORE_TESTO is ignored.
		return coloreAuto ? getTextColor(coloreSfondoPulsante) : colore(testo(wxmlp, node, "_COLORE_TESTO"), colorePrincipale);
	}

	/** Il tag del bottone: il codice della voce, con "#" e il suo _ID_TAG quando c'e'. */
	@Override
	protected Object getTagForView(String tag, String statoText) {
		// Example: tag "TAG" and statoText "5" give "TAG#5", which MenuProgrammaFragment splits on
		// "#".
		return statoText == null || statoText.isEmpty() ? tag : tag + "#" + statoText;
	}

	@Override
	protected Float[] getDimensioniPulsante(WauXMLDomParser wxmlp, Node node) {
		String altezza = testo(wxmlp, node, "_N_ALTEZZA_" + dispositivo());
		String larghezza = testo(wxmlp, node, "_N_LARGHEZZA_" + dispositivo());
		String raggio = testo(wxmlp, node, "_N_RAGGIO_" + dispositivo());
		// A missing height or width defaults to 20 or 50, a missing radius stays null, and
		// non-numeric text throws NumberFormatException.
		return new Float[]{altezza == null ? 20f : Float.parseFloat(altezza), larghezza == null ? 50f : Float.parseFloat(larghezza),
				raggio == null ? null : Float.parseFloat(raggio)};
	}

	@Override
	protected Integer[] getPaddings(WauXMLDomParser wxmlp, Node node) {
		// The order TOP, LEFT, BOTTOM, RIGHT fixes the array index each padding lands in; absent
		// sides stay null.
		String[] lati = {"TOP", "LEFT", "BOTTOM", "RIGHT"};
		Integer[] paddings = new Integer[4];
		for (int i = 0; i < lati.length; i++) {
			String valore = testo(wxmlp, node, "_N_P_" + lati[i] + "_" + dispositivo());
			paddings[i] = valore == null ? null : Integer.parseInt(valore);
		}
		return paddings;
	}

	@Override
	protected String[] getStringheImmagine(WauXMLDomParser wxmlp, Node node) {
		String icona = testo(wxmlp, node, "_ICONA");
		if (icona == null) {
			return null;
		}
		String posizione = testo(wxmlp, node, "_POSIZIONE_TESTO");
		// Without _ICONA the button has no image at all; the text position defaults to "D".
		return new String[]{posizione == null ? "D" : posizione, icona};
	}
}
