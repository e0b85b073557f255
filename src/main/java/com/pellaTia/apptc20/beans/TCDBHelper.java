/*
 * Keeps the programme in a local SQLite database. The tables and three views are created once, and
 * programme XML is merged into them inside a single transaction. Beans serve both as rows and as
 * query templates: getDatas turns a bean's set fields into a WHERE clause, and updateBeanInDB
 * updates by key columns, inserting when nothing matched. getDatasFromQuery maps each cursor row
 * onto a new bean of the caller's class.
 */
package com.pellaTia.apptc20.beans;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Il database locale: il programma cartaceo (tabelle dei bean), le news lette e gli eventi di analytics.
 * Un valore "a, b" di un campo impostato trova l'uno o l'altro, "_#NULL#_" trova (o scrive) null.
 */
public class TCDBHelper extends SQLiteOpenHelper {

	/**
	 * In creaWhere this marker becomes IS NULL and in valori it becomes putNull, because a field
	 * left as Java null means not set and is skipped.
	 */
	public static final String NULL = "_#NULL#_";
	private static TCDBHelper instance;

	/** Le tabelle del file del programma, con il loro bean. */
	private static final LinkedHashMap<String, Class<? extends BaseBean>> TABELLE = new LinkedHashMap<>();

	static {
		TABELLE.put("SESSIONI", SessioniBean.class);
		TABELLE.put("RELAZIONI", RelazioniBean.class);
		TABELLE.put("PERSONE", PersoneBean.class);
		TABELLE.put("SALE", SaleBean.class);
		TABELLE.put("TAG", TagBean.class);
		TABELLE.put("TIPI_PERSONE", TipiPersone.class);
		TABELLE.put("SESSIONI_PERSONE", SessioniPersoneBean.class);
		TABELLE.put("RELAZIONI_PERSONE", RelazioniPersone.class);
		TABELLE.put("RELAZIONI_TAG", RelazioniTag.class);
		TABELLE.put("CRITERI_VALUTAZIONE", CriteriValutazione.class);
	}

	/** La tabella dei tipi di persona (letta attraverso TipiPersoneBean, per sessione). */
	public static class TipiPersone extends BaseBean {
		public TipiPersone() {
			super("TIPI_PERSONE", 2, "ID_TIPO_PERSONA", "ID_EVENTO", "DESCRIZIONE", "N_ORDINE");
		}
	}

	private final Context context;

	private TCDBHelper(Context context) {
		super(context, "tcdb", null, 1);
		this.context = context;
	}

	public static synchronized TCDBHelper getInstance(Context context) {
		Context app = context.getApplicationContext();
		// The helper is bound to the application context; a caller with a different application
		// context gets a new helper, which replaces the stored one.
		if (instance == null || instance.context != app) {
			instance = new TCDBHelper(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (BaseBean bean : new BaseBean[]{new SessioniBean(), new RelazioniBean(), new PersoneBean(), new SaleBean(), new TagBean(),
				new SessioniPersoneBean(), new RelazioniPersone(), new RelazioniTag(), new TipiPersone(), new CriteriValutazione(), new NewsBean(), new AnalyticsBean()}) {
			// Every column is created as TEXT with the names returned by getColonne; for example,
			// columns A and B give CREATE TABLE T (A TEXT, B TEXT).
			db.execSQL("CREATE TABLE " + bean.getTabella() + " (" + String.join(" TEXT, ", bean.getColonne()) + " TEXT)");
		}
		// These views back TipiPersoneBean, ViewSessioniPersoneBean and ViewSessioniTagBean; each
		// join also matches ID_EVENTO, so rows of different events never pair up.
		db.execSQL("CREATE VIEW V_TIPI_PERSONE_SESSIONE AS SELECT DISTINCT T.ID_TIPO_PERSONA, T.ID_EVENTO, SP.ID_SESSIONE, T.DESCRIZIONE, T.N_ORDINE"
				+ " FROM TIPI_PERSONE T JOIN SESSIONI_PERSONE SP ON SP.ID_TIPO_PERSONA = T.ID_TIPO_PERSONA AND SP.ID_EVENTO = T.ID_EVENTO");
		db.execSQL("CREATE VIEW V_SESSIONI_PERSONE AS SELECT SP.ID_SESSIONE, SP.ID_PERSONA, SP.ID_TIPO_PERSONA, SP.ID_EVENTO, T.DESCRIZIONE AS V_DESCRIZIONE_TIPO"
				+ " FROM SESSIONI_PERSONE SP LEFT JOIN TIPI_PERSONE T ON T.ID_TIPO_PERSONA = SP.ID_TIPO_PERSONA AND T.ID_EVENTO = SP.ID_EVENTO");
		// A session's tags are those of its talks, reached through RELAZIONI_TAG; DISTINCT leaves
		// one row per session and tag even when several talks share that tag.
		db.execSQL("CREATE VIEW V_SESSIONI_TAG AS SELECT DISTINCT R.ID_SESSIONE AS V_ID_SESSIONE, T.ID_TAG, T.ID_EVENTO, T.DESCRIZIONE AS V_DESCRIZIONE, T.COLORE AS V_COLORE"
				+ " FROM RELAZIONI R JOIN RELAZIONI_TAG RT ON RT.ID_RELAZIONE = R.ID_RELAZIONE AND RT.ID_EVENTO = R.ID_EVENTO"
				+ " JOIN TAG T ON T.ID_TAG = RT.ID_TAG AND T.ID_EVENTO = RT.ID_EVENTO");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Le righe della tabella del bean che corrispondono ai suoi campi impostati. */
	public ArrayList<BeanInterface> getDatas(BeanInterface bean) {
		ArrayList<String> argomenti = new ArrayList<>();
		// Every set column becomes a filter, not just the keys; when no field is set, the WHERE is
		// dropped and the whole table is returned.
		String where = creaWhere(bean, bean.getColonne(), argomenti);
		return getDatasFromQuery(bean, "SELECT * FROM " + bean.getTabella() + (where.length() > 0 ? " WHERE " + where : ""), argomenti.toArray(new String[0]));
	}

	/** Le righe di una query creata dal bean (con i suoi argomenti), come bean della stessa classe. */
	public ArrayList<BeanInterface> getDatasFromQuery(BeanInterface bean, String query) {
		// The placeholders are filled from getArgomentiQuery, so the create method that built this
		// query must have set those arguments, and must be called just before.
		return getDatasFromQuery(bean, query, bean.getArgomentiQuery());
	}

	private ArrayList<BeanInterface> getDatasFromQuery(BeanInterface bean, String query, String[] argomenti) {
		ArrayList<BeanInterface> lista = new ArrayList<>();
		Cursor c = getReadableDatabase().rawQuery(query, argomenti);
		try {
			while (c.moveToNext()) {
				// Each row gets a new instance of the caller's class, so that class needs a
				// no-argument constructor; a reflection failure is rethrown as
				// IllegalStateException.
				BeanInterface riga = bean.getClass().newInstance();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Values are stored under the result column names, so aliases such as
					// V_DESCRIZIONE_TIPO, or a reduced select list, set only those fields.
					riga.setValore(c.getColumnName(i), c.getString(i));
				}
				lista.add(riga);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			c.close();
		}
		return lista;
	}

	public long insertInTable(BeanInterface bean) {
		// Writes every set field, keys included; SQLiteDatabase.insert returns the new row id, or
		// -1 on error.
		return getWritableDatabase().insert(bean.getTabella(), null, valori(bean, false));
	}

	/**
	 * Aggiorna, con gli altri campi impostati, le righe che hanno i valori delle chiavi del bean.
	 * Se nessuna riga cambia e inserisciSeManca, inserisce il bean. Ritorna le righe cambiate.
	 */
	public long updateBeanInDB(BeanInterface bean, boolean inserisciSeManca) {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<String> argomenti = new ArrayList<>();
		String where = creaWhere(bean, bean.getChiavi(), argomenti);
		long cambiate = 0;
		ContentValues valori = valori(bean, true);
		// When there is no non-key field to write, a COUNT of the matching rows takes the place of
		// the update result, so an existing row counts as found and is not inserted again.
		if (valori.size() > 0) {
			cambiate = db.update(bean.getTabella(), valori, where, argomenti.toArray(new String[0]));
		} else {
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + bean.getTabella() + " WHERE " + where, argomenti.toArray(new String[0]));
			c.moveToFirst();
			cambiate = c.getLong(0);
			c.close();
		}
		if (cambiate == 0 && inserisciSeManca) {
			// An insert that returns -1 counts as 0 changed rows; any other id counts as one.
			cambiate = insertInTable(bean) >= 0 ? 1 : 0;
		}
		return cambiate;
	}

	private ContentValues valori(BeanInterface bean, boolean senzaChiavi) {
		ContentValues valori = new ContentValues();
		for (String colonna : bean.getColonne()) {
			String valore = bean.getValore(colonna);
			// Null fields are left out, so an update clears a column only when it holds the NULL
			// marker; with senzaChiavi the key columns are left out as well, because they only
			// select the row.
			if (valore != null && !(senzaChiavi && java.util.Arrays.asList(bean.getChiavi()).contains(colonna))) {
				if (NULL.equals(valore))
					valori.putNull(colonna);
				else
					valori.put(colonna, valore);
			}
		}
		return valori;
	}

	private String creaWhere(BeanInterface bean, String[] colonne, ArrayList<String> argomenti) {
		StringBuilder where = new StringBuilder();
		for (String colonna : colonne) {
			String valore = bean.getValore(colonna);
			if (valore == null)
				continue;
			if (where.length() > 0)
				where.append(" AND ");
			if (NULL.equals(valore)) {
				where.append(colonna).append(" IS NULL");
			} else {
				// A value is split on commas into an IN list: "A, B" gives COL IN (?, ?) with the
				// trimmed arguments A and B, appended in placeholder order. A single value that
				// contains a comma therefore cannot be matched.
				String[] alternative = valore.split(",");
				where.append(colonna).append(" IN (");
				for (int i = 0; i < alternative.length; i++) {
					where.append(i > 0 ? ", ?" : "?");
					argomenti.add(alternative[i].trim());
				}
				where.append(")");
			}
		}
		return where.toString();
	}

	public String inputStreamToString(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			// Copies the stream in 8192-byte chunks until read returns -1, then decodes it all as
			// UTF-8; an IOException prints the stack trace and returns null.
			for (int letti; (letti = is.read(buffer)) != -1; ) {
				out.write(buffer, 0, letti);
			}
			is.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Carica nel database il programma cartaceo (o un file di modifiche): ogni item porta _ID_EVENTO,
	 * _D_MODIFICA e un elemento per tabella con le sue righe; ogni riga sostituisce quella con le stesse chiavi.
	 * Con idEventoDaSvuotare (programma completo) le righe di quell'evento sono prima cancellate.
	 * Ricorda la data di modifica più recente per la richiesta delle modifiche successive.
	 */
	public synchronized void updateDBProgrammaFromString(String xml, String idEventoDaSvuotare) {
		WauXMLDomParser parser;
		try {
			parser = new WauXMLDomParser(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			// A document that cannot be parsed leaves the database untouched.
			return;
		}
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		SQLiteDatabase db = getWritableDatabase();
		// The deletes and the row loads share one transaction, so an exception leaves the event
		// neither half emptied nor half loaded; the date saved in preferences lies outside this
		// transaction.
		db.beginTransaction();
		try {
			if (idEventoDaSvuotare != null) {
				for (String tabella : TABELLE.keySet()) {
					db.delete(tabella, "ID_EVENTO = ?", new String[]{idEventoDaSvuotare});
				}
			}
			for (int i = 0; i < parser.getItemsLength(); i++) {
				Node item = parser.getItems().item(i);
				Node evento = parser.getChildWithName(item, "_ID_EVENTO");
				// An item without _ID_EVENTO falls back to idEventoDaSvuotare, which may itself be
				// null.
				String idEvento = evento != null ? evento.getTextContent() : idEventoDaSvuotare;
				for (String tabella : TABELLE.keySet()) {
					Node nodoTabella = parser.getChildWithName(item, tabella);
					if (nodoTabella != null) {
						// Tables absent from the item are skipped, so a file of changes may carry
						// only some tables.
						caricaRighe(tabella, nodoTabella.getChildNodes(), idEvento);
					}
				}
				Node modifica = parser.getChildWithName(item, "_D_MODIFICA");
				if (modifica != null && idEvento != null) {
					String chiave = "com.pellaTia.apptc20.dProgramma." + idEvento;
					String data = modifica.getTextContent();
					try {
						// Both strings are parsed as dd/MM/yyyy HH:mm:ss, and the date is stored
						// for each event only when it is later than the stored one; a malformed
						// date is logged and changes nothing.
						if (formato.parse(data).after(formato.parse(prefs.getString(chiave, "01/01/2000 00:00:00")))) {
							prefs.edit().putString(chiave, data).commit();
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (ReflectiveOperationException e) {
			// Rethrowing before setTransactionSuccessful makes endTransaction roll back
			// everything.
			throw new IllegalStateException(e);
		} finally {
			db.endTransaction();
		}
	}

	private void caricaRighe(String tabella, NodeList righe, String idEvento) throws ReflectiveOperationException {
		for (int r = 0; r < righe.getLength(); r++) {
			// Text and whitespace nodes between the row elements are skipped; each element is one
			// row.
			if (righe.item(r).getNodeType() != Node.ELEMENT_NODE)
				continue;
			BaseBean bean = TABELLE.get(tabella).newInstance();
			// ID_EVENTO is set before the fields, so an _ID_EVENTO element inside the row
			// overrides it.
			bean.setValore("ID_EVENTO", idEvento);
			NodeList campi = righe.item(r).getChildNodes();
			for (int c = 0; c < campi.getLength(); c++) {
				// Field elements are column names with a leading underscore, so _NOME sets NOME;
				// replaceFirst removes only the first underscore.
				if (campi.item(c).getNodeType() == Node.ELEMENT_NODE)
					bean.setValore(campi.item(c).getNodeName().replaceFirst("^_", ""), campi.item(c).getTextContent());
			}
			// Each row is a separate update or insert; it runs inside the caller's transaction
			// because SQLiteOpenHelper returns the same database object.
			updateBeanInDB(bean, true);
		}
	}
}
