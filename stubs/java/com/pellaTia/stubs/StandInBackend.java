/*
 * Stand-in for the organiser's backend (the real one cannot be had): serves GET /page.do and
 * model.do?model=NAME from stubs/data/NAME.xml, keeps writes in memory, other paths from stubs/files/;
 * fun=getImg serves the file named by the first match's Src.
 * The folder is the system property stubs.dir, else "stubs" under the working directory.
 */
package com.pellaTia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class StandInBackend {

	public static final int PORTA = 8089;
	private static HttpServer server;
	private static volatile boolean fermo;
	private static final Map<String, Document> dati = new HashMap<>();
	private static final List<String> richieste = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in backend on http://127.0.0.1:" + PORTA + "/");
	}

	public static synchronized void start() {
		fermo = false;
		if (server != null)
			return;
		try {
			reset();
			// another run on this machine may hold the port: wait for it (up to 15 minutes)
			for (int i = 0; server == null; i++) {
				try {
					server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORTA), 0);
				} catch (BindException e) {
					if (i == 0)
						System.err.println("StandInBackend: port " + PORTA + " busy, waiting");
					if (i > 4500)
						throw e;
					Thread.sleep(200);
				}
			}
			server.createContext("/", StandInBackend::gestisci);
			server.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stops answering: every connection is dropped, as with no connection. The port stays held, so
	 * another run on this machine cannot answer in its place; start() answers again.
	 */
	public static synchronized void stop() {
		fermo = true;
	}

	/** Reloads every data file, dropping what was written. */
	public static synchronized void reset() {
		dati.clear();
		richieste.clear();
		File[] files = new File(cartella(), "data").listFiles((d, n) -> n.endsWith(".xml"));
		if (files == null)
			return;
		for (File f : files) {
			try {
				Document doc = nuovoBuilder().parse(f);
				pulisci(doc.getDocumentElement());
				dati.put(f.getName().substring(0, f.getName().length() - 4), doc);
			} catch (Exception e) {
				throw new RuntimeException("stubs/data/" + f.getName(), e);
			}
		}
	}

	/** The addresses asked for since the last reset, oldest first. */
	public static synchronized List<String> richieste() {
		return new ArrayList<>(richieste);
	}

	/** The current items of stubs/data/NAME.xml (empty when there is no such file). */
	public static synchronized NodeList items(String name) {
		return lista(elementi(documento(name)));
	}

	private static File cartella() {
		return new File(System.getProperty("stubs.dir", "stubs"));
	}

	private static javax.xml.parsers.DocumentBuilder nuovoBuilder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	/** Drops whitespace-only text nodes, so a node's children are its fields. */
	private static void pulisci(Node n) {
		for (Node c = n.getFirstChild(); c != null;) {
			Node next = c.getNextSibling();
			if (c.getNodeType() == Node.TEXT_NODE && c.getTextContent().trim().isEmpty() && n.getChildNodes().getLength() > 1)
				n.removeChild(c);
			else if (c.getNodeType() == Node.ELEMENT_NODE)
				pulisci(c);
			c = next;
		}
	}

	private static Document documento(String name) {
		Document doc = dati.get(name);
		if (doc == null) {
			try {
				doc = nuovoBuilder().newDocument();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			doc.appendChild(doc.createElement("items"));
			dati.put(name, doc);
		}
		return doc;
	}

	private static List<Element> elementi(Document doc) {
		List<Element> l = new ArrayList<>();
		for (Node c = doc.getDocumentElement().getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals("item"))
				l.add((Element) c);
		return l;
	}

	private static NodeList lista(List<? extends Node> l) {
		return new NodeList() {
			public Node item(int i) {
				return i < l.size() ? l.get(i) : null;
			}

			public int getLength() {
				return l.size();
			}
		};
	}

	private static void gestisci(HttpExchange ex) {
		if (fermo) {
			ex.close();
			return;
		}
		synchronized (StandInBackend.class) {
			richieste.add(ex.getRequestURI().toString());
		}
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = new LinkedHashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null)
				for (String p : raw.split("&")) {
					int i = p.indexOf('=');
					String k = URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8);
					q.put(k, i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
				}
			if (path.endsWith(".do")) {
				String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 3);
				if (name.equals("model"))
					name = q.get("model");
				byte[] b;
				synchronized (StandInBackend.class) {
					b = rispondi(name, q);
				}
				if (!"getImg".equals(q.get("fun"))) {
					invia(ex, 200, "text/xml; charset=UTF-8", b);
					return;
				}
				path = new String(b, StandardCharsets.UTF_8);
			}
			File f = new File(new File(cartella(), "files"), URLDecoder.decode(path, StandardCharsets.UTF_8)).getCanonicalFile();
			if (!f.isFile() || !f.getPath().startsWith(new File(cartella(), "files").getCanonicalPath())) {
				invia(ex, 404, "text/plain", "not found".getBytes());
				return;
			}
			String n = f.getName().toLowerCase();
			invia(ex, 200, n.endsWith(".png") ? "image/png" : n.endsWith(".pdf") ? "application/pdf"
					: n.endsWith(".xml") ? "text/xml" : "application/octet-stream", Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				invia(ex, 500, "text/plain", String.valueOf(e).getBytes());
			} catch (Exception ignored) {
			}
		}
	}

	private static void invia(HttpExchange ex, int code, String tipo, byte[] b) throws Exception {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static byte[] rispondi(String name, Map<String, String> q) throws Exception {
		Document doc = documento(name);
		String fun = q.getOrDefault("fun", "getAll");
		if (q.containsKey("IdEvento") && !q.containsKey("_ID_EVENTO"))
			q.put("_ID_EVENTO", q.get("IdEvento"));
		List<Element> risultato = new ArrayList<>();
		if (fun.equals("upd")) {
			if ("inserted".equals(q.get("!nativeeditor_status"))) {
				Element item = doc.createElement("item");
				int id = 0;
				for (Element e : elementi(doc))
					try {
						id = Math.max(id, Integer.parseInt(e.getAttribute("id")));
					} catch (NumberFormatException ignored) {
					}
				item.setAttribute("id", String.valueOf(id + 1));
				for (Map.Entry<String, String> p : q.entrySet())
					if (p.getKey().startsWith("_"))
						imposta(item, p.getKey(), p.getValue());
				doc.getDocumentElement().appendChild(item);
				risultato.add(item);
			} else if ("updated".equals(q.get("!nativeeditor_status"))) {
				for (Element e : elementi(doc)) {
					boolean ok = true;
					for (Map.Entry<String, String> p : q.entrySet())
						if (p.getKey().matches("_(ID|EMAIL).*") && !corrisponde(campo(e, p.getKey()), p.getValue()))
							ok = false;
					if (!ok)
						continue;
					for (Map.Entry<String, String> p : q.entrySet())
						if (p.getKey().startsWith("_") && !p.getKey().matches("_(ID|EMAIL).*"))
							imposta(e, p.getKey(), p.getValue());
					risultato.add(e);
				}
			}
		} else {
			for (Element e : elementi(doc)) {
				boolean ok = true;
				for (Map.Entry<String, String> p : q.entrySet()) {
					if (!p.getKey().startsWith("_"))
						continue;
					Element c = campo(e, p.getKey());
					if (c != null && !corrisponde(c, p.getValue()))
						ok = false;
				}
				if (ok) {
					risultato.add(e);
					if (!fun.equals("getAll") && !fun.equals("getCount"))
						break;
				}
			}
		}
		if (fun.equals("getImg")) {
			Element src = risultato.isEmpty() ? null : campo(risultato.get(0), "Src");
			return (src == null ? "" : src.getTextContent().trim()).getBytes(StandardCharsets.UTF_8);
		}
		Document out = nuovoBuilder().newDocument();
		Element root = out.createElement("items");
		out.appendChild(root);
		if (fun.equals("getCount")) {
			Element item = out.createElement("item");
			item.setAttribute("id", "count");
			Element n = out.createElement("_N_COUNT");
			n.setTextContent(String.valueOf(risultato.size()));
			item.appendChild(n);
			root.appendChild(item);
		} else
			for (Element e : risultato)
				root.appendChild(out.importNode(e, true));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.transform(new DOMSource(out), new StreamResult(bos));
		return bos.toByteArray();
	}

	private static Element campo(Element item, String nome) {
		for (Node c = item.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(nome))
				return (Element) c;
		return null;
	}

	private static void imposta(Element item, String nome, String valore) {
		Element c = campo(item, nome);
		if (c == null)
			c = (Element) item.appendChild(item.getOwnerDocument().createElement(nome));
		c.setTextContent(valore);
	}

	/** A value "a,b" matches either; "#_COMP_#{*#>#date}" matches a later date. */
	private static boolean corrisponde(Element campo, String valore) {
		if (campo == null)
			return false;
		String v = campo.getTextContent().trim();
		if (valore.startsWith("#_COMP_#{*#>#") && valore.endsWith("}")) {
			Long soglia = data(valore.substring(13, valore.length() - 1)), d = data(v);
			return soglia != null && d != null && d > soglia;
		}
		for (String s : valore.split(","))
			if (s.trim().equals(v))
				return true;
		return false;
	}

	private static Long data(String s) {
		for (String f : new String[] { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy" })
			try {
				return new SimpleDateFormat(f).parse(s.trim()).getTime();
			} catch (ParseException ignored) {
			}
		return null;
	}
}
