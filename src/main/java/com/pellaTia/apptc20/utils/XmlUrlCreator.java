/*
 * Builds the server addresses and local file names for each named content section of one event
 * folder or of the app as a whole. The constructor reads the device id, the folder id, the stored
 * logins and the last program-change stamp. From these it builds every remote address and local
 * file name once and keeps them in fields. getRemoteUrl and getLocalUrl then map a section name
 * such as "HOME" or "SURVEY" to the matching string. getFileForSezione places the local name
 * inside a directory named after the folder under the app's files dir. Nothing is rebuilt after
 * construction, so a login or language change needs a new instance.
 */
package com.pellaTia.apptc20.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class XmlUrlCreator implements UrlCreator {

	private Context context;
	/**
	 * Android's per-device id, sent as IdDevice or MailPartecipante-style companions on the
	 * addresses that return data specific to this device.
	 */
	private String idDevice;
	/**
	 * Folder id that scopes everything: "appMULTI" (and on the remote side also "0") selects the
	 * app-level endpoints, any other value is used as the event id in queries and file names.
	 */
	private String idCartella;
	/**
	 * URL-encoded login email for the current folder; for "appMULTI" it reads the same preference
	 * key as folder "0".
	 */
	private String emailPrincipale;
	/**
	 * URL-encoded app-level login email (key EMAIL0), sent next to the folder email as EmailApp on
	 * the menu and photo addresses.
	 */
	private String emailSecondaria;
	/**
	 * Stored timestamp string of the last known program change, sent inside the _D_MODIFICA filter
	 * of the printed-program update address.
	 */
	private String dModificaProgramma;
	/**
	 * Full remote addresses, each being the base address resource plus an endpoint and query,
	 * fixed when the constructor runs.
	 */
	private String remoteUrlEspositori;
	private String remoteUrlHome;
	private String remoteUrlInformazioni;
	private String remoteUrlInformazioniList;
	private String remoteUrlLuoghi;
	private String remoteUrlMenu;
	private String remoteUrlProgramma;
	private String remoteUrlProgrammaCartaceo;
	private String remoteUrlProgrammaCartaceoUpdate;
	private String remoteUrlProgrammaCartaceoZip;
	private String remoteUrlEventi;
	private String remoteUrlMULTIMenu;
	private String remoteUrlMULTIApp;
	private String remoteUrlMULTIEventoLista;
	private String remoteUrlSurvey;
	private String remoteUrlEposter;
	private String remoteUrlCampiLoginEvento;
	private String remoteUrlCampiLoginApp;
	private String remoteUrlAds;
	private String remoteUrlEventoAds;
	private String remoteUrlFotoManagerRollsEExp;
	private String remoteUrlContatti;
	private String remoteUrlNuoviMessaggi;
	private String remoteUrlStatoUtente;
	private String remoteUrlCambioStato;
	private String remoteUrlInvioMessaggio;
	private String remoteUrlLettoMessaggio;
	private String remoteUrlIstruzioniSurvey;
	private String remoteUrlTelevoter;
	private String remoteUrlLiberatoriaEvento;
	private String remoteUrlLiberatoriaApp;
	private String remoteUrlNewsEvento;
	private String remoteUrlNewsApp;
	private String remoteCountUserEvento;
	private String remoteCountUser;
	private String remoteCheckTokenMail;
	private String remoteCheckTokenMailEvento;
	private String remoteGetUserByEmail;
	private String remoteGetUserEventoByEmail;
	/**
	 * Bare local file names; getFileForSezione joins them to path, so a name only has to be unique
	 * inside one folder directory.
	 */
	private String localUrlEspositori;
	private String localUrlHome;
	private String localUrlInformazioni;
	private String localUrlLuoghi;
	private String localUrlInformazioniList;
	private String localUrlMenu;
	private String localUrlProgramma;
	private String localUrlProgrammaCartaceo;
	private String localUrlProgrammaCartaceoUpdate;
	private String localUrlProgrammaCartaceoZip;
	private String localUrlEposter;
	private String localUrlSurvey;
	private String localUrlCampiLoginEvento;
	private String localUrlCampiLoginApp;
	private String localUrlEventi;
	private String localUrlMULTIMenu;
	private String localUrlMULTIApp;
	private String localUrlMULTIInfo;
	private String localUrlMULTILuoghi;
	private String localUrlMULTIEventoLista;
	private String localUrlAds;
	private String localUrlEventoAds;
	private String localUrlContatti;
	private String localUrlStatoUtente;
	private String localUrlNuoviMessaggi;
	private String localUrlIstruzioniSurvey;
	private String localUrlNewsApp;
	private String localUrlNewsEvento;
	/**
	 * Per-folder directory, filesDir/<idCartella>, that holds every local file this instance
	 * names.
	 */
	private File path;

	/**
	 * Delegates with both email and folder null, so the folder comes from preferences.
	 */
	@SuppressLint("DefaultLocale")
	public XmlUrlCreator(Context context) {
		// With no folder given, the event id is read from preferences and falls back to
		// "appMULTI". With no email, the user-lookup and token addresses carry an empty email.
		this(context, null, null);
	}

	/**
	 * Keeps the stored folder and uses the given email only for the count, token and user-lookup
	 * addresses.
	 */
	public XmlUrlCreator(Context context, String email) {
		this(context, email, null);
	}

	/**
	 * Order matters here: idCartella must be known before the email preference key is chosen, and
	 * both must be known before any address is built, since almost every address embeds them.
	 */
	public XmlUrlCreator(Context context, String email, String cartella) {
		this.context = context;
		// Read once; the same value is appended to every address that carries IdDevice.
		idDevice = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A non-null folder argument wins over the stored event id, so callers can build addresses
		// for an event other than the current one.
		if (cartella != null)
			idCartella = cartella;
		else
			idCartella = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString(
					"com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
		// Folder "appMULTI" reads the same email key as "0", so both share the app-level login.
		// The default "NO_LOGIN" is sent as the email when nobody has logged in. Every email goes
		// into the addresses URL-encoded, so that '+' or '&' reach the server as they are.
		emailPrincipale = UtentiUrlGetter.codifica(context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString(
				"com.pellaTia.apptc20.EMAIL" + ("appMULTI".equals(idCartella) ? "0" : idCartella), "NO_LOGIN"));
		// Always the app-level key, whatever the folder, so event screens can send both logins.
		emailSecondaria = UtentiUrlGetter.codifica(context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString(
				"com.pellaTia.apptc20.EMAIL0", "NO_LOGIN"));
		// Only this local copy is encoded; it feeds the count, token and by-email lookup addresses
		// and is not kept in a field.
		email = UtentiUrlGetter.codifica(email);
		// The preference key is built from the cartella argument as given, not from idCartella.
		dModificaProgramma = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString(
				"com.pellaTia.apptc20.dProgramma." + cartella, "01/01/2000 00:00:00");

		// Language is the ISO 639-2 code in upper case, e.g. "ITA" for an Italian locale or "ENG"
		// for English, a pattern reused by every Lingua parameter below.
		remoteUrlEspositori = context
				.getResources()
				.getString(R.string.indirizzo)
				+ "model.do?model=ESPOSITORI&fun=getAll&sprq=FROMAPP&Lingua="
				+ Locale.getDefault().getISO3Language().toUpperCase() + "&_ID_EVENTO=" + idCartella;
		// The event is identified by folder id while the app is identified by its package name.
		remoteUrlHome = context.getResources().getString(R.string.indirizzo)
				+ "eventi.do?sprq=FROMAPP&fun=getOne&_ID_EVENTO=" + idCartella + "&_V_ID_ANDROID="
				+ context.getPackageName();
		// Both app-level ids use the endpoints keyed by package name and email. This branch leaves
		// remoteUrlInformazioniList null, so getRemoteUrl("INFORMAZIONI_LIST") returns null for
		// these folders.
		if (idCartella.equals("appMULTI") || idCartella.equals("0")) {
			remoteUrlInformazioni = context.getResources().getString(R.string.indirizzo)
					+ "categorie_info_app.do?fun=getAll&sprq=FROMAPP&_V_EMAIL=" + emailPrincipale + "&_V_ID_ANDROID="
					+ context.getPackageName() + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase()
					+ "&IdDevice=" + idDevice;
			remoteUrlLuoghi = context.getResources().getString(R.string.indirizzo)
					+ "luoghi_app.do?fun=getAll&sprq=FROMAPP&_V_EMAIL=" + emailPrincipale + "&_V_ID_ANDROID="
					+ context.getPackageName() + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase()
					+ "&IdDevice=" + idDevice;
		} else {
			// Event folders read the info tree by event id; the list variant below is the same
			// query restricted to the _TIPO values listed.
			remoteUrlInformazioni = context.getResources().getString(R.string.indirizzo)
					+ "model.do?model=INFO_TREE&fun=getAll&sprq=FROMAPP&_ID_EVENTO=" + idCartella + "&_V_EMAIL="
					+ emailPrincipale + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase() + "&IdDevice="
					+ idDevice;
			remoteUrlInformazioniList = context.getResources().getString(R.string.indirizzo)
					+ "model.do?model=INFO_TREE&fun=getAll&sprq=FROMAPP&_ID_EVENTO=" + idCartella + "&_V_EMAIL="
					+ emailPrincipale + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase() + "&IdDevice="
					+ idDevice + "&_TIPO=SCHEDA,PDF,VIDEO,FOTO,WEB";
			remoteUrlLuoghi = context.getResources().getString(R.string.indirizzo)
					+ "luoghi.do?fun=getAll&sprq=FROMAPP&_ID_EVENTO=" + idCartella + "&_V_EMAIL=" + emailPrincipale
					+ "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase() + "&IdDevice=" + idDevice;
		}
		// FROMAPPANDEMAIL makes the menu query carry both the folder login and the app login.
		remoteUrlMenu = context.getResources().getString(R.string.indirizzo)
				+ "sezionieventi.do?fun=getAll&sprq=FROMAPPANDEMAIL&_ID_EVENTO=" + idCartella + "&Lingua="
				+ Locale.getDefault().getISO3Language().toUpperCase() + "&EmailEvento=" + emailPrincipale + "&EmailApp="
				+ emailSecondaria + "&_V_ID_ANDROID=" + context.getPackageName();
		// Program without the FROMAPP marker, keyed only by event and language.
		remoteUrlProgramma = context.getResources().getString(R.string.indirizzo)
				+ "programma.do?fun=getOne&_ID_EVENTO=" + idCartella + "&Lingua="
				+ Locale.getDefault().getISO3Language().toUpperCase();
		remoteUrlProgrammaCartaceo = context.getResources().getString(R.string.indirizzo)
				+ "model.do?model=PROGRAMMA&fun=getOne&_ID_EVENTO=" + idCartella + "&Lingua="
				+ Locale.getDefault().getISO3Language().toUpperCase();
		// The filter string is URL-encoded because the stored stamp contains characters such as
		// '/', ':' and a space, which would otherwise break the query.
		try {
			remoteUrlProgrammaCartaceoUpdate = context.getResources().getString(R.string.indirizzo)
					+ "model.do?model=MODIFICHEPDB&fun=getAll&_ID_EVENTO=" + idCartella + "&Lingua="
					+ Locale.getDefault().getISO3Language().toUpperCase() + "&_D_MODIFICA="
					+ URLEncoder.encode("#_COMP_#{*#>#" + dModificaProgramma + "}", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run; if it did, the update address would stay null.
			e.printStackTrace();
		}
		// A direct path to a zipped XML file named after the folder, not a query endpoint.
		remoteUrlProgrammaCartaceoZip = context.getResources().getString(R.string.indirizzo) + "progcart/db/"
				+ idCartella + ".xml.zip";
		// Event list for the whole app, keyed only by package name.
		remoteUrlEventi = context.getResources().getString(R.string.indirizzo)
				+ "eventi.do?sprq=FROMAPP&fun=getAll&_V_ID_ANDROID=" + context.getPackageName();
		remoteUrlMULTIMenu = context.getResources().getString(R.string.indirizzo)
				+ "menuapp.do?fun=getAll&sprq=FROMAPP&_V_ID_ANDROID=" + context.getPackageName() + "&Lingua="
				+ Locale.getDefault().getISO3Language().toUpperCase();
		remoteUrlMULTIApp = context.getResources().getString(R.string.indirizzo) + "apps.do?fun=getOne&_ID_ANDROID="
				+ context.getPackageName();
		// Same eventi endpoint as remoteUrlHome but with getAll, returning the list entry for this
		// one event.
		remoteUrlMULTIEventoLista = context.getResources().getString(R.string.indirizzo)
				+ "eventi.do?fun=getAll&sprq=FROMAPP&_ID_EVENTO=" + idCartella + "&_V_ID_ANDROID="
				+ context.getPackageName();
		// Surveys are filtered by event, login email and device, so each device fetches its own
		// set.
		remoteUrlSurvey = context.getResources().getString(R.string.indirizzo)
				+ "survey.do?fun=getAll&sprq=FROMAPP&_ID_EVENTO=" + idCartella + "&_V_EMAIL=" + emailPrincipale
				+ "&IdDevice=" + idDevice;
		remoteUrlEposter = context.getResources().getString(R.string.indirizzo) + "eposter.do?fun=getOne&_ID_EVENTO="
				+ idCartella;
		remoteUrlCampiLoginEvento = context.getResources().getString(R.string.indirizzo)
				+ "campiloginevento.do?fun=getAll&_ID_EVENTO=" + idCartella + "&Lingua="
				+ Locale.getDefault().getISO3Language().toUpperCase();
		remoteUrlCampiLoginApp = context.getResources().getString(R.string.indirizzo)
				+ "model.do?model=CAMPI_LOGIN_APP&fun=getAll&_V_ID_ANDROID=" + context.getPackageName() + "&Lingua="
				+ Locale.getDefault().getISO3Language().toUpperCase();
		remoteUrlAds = context.getResources().getString(R.string.indirizzo)
				+ "advertisingapp.do?fun=getAll&sprq=FROMAPP&_V_EMAIL=" + emailPrincipale + "&_V_ID_ANDROID="
				+ context.getPackageName() + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase()
				+ "&IdDevice=" + idDevice;
		// Same as the app ads address plus the event id, which limits results to this event.
		remoteUrlEventoAds = context.getResources().getString(R.string.indirizzo)
				+ "advertisingevento.do?fun=getAll&sprq=FROMAPP&_V_EMAIL=" + emailPrincipale + "&_V_ID_ANDROID="
				+ context.getPackageName() + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase()
				+ "&IdDevice=" + idDevice + "&_ID_EVENTO=" + idCartella;
		// Photo-manager rolls, sent with both logins like the event menu.
		remoteUrlFotoManagerRollsEExp = context.getResources().getString(R.string.indirizzo)
				+ "rollsfotomanager.do?fun=getAll&_ID_EVENTO=" + idCartella + "&EmailEvento=" + emailPrincipale
				+ "&EmailApp=" + emailSecondaria + "&_V_ID_ANDROID=" + context.getPackageName();
		// Chat participants as seen by this login, which goes as the sender email.
		remoteUrlContatti = context.getResources().getString(R.string.indirizzo)
				+ "partecipantichat.do?fun=getAll&sprq=FROMAPP&_ID_EVENTO=" + idCartella + "&_EMAIL_MITTENTE="
				+ emailPrincipale;
		// Ends with DataConfronto and no value; getRemoteUrl returns it unchanged.
		remoteUrlNuoviMessaggi = context.getResources().getString(R.string.indirizzo)
				+ "messaggichat.do?fun=getAll&sprq=FROMAPP&_ID_EVENTO=" + idCartella + "&_V_EMAIL_PROPRIETARIO="
				+ emailPrincipale + "&DataConfronto=";
		remoteUrlStatoUtente = context.getResources().getString(R.string.indirizzo)
				+ "partecipantichat.do?fun=getOne&_ID_EVENTO=" + idCartella + "&_EMAIL=" + emailPrincipale;
		// An update call that changes this login's participant record; the new state values are
		// not part of this string.
		remoteUrlCambioStato = context.getResources().getString(R.string.indirizzo)
				+ "partecipantichat.do?fun=upd&!nativeeditor_status=updated&_ID_EVENTO=" + idCartella + "&_EMAIL="
				+ emailPrincipale;
		// Insert call for a new chat message sent by this login; message fields are not part of
		// this string.
		remoteUrlInvioMessaggio = context.getResources().getString(R.string.indirizzo)
				+ "messaggichat.do?fun=upd&!nativeeditor_status=inserted&_ID_EVENTO=" + idCartella + "&_EMAIL_MITTENTE="
				+ emailPrincipale;
		// Update call that sets this sender's unread count to zero, marking the messages as read.
		remoteUrlLettoMessaggio = context.getResources().getString(R.string.indirizzo)
				+ "partecipantichat.do?fun=upd&!nativeeditor_status=updated&sprq=FROMAPP&_ID_EVENTO=" + idCartella
				+ "&_EMAIL_MITTENTE=" + emailPrincipale + "&_N_NON_LETTI=0";
		remoteUrlIstruzioniSurvey = context.getResources().getString(R.string.indirizzo)
				+ "model.do?model=SURVEY_ISTRUZIONI&fun=getAll&Lingua="
				+ Locale.getDefault().getISO3Language().toUpperCase() + "&_ID_EVENTO=" + idCartella;
		// The session code is added by getRemoteUrl from the text after '#' in the section name.
		remoteUrlTelevoter = context.getResources().getString(R.string.indirizzo)
				+ "model.do?model=DOMANDE_VOTO&fun=getAll&sprq=FROMAPP&IdDevice=" + idDevice + "&MailPartecipante="
				+ emailPrincipale + "&IdEvento=" + idCartella;
		remoteUrlLiberatoriaEvento = context.getResources().getString(R.string.indirizzo)
				+ "model.do?model=LIBERATORIE_EVENTI&sprq=FROMAPP&fun=getOne&_ID_EVENTO=" + idCartella;
		remoteUrlLiberatoriaApp = context.getResources().getString(R.string.indirizzo)
				+ "model.do?model=LIBERATORIE_APP&sprq=FROMAPP&fun=getOne&_V_ID_ANDROID=" + context.getPackageName();
		remoteUrlNewsEvento = context.getResources().getString(R.string.indirizzo)
				+ "model.do?model=NEWS_EVENTO&sprq=FROMAPP&fun=getAll&_ID_EVENTO=" + idCartella + "&_V_EMAIL="
				+ emailPrincipale + "&IdDevice=" + idDevice + "&Lingua="
				+ Locale.getDefault().getISO3Language().toUpperCase();
		remoteUrlNewsApp = context.getResources().getString(R.string.indirizzo)
				+ "model.do?model=NEWS_APP&sprq=FROMAPP&fun=getAll&_V_ID_ANDROID=" + context.getPackageName()
				+ "&_V_EMAIL=" + emailPrincipale + "&IdDevice=" + idDevice + "&Lingua="
				+ Locale.getDefault().getISO3Language().toUpperCase();
		// The four user and token addresses below use the constructor's email argument, not the
		// stored logins, so they can check an address before anyone is logged in.
		remoteCountUserEvento = context.getResources().getString(R.string.indirizzo)
				+ "partecipanti.do?fun=getCount&_EMAIL=" + email + "&_ID_EVENTO=" + idCartella;
		remoteCountUser = context.getResources().getString(R.string.indirizzo)
				+ "partecipanti_app.do?fun=getCount&_EMAIL=" + email + "&sprq=FROMAPP&_V_ID_ANDROID="
				+ context.getPackageName();

		// App-level verification code request: context is the package name and sprq is ANDROID.
		remoteCheckTokenMail = context
				.getResources()
				.getString(R.string.indirizzo)
				+ "model.do?model=TOKEN&sprq=ANDROID&fun=generaCodiceDiVerifica&email=" + email
				+ "&ContextId="
				+ context.getPackageName()
				+ "&Lingua="
				+ Locale.getDefault().getISO3Language().toUpperCase();
		// Event-level twin of the address above: context is the folder id and sprq is EVENTO.
		remoteCheckTokenMailEvento = context.getResources().getString(R.string.indirizzo)
				+ "model.do?model=TOKEN&sprq=EVENTO&fun=generaCodiceDiVerifica&email=" + email + "&ContextId="
				+ idCartella + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase();

		remoteGetUserByEmail = context.getResources().getString(R.string.indirizzo)
				+ "partecipanti_app.do?fun=getOne&_EMAIL=" + email + "&sprq=FROMAPP&_V_ID_ANDROID="
				+ context.getPackageName();

		remoteGetUserEventoByEmail = context.getResources().getString(R.string.indirizzo)
				+ "partecipanti.do?fun=getOne&_EMAIL=" + email + "&_ID_EVENTO=" + idCartella;

		// Event-scoped names embed idCartella; app-wide names such as "ads.xml" do not, but still
		// land in the per-folder directory.
		localUrlEspositori = "espositori_cat_" + idCartella + ".xml";
		localUrlHome = "evento_" + idCartella + ".xml";
		// Only "appMULTI" takes the app-level names here, while the remote check also accepts "0";
		// folder "0" therefore gets, e.g., "info_tree_0.xml". For "appMULTI"
		// localUrlInformazioniList stays null.
		if (idCartella.equals("appMULTI")) {
			localUrlInformazioni = "info_app.xml";
			localUrlLuoghi = "luoghi_app.xml";
		} else {
			localUrlInformazioni = "info_tree_" + idCartella + ".xml";
			localUrlInformazioniList = "info_list_" + idCartella + ".xml";
			localUrlLuoghi = "luoghi_" + idCartella + ".xml";
		}
		localUrlMenu = "menu_" + idCartella + ".xml";
		localUrlProgramma = "programma_" + idCartella + ".xml";
		localUrlProgrammaCartaceo = "programma_cartaceo_" + idCartella + ".xml";
		// No separator before the id, e.g. folder "42" gives "programma_cartaceo_update42.xml".
		localUrlProgrammaCartaceoUpdate = "programma_cartaceo_update" + idCartella + ".xml";
		localUrlProgrammaCartaceoZip = "programma_cartaceo_" + idCartella + ".xml.zip";
		localUrlEposter = "eposter_" + idCartella + ".xml";
		localUrlSurvey = "surveys_scaricate_" + idCartella + ".xml";
		localUrlCampiLoginEvento = "campi_login_" + idCartella + ".xml";
		localUrlCampiLoginApp = "campi_login_app_" + idCartella + ".xml";
		localUrlEventi = "elenco_eventi.xml";
		localUrlMULTIMenu = "menu_app.xml";
		localUrlMULTIApp = "dati_app.xml";
		localUrlMULTIInfo = "info_app.xml";
		localUrlMULTILuoghi = "luoghi_app.xml";
		// Same joined form, e.g. "evento_lista42.xml".
		localUrlMULTIEventoLista = "evento_lista" + idCartella + ".xml";
		localUrlAds = "ads.xml";
		localUrlEventoAds = "ads_evento.xml";
		localUrlContatti = "contatti.xml";
		localUrlStatoUtente = "stato_utente.xml";
		localUrlNuoviMessaggi = "messaggi.xml";
		localUrlIstruzioniSurvey = "istruzioni_survey_" + idCartella + ".xml";
		localUrlNewsApp = "news_app.xml";
		localUrlNewsEvento = "news_" + idCartella + ".xml";
		// Directory under the app's private files dir, e.g. folder "42" gives <filesDir>/42.
		path = new File(context.getFilesDir().getAbsolutePath() + File.separator + idCartella);
	}

	/**
	 * Returns the prebuilt address for a known section name; any other name is appended to the
	 * base address, so a caller can pass a raw endpoint path.
	 */
	@Override
	public String getRemoteUrl(String sezione) {
		// Stays empty unless the name carries a '#' suffix; only TELEVOTER uses it.
		String complemento = "";
		// a section may carry an extra value after '#', e.g. "TELEVOTER#<session code>"
		if (sezione != null && sezione.indexOf("#") > 0) {
			// Only the first two parts are used, so "TELEVOTER#S1#x" gives section "TELEVOTER" and
			// code "S1". A leading '#' (index 0) is not split.
			String[] arr = sezione.split("#");
			sezione = arr[0];
			complemento = arr[1];
		}
		// Several sections have two accepted names, e.g. "MULTIMenu" and "MENU_APP". MULTIInfo and
		// MULTILuoghi return the same addresses as INFORMAZIONI and LUOGHI, whose form was chosen
		// by folder id in the constructor.
		if (sezione.equals("ESPOSITORI"))
			sezione = remoteUrlEspositori;
		else if (sezione.equals("HOME"))
			sezione = remoteUrlHome;
		else if (sezione.equals("INFORMAZIONI"))
			sezione = remoteUrlInformazioni;
		else if (sezione.equals("INFORMAZIONI_LIST"))
			sezione = remoteUrlInformazioniList;
		else if (sezione.equals("LUOGHI"))
			sezione = remoteUrlLuoghi;
		else if (sezione.equals("MENU_EVENTO"))
			sezione = remoteUrlMenu;
		else if (sezione.equals("PROGRAMMA"))
			sezione = remoteUrlProgramma;
		else if (sezione.equals("EPOSTER"))
			sezione = remoteUrlEposter;
		else if (sezione.equals("CAMPI_LOGIN_EVENTO"))
			sezione = remoteUrlCampiLoginEvento;
		else if (sezione.equals("CAMPI_LOGIN_APP"))
			sezione = remoteUrlCampiLoginApp;
		else if (sezione.equals("EVENTI") || sezione.equals("LISTA_EVENTI"))
			sezione = remoteUrlEventi;
		else if (sezione.equals("MULTIMenu") || sezione.equals("MENU_APP"))
			sezione = remoteUrlMULTIMenu;
		else if (sezione.equals("MULTIApp") || sezione.equals("DATI_APP"))
			sezione = remoteUrlMULTIApp;
		else if (sezione.equals("MULTIInfo") || sezione.equals("INFORMAZIONI_APP"))
			sezione = remoteUrlInformazioni;
		else if (sezione.equals("MULTILuoghi") || sezione.equals("LUOGHI_APP"))
			sezione = remoteUrlLuoghi;
		else if (sezione.equals("ITEM_EVENTO"))
			sezione = remoteUrlMULTIEventoLista;
		else if (sezione.equals("SURVEY"))
			sezione = remoteUrlSurvey;
		else if (sezione.equals("ADVERTISING_APP"))
			sezione = remoteUrlAds;
		else if (sezione.equals("ADVERTISING_EVENTO"))
			sezione = remoteUrlEventoAds;
		else if (sezione.equals("FOTO_MANAGER"))
			sezione = remoteUrlFotoManagerRollsEExp;
		else if (sezione.equals("CONTATTI"))
			sezione = remoteUrlContatti;
		else if (sezione.equals("STATO_UTENTE"))
			sezione = remoteUrlStatoUtente;
		else if (sezione.equals("CAMBIO_STATO"))
			sezione = remoteUrlCambioStato;
		else if (sezione.equals("RICEVI_MESSAGGI"))
			sezione = remoteUrlNuoviMessaggi;
		else if (sezione.equals("INVIA_MESSAGGIO"))
			sezione = remoteUrlInvioMessaggio;
		else if (sezione.equals("LETTO_MESSAGGIO"))
			sezione = remoteUrlLettoMessaggio;
		else if (sezione.equals("ISTRUZIONI_SURVEY"))
			sezione = remoteUrlIstruzioniSurvey;
		else if (sezione.equals("TELEVOTER"))
			sezione = remoteUrlTelevoter + "&_V_COD_SESSIONE=" + complemento;
		else if (sezione.equals("PROGRAMMA_CARTACEO"))
			sezione = remoteUrlProgrammaCartaceo;
		else if (sezione.equals("PROGRAMMA_CARTACEO_ZIP"))
			sezione = remoteUrlProgrammaCartaceoZip;
		else if (sezione.equals("PROGRAMMA_CARTACEO_UPDATE"))
			sezione = remoteUrlProgrammaCartaceoUpdate;
		else if (sezione.equals("LIBERATORIA_EVENTO"))
			sezione = remoteUrlLiberatoriaEvento;
		else if (sezione.equals("LIBERATORIA_APP"))
			sezione = remoteUrlLiberatoriaApp;
		else if (sezione.equals("NEWS_EVENTO"))
			sezione = remoteUrlNewsEvento;
		else if (sezione.equals("NEWS_APP"))
			sezione = remoteUrlNewsApp;
		else if (sezione.equals("COUNT_USER"))
			sezione = remoteCountUser;
		else if (sezione.equals("COUNT_USER_EVENTO"))
			sezione = remoteCountUserEvento;
		else if (sezione.equals("CHECK_TOKEN_APP"))
			sezione = remoteCheckTokenMail;
		else if (sezione.equals("CHECK_TOKEN_EVENTO"))
			sezione = remoteCheckTokenMailEvento;
		else if (sezione.equals("GET_USER_BY_EMAIL"))
			sezione = remoteGetUserByEmail;
		else if (sezione.equals("GET_USER_EVENTO_BY_EMAIL"))
			sezione = remoteGetUserEventoByEmail;
		else
			sezione = context.getResources().getString(R.string.indirizzo) + sezione;
		// May be null for sections whose field the constructor left unset for this folder, e.g.
		// INFORMAZIONI_LIST under "appMULTI".
		return sezione;
	}

	/**
	 * Maps a section name to its local file name. A name not listed, such as "FOTO_MANAGER" or
	 * "TELEVOTER", comes back unchanged and is then used as the file name itself.
	 */
	public String getLocalUrl(String sezione) {
		String complemento = "";
		// Splits like getRemoteUrl, so "TELEVOTER#S1" is looked up as "TELEVOTER".
		if (sezione != null && sezione.indexOf("#") > 0) {
			String[] arr = sezione.split("#");
			sezione = arr[0];
			complemento = arr[1];
		}
		// Unlike the remote lookup, the MULTIInfo and MULTILuoghi names always give the fixed app
		// files, whatever the folder.
		if (sezione.equals("ESPOSITORI"))
			sezione = localUrlEspositori;
		else if (sezione.equals("HOME"))
			sezione = localUrlHome;
		else if (sezione.equals("ITEM_EVENTO"))
			sezione = localUrlMULTIEventoLista;
		else if (sezione.equals("INFORMAZIONI"))
			sezione = localUrlInformazioni;
		else if (sezione.equals("INFORMAZIONI_LIST"))
			sezione = localUrlInformazioniList;
		else if (sezione.equals("LUOGHI"))
			sezione = localUrlLuoghi;
		else if (sezione.equals("MENU_EVENTO"))
			sezione = localUrlMenu;
		else if (sezione.equals("PROGRAMMA"))
			sezione = localUrlProgramma;
		else if (sezione.equals("EPOSTER"))
			sezione = localUrlEposter;
		else if (sezione.equals("CAMPI_LOGIN_EVENTO"))
			sezione = localUrlCampiLoginEvento;
		else if (sezione.equals("CAMPI_LOGIN_APP"))
			sezione = localUrlCampiLoginApp;
		else if (sezione.equals("EVENTI") || sezione.equals("LISTA_EVENTI"))
			sezione = localUrlEventi;
		else if (sezione.equals("MULTIMenu") || sezione.equals("MENU_APP"))
			sezione = localUrlMULTIMenu;
		else if (sezione.equals("MULTIApp") || sezione.equals("DATI_APP"))
			sezione = localUrlMULTIApp;
		else if (sezione.equals("MULTIInfo") || sezione.equals("INFORMAZIONI_APP"))
			sezione = localUrlMULTIInfo;
		else if (sezione.equals("MULTILuoghi") || sezione.equals("LUOGHI_APP"))
			sezione = localUrlMULTILuoghi;
		else if (sezione.equals("SURVEY"))
			sezione = localUrlSurvey;
		else if (sezione.equals("ADVERTISING_APP"))
			sezione = localUrlAds;
		else if (sezione.equals("ADVERTISING_EVENTO"))
			sezione = localUrlEventoAds;
		else if (sezione.equals("CONTATTI"))
			sezione = localUrlContatti;
		else if (sezione.equals("STATO_UTENTE"))
			sezione = localUrlStatoUtente;
		else if (sezione.equals("RICEVI_MESSAGGI"))
			sezione = localUrlNuoviMessaggi;
		else if (sezione.equals("ISTRUZIONI_SURVEY"))
			sezione = localUrlIstruzioniSurvey;
		else if (sezione.equals("PROGRAMMA_CARTACEO"))
			sezione = localUrlProgrammaCartaceo;
		else if (sezione.equals("PROGRAMMA_CARTACEO_ZIP"))
			sezione = localUrlProgrammaCartaceoZip;
		else if (sezione.equals("PROGRAMMA_CARTACEO_UPDATE"))
			sezione = localUrlProgrammaCartaceoUpdate;
		else if (sezione.equals("NEWS_EVENTO"))
			sezione = localUrlNewsEvento;
		else if (sezione.equals("NEWS_APP"))
			sezione = localUrlNewsApp;
		// Null only for a section whose field was left unset, e.g. INFORMAZIONI_LIST under
		// "appMULTI".
		return sezione;
	}

	/**
	 * Resolves a section to its file inside path, e.g. "HOME" in folder "42" gives
	 * <filesDir>/42/evento_42.xml. Returns null for a null section.
	 */
	@Override
	public File getFileForSezione(String sezione) {
		// A null section would throw on the first equals in getLocalUrl, so it is turned away
		// here.
		if (null != sezione) {
			try {
				// new File(File, String) throws NullPointerException when the name is null, which
				// happens for sections left unset for this folder.
				return new File(path, getLocalUrl(sezione));
			} catch (NullPointerException e) {
				// The exception is reported through the activity's handler and the method then
				// returns null instead of a file.
				ContainerActivity.handleException(e);
			}
		}
		// Reached for a null section or after a caught NullPointerException; callers must handle a
		// null file.
		return null;
	}
}
