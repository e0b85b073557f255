package com.pellaTia.apptc20.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Lettore dei file del server: radice con figli {@code <item id="...">} (o gli elementi di nome itemTag).
 * Gli items si possono restringere con un filtro (lista di id) senza perderli.
 */
public class WauXMLDomParser {

	public NodeList items;
	private Document documento;
	private ArrayList<String> filteredItems;
	private String campoFiltro;
	private Collection<String> valoriFiltro;

	public WauXMLDomParser(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		this(in, null);
	}

	public WauXMLDomParser(InputStream in, String itemTag) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
		}
		try {
			documento = factory.newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
		Element radice = documento.getDocumentElement();
		ListaNodi lista = new ListaNodi();
		if (itemTag != null) {
			NodeList trovati = radice.getElementsByTagName(itemTag);
			for (int i = 0; i < trovati.getLength(); i++)
				lista.add(trovati.item(i));
		} else {
			NodeList figli = radice.getChildNodes();
			for (int i = 0; i < figli.getLength(); i++)
				if (figli.item(i).getNodeType() == Node.ELEMENT_NODE && "item".equals(figli.item(i).getNodeName()))
					lista.add(figli.item(i));
		}
		items = lista;
	}

	/**
	 * Gli elementi della lista, ordinati per i campi dati (confronto del testo) e, se dato un campo,
	 * solo quelli il cui campo vale valoreFiltro.
	 */
	public WauXMLDomParser(NodeList nodi, final String[] campiOrdinamento, String campoFiltro, String valoreFiltro) {
		ListaNodi lista = new ListaNodi();
		for (int i = 0; nodi != null && i < nodi.getLength(); i++) {
			Node nodo = nodi.item(i);
			if (nodo.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (campoFiltro != null && !valoreCampo(nodo, campoFiltro).equals(valoreFiltro))
				continue;
			lista.add(nodo);
		}
		if (campiOrdinamento != null && campiOrdinamento.length > 0) {
			Collections.sort(lista, new Comparator<Node>() {
				@Override
				public int compare(Node a, Node b) {
					for (String campo : campiOrdinamento) {
						int c = valoreCampo(a, campo).compareTo(valoreCampo(b, campo));
						if (c != 0)
							return c;
					}
					return 0;
				}
			});
		}
		items = lista;
	}

	private String valoreCampo(Node nodo, String campo) {
		Node figlio = getChildWithName(nodo, campo);
		return figlio == null ? "" : figlio.getTextContent();
	}

	public NodeList getItems() {
		return items;
	}

	/** Il numero degli items, o di quelli filtrati quando c'e' un filtro. */
	public int getItemsLength() {
		return filteredItems != null ? filteredItems.size() : items.getLength();
	}

	public Node getItem(String id) {
		for (int i = 0; i < items.getLength(); i++)
			if (id != null && id.equals(getItemId(items.item(i))))
				return items.item(i);
		return null;
	}

	public String getItemId(Node nodo) {
		return nodo instanceof Element ? ((Element) nodo).getAttribute("id") : null;
	}

	public String getItemIdByIndex(int indice) {
		return getItemId(items.item(indice));
	}

	public String getItemIdByFilteredIndex(int indice) {
		return filteredItems != null ? filteredItems.get(indice) : getItemIdByIndex(indice);
	}

	public int getItemIndexById(String id) {
		for (int i = 0; i < items.getLength(); i++)
			if (id != null && id.equals(getItemId(items.item(i))))
				return i;
		return -1;
	}

	/** Il primo figlio diretto con quel nome, o null. */
	public Node getChildWithName(Node nodo, String nome) {
		if (nodo == null)
			return null;
		NodeList figli = nodo.getChildNodes();
		for (int i = 0; i < figli.getLength(); i++)
			if (figli.item(i).getNodeType() == Node.ELEMENT_NODE && nome.equals(figli.item(i).getNodeName()))
				return figli.item(i);
		return null;
	}

	/** Gli elementi con quel nome piu' vicini sotto il nodo (senza scendere dentro quelli trovati). */
	public NodeList getAllChildsWithName(Node nodo, String nome) {
		ListaNodi trovati = new ListaNodi();
		cerca(nodo, nome, trovati);
		return trovati;
	}

	private void cerca(Node nodo, String nome, ListaNodi trovati) {
		NodeList figli = nodo.getChildNodes();
		for (int i = 0; i < figli.getLength(); i++) {
			Node figlio = figli.item(i);
			if (figlio.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (nome.equals(figlio.getNodeName()))
				trovati.add(figlio);
			else
				cerca(figlio, nome, trovati);
		}
	}

	/** Il campo di quel nome del primo item. */
	public Node getDirectChild(String nome) {
		return items.getLength() == 0 ? null : getChildWithName(items.item(0), nome);
	}

	public NodeList getDirectChildChildNodes(String nome) {
		Node figlio = getDirectChild(nome);
		return figlio == null ? null : figlio.getChildNodes();
	}

	/** Il primo elemento di quel nome nel documento (o sotto gli items). */
	public Node getTagWithName(String nome) {
		if (documento != null)
			return documento.getElementsByTagName(nome).item(0);
		for (int i = 0; i < items.getLength(); i++) {
			if (nome.equals(items.item(i).getNodeName()))
				return items.item(i);
			Node trovato = ((Element) items.item(i)).getElementsByTagName(nome).item(0);
			if (trovato != null)
				return trovato;
		}
		return null;
	}

	/** Il testo del campo di quel nome di ogni item, in ordine. */
	public ArrayList<String> getAllValueInTag(String nome) {
		ArrayList<String> valori = new ArrayList<String>();
		for (int i = 0; i < items.getLength(); i++) {
			Node campo = getChildWithName(items.item(i), nome);
			if (campo != null)
				valori.add(campo.getTextContent());
		}
		return valori;
	}

	/**
	 * Tiene solo gli items validi adesso (campoDa <= ora <= campoA, formato dd/MM/yyyy HH:mm:ss) e,
	 * se valoreId non e' null, quelli con campoId uguale a valoreId.
	 */
	public void filterTwoDates(String campoDa, String campoA, String campoId, String valoreId) {
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY);
		Date ora = new Date();
		ListaNodi validi = new ListaNodi();
		for (int i = 0; i < items.getLength(); i++) {
			Node item = items.item(i);
			if (valoreId != null && !valoreId.equals(valoreCampo(item, campoId)))
				continue;
			try {
				Date da = formato.parse(valoreCampo(item, campoDa).trim());
				Date a = formato.parse(valoreCampo(item, campoA).trim());
				if (!ora.before(da) && !ora.after(a))
					validi.add(item);
			} catch (ParseException e) {
			}
		}
		items = validi;
		filteredItems = null;
	}

	/** Il filtro per filter(): il campo deve avere uno dei valori. */
	public void setFilter(String campo, Collection<String> valori) {
		campoFiltro = campo;
		valoriFiltro = valori;
	}

	/** Applica il filtro di setFilter: gli items filtrati sono quelli che lo rispettano. */
	public void filter() {
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < items.getLength(); i++)
			if (valoriFiltro != null && valoriFiltro.contains(valoreCampo(items.item(i), campoFiltro)))
				ids.add(getItemIdByIndex(i));
		filteredItems = ids;
	}

	/** Gli id degli items filtrati (tutti quando non c'e' filtro). */
	public ArrayList<String> getFilteredItems() {
		if (filteredItems != null)
			return filteredItems;
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < items.getLength(); i++)
			ids.add(getItemIdByIndex(i));
		return ids;
	}

	public void setFilteredItems(ArrayList<String> ids) {
		filteredItems = ids;
	}

	/** Gli items visibili: quelli filtrati, nell'ordine del filtro, o tutti. */
	ArrayList<Node> getNodiVisibili() {
		ArrayList<Node> nodi = new ArrayList<Node>();
		if (filteredItems == null) {
			for (int i = 0; i < items.getLength(); i++)
				nodi.add(items.item(i));
		} else {
			for (String id : filteredItems) {
				Node nodo = getItem(id);
				if (nodo != null)
					nodi.add(nodo);
			}
		}
		return nodi;
	}

	static class ListaNodi extends ArrayList<Node> implements NodeList {
		@Override
		public Node item(int indice) {
			return indice >= 0 && indice < size() ? get(indice) : null;
		}

		@Override
		public int getLength() {
			return size();
		}
	}
}
