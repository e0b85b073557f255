/*
 * Feeds a ListView with the talks (RelazioniBean rows) of a programme, in one of two modes picked
 * by the constructor. With a session id, it reloads that session's talks from TCDBHelper and puts
 * a header row first, filled with the session's record, tags, people, evaluation button, favourite
 * toggle and editable note. Without one, it shows the caller's list as an agenda sorted by date
 * and time. getView sends position 0 to riempiIntestazione in session mode and shifts the other
 * positions down by one into riempiElemento. Colours from SharedPreferences, the date formats, the
 * database helper and currentPosition are shared by the fill methods.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.CalendarContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.ValutationActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.CriteriValutazione;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.RelazioniPersone;
import com.pellaTia.apptc20.beans.RelazioniTag;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.SessioniPersoneBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.beans.TipiPersoneBean;
import com.pellaTia.apptc20.beans.ViewSessioniTagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.preferiti.GestoreSessioniPreferite;
import com.pellaTia.apptc20.preferiti.IGestorePreferiti;
import com.pellaTia.utils.FontManager;

import customViews.ColorButton;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

/**
 * Every row is inflated anew in getView, so no state carries over between recycled views; each
 * fill method sets all the visibility and colours it needs.
 */
public class SessioneDettaglioAdapter extends BaseAdapter{
     /**
     * @uml.property name="listaRel"
     */
    private  ArrayList<BeanInterface> listaRel;
     /**
     * @uml.property name="context"
     */
    private Context context;

    /**
     * Position of the row getView is filling right now, in adapter terms (header included).
     * gestisciRelatore stores it on the speaker image so that the async image load can tell
     * whether that row is still on screen.
     */
    private int currentPosition;

    /**
     * Preference file opened once in the constructor; it is read there for the event id and
     * colours, and later by addSessionToCalendar for the GMT offset.
     */
    private final SharedPreferences prefs;
    /**
     * Event id read from preferences; it is set on every query bean so that all lookups stay
     * within the current event.
     */
    private final String idEvento;
     /**
     * @uml.property name="idSessione"
     */
    private String idSessione;
    /**
     * Favourite stores for talks and for sessions; gestisciStellina picks one by its tipo
     * argument.
     */
    private final GestoreRelazioniPreferite gestoreRelazioniPreferite;
    private final GestoreSessioniPreferite gestoreSessioniPreferite;
    /**
     * Main theme colour: used as background of the header's date and detail bars, as tint of the
     * evaluation button and, through ColorButton.getDarker, for favourite icons and dialog
     * buttons.
     */
    private final int coloreTesti;
    /**
     * Background theme colour; used only as the partner of coloreTesti in ColorButton.getDarker
     * calls.
     */
    private int coloreSfondo;
    /**
     * @uml.property name="caller"
     */
    Fragment caller;

    /**
     * Display formats follow the device's locale and 12/24-hour setting, while parseFormat reads
     * the stored strings, which all use the pattern dd/MM/yyyy HH:mm:ss.
     */
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    private SimpleDateFormat parseFormat;

    /**
     * Shared database helper from TCDBHelper.getInstance; every bean lookup in the adapter goes
     * through it.
     */
    TCDBHelper helper;

    /**
     * Set only when the adapter is built without a session id; riempiElemento then adds the date
     * to a row's time label whenever the day changes.
     */
    private boolean inAgenda = false;
    /**
     * <p>Per mostrare le sessioni a partire da un idSessione. 
     * Se deve essere mostrata l'intestazione con informazioni sulla sessione.<p>
     * 
     * @param context
     * @param idSessione 
     * @param caller
     */
    public SessioneDettaglioAdapter(Context context, String idSessione, ArrayList<BeanInterface> listaRel, Fragment caller) {
        // The constructor reads theme colours and formats first, because the comparators and fill
        // methods below depend on parseFormat and idEvento being set.
        super();
        this.context =context;
        this.caller = caller;
        this.idSessione = idSessione;

        this.gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);
        this.gestoreSessioniPreferite = new GestoreSessioniPreferite(context);

        prefs = context.getSharedPreferences(
                "com.pellaTia.apptc20", Context.MODE_PRIVATE);

        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO","");

        // Colour lookup falls back in two steps: the key for this event, then the shared appMULTI
        // key, then 0. The background colour on the next line follows the same chain.
        this.coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 0));
        this.coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", 0));


        timeFormat =android.text.format.DateFormat.getTimeFormat(this.context);
        dateFormat = android.text.format.DateFormat.getDateFormat(this.context);
        // Parses the stored date-time strings; a string in any other shape throws ParseException,
        // which each caller catches on its own.
        parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        helper = TCDBHelper.getInstance(context);
        if(listaRel !=null) {
            // Orders the given talks by parsed D_ORA_RELAZIONE and, for equal times, by title. If
            // either string fails to parse, the pair counts as equal, so rows that cannot be
            // parsed keep no defined place.
            Collections.sort(listaRel, new Comparator<BeanInterface>() {
                @Override
                public int compare(BeanInterface lhs, BeanInterface rhs) {
                    RelazioniBean lhsR = (RelazioniBean) lhs;
                    RelazioniBean rhsR = (RelazioniBean) rhs;
                    try {
                        // Both strings are parsed before comparing, so one bad value on either
                        // side lands in the catch below.
                        int result = parseFormat.parse(lhsR.get_D_ORA_RELAZIONE()).compareTo(parseFormat.parse(rhsR.get_D_ORA_RELAZIONE()));
                        if(result == 0){
                            result = lhsR.get_TITOLO().compareTo(rhsR.get_TITOLO());
                        }
                        return result;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Reached only after a ParseException, so unparsable times compare as equal
                    // instead of stopping the sort.
                    return 0;
                }
            });
        }
        this.listaRel = listaRel;

        // Session mode: the list is replaced by a fresh query on event and session id, used in the
        // order the helper returns it.
        if(idSessione != null) {
            RelazioniBean relazioniBeanTest = new RelazioniBean();
            relazioniBeanTest.set_ID_EVENTO(idEvento);
            relazioniBeanTest.set_ID_SESSIONE(this.idSessione);
            this.listaRel = helper.getDatas(relazioniBeanTest);
        } else {
            // Agenda mode: the caller's list is kept and sorted again with RelazioniComparator,
            // which compares field by field down to the minute.
            inAgenda = true;
            try {
                // Any exception, such as a null list or a time string without the expected parts,
                // is printed and the constructor still completes.
                Collections.sort(this.listaRel, new RelazioniComparator());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Agenda mode: no session id, so getView never builds a header row.
     */
    public SessioneDettaglioAdapter(Context context, ArrayList<BeanInterface> listaRel, Fragment caller) {
       this(context, null, listaRel, caller);
    }
    /**
     * Session mode: the list comes from the database in the main constructor, so none is passed
     * in.
     */
    public SessioneDettaglioAdapter(Context context, String idSessione, Fragment caller) {
        this(context, idSessione, null, caller);
    }

   
    
    @Override
    public int getCount() {        
        // Session mode adds one row for the header: a session with 4 talks gives 5 rows. A null
        // list still yields one row, which in session mode is the header alone.
        return listaRel != null? listaRel.size() + (idSessione != null ? 1 : 0) : 1;
    }

    @Override
    public Object getItem(int position) {
        return listaRel.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids cannot tell rows apart.
        return 0;
    }


    /**
     * Compares D_ORA_RELAZIONE strings without parsing them. It splits at the space, then the date
     * at slashes and the time at colons, and compares year, month, day, hour and minute as
     * strings. With the fixed two- and four-digit fields of the stored pattern, string order is
     * the same as numeric order.
     */
    private class RelazioniComparator implements Comparator<BeanInterface> {
        @Override
        public int compare(BeanInterface lhs, BeanInterface rhs) {
            RelazioniBean lhsR = (RelazioniBean)lhs;
            RelazioniBean rhsR = (RelazioniBean)rhs;

            // Element 0 is the date part and element 1 the time part; a string without a space has
            // no element 1, and reading it throws.
            String[] dataOraLhs = lhsR.get_D_ORA_RELAZIONE().split(" ");
            String[] dataOraRhs = rhsR.get_D_ORA_RELAZIONE().split(" ");


            String[] dataLhs = dataOraLhs[0].split("/");
            String[] dataRhs = dataOraRhs[0].split("/");



            // Date parts after splitting are day, month, year, so index 2 (the year) is compared
            // first and index 0 (the day) last.
            if (dataLhs[2].equals(dataRhs[2])) {
                if(dataLhs[1].equals(dataRhs[1])) {
                    if(dataLhs[0].equals(dataRhs[0])) {
                        String[] oraLhs = dataOraLhs[1].split(":");
                        String[] oraRhs = dataOraRhs[1].split(":");

                        // On the same day, the hour decides: "09" against "10" compares negative,
                        // so the 09 talk comes first.
                        if(oraLhs[0].equals(oraRhs[0])) {
                            if(oraLhs[1].equals(oraRhs[1])) {
                                // Seconds are never compared, so two talks in the same minute are
                                // equal here.
                                return 0;
                            } else {
                                return oraLhs[1].compareTo(oraRhs[1]);
                            }
                        } else {
                            return oraLhs[0].compareTo(oraRhs[0]);
                        }
                    } else {
                        return dataLhs[0].compareTo(dataRhs[0]);
                    }
                }
                else{
                 return dataLhs[1].compareTo(dataRhs[1]);
                }
            } else {
                return dataLhs[2].compareTo(dataRhs[2]);
            }
        }
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recorded before filling so that gestisciRelatore, reached through riempiElemento, can
        // tag the speaker image with this adapter position.
        currentPosition = position;
        // The parent is cast to ListView so that the async image callback can read the visible
        // position range; any other parent type fails here.
        ListView lv = (ListView) parent;
        View rowView;
        // convertView is ignored; each call inflates a new header or talk row.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (position == 0 && idSessione !=  null) {
            rowView = inflater.inflate(R.layout.sessione_intestazione, parent, false);
            riempiIntestazione(rowView);
        } else {
            rowView = inflater.inflate(R.layout.relazione_nuova_list_item, parent, false);
            // In session mode, adapter position 3 maps to listaRel index 2, because position 0 is
            // the header.
            riempiElemento(rowView, position - (idSessione !=null ? 1 : 0),lv);
        }
        return rowView;
    }

    /**
     * Riempie i campi titolo, orario, luogo della sessione nell'intestazione
     *
     */
    private void riempiIntestazione(View v) {
        /*
         *SCARICO LA SESSIONE**
         */
        SessioniBean sessioneTest = new SessioniBean();
        sessioneTest.set_ID_EVENTO(idEvento);
        sessioneTest.set_ID_SESSIONE(idSessione);
        // Looks up the session by event and session id; only the first match is used.
        ArrayList<BeanInterface> listaTest = helper.getDatas(sessioneTest);
        // If nothing matches, the header is filled from the query bean itself, which holds only
        // the two ids.
        SessioniBean sessione = sessioneTest;
        if(listaTest != null && listaTest.size() > 0){
            sessione = (SessioniBean)listaTest.get(0);
        }

        if(sessione !=  null){

            String data = null;
            String oraInizio =  null;
            String oraFine = null;
            String oraToShow = "";
            // Date, start and end are all parsed in one try block: a bad value skips the date and
            // time labels, but the title, room and the rest below are still filled.
            try {
                data = sessione.get_D_SESSIONE();
                data = dateFormat.format(parseFormat.parse(data));

                oraInizio = sessione.get_D_ORA_INIZIO();
                oraInizio = timeFormat.format(parseFormat.parse(oraInizio));

                oraFine = sessione.get_D_ORA_FINE();
                oraFine = timeFormat.format(parseFormat.parse(oraFine));

                TextView relazioneData = ((TextView)v.findViewById(R.id.relazione_data));
                relazioneData.setText(ProgrammaNuovoSessioniAdapter.formatString(data));
                // With a start of 09:00 and an end of 10:30, the label reads "09:00 - 10:30" in
                // the device's time format.
                oraToShow = oraInizio + (oraFine != null ?" - " + oraFine : "");

                TextView relazioneOrario =  ((TextView)v.findViewById(R.id.relazione_orario));
                relazioneOrario.setText(ProgrammaNuovoSessioniAdapter.formatString(oraToShow));
            } catch (ParseException e) {
                ContainerActivity.handleException(e);
            }

            TextView sessioneTitolo = (TextView) v.findViewById(R.id.sessione_titolo);
            final String titolo = sessione.get_TITOLO();
            sessioneTitolo.setText(ProgrammaNuovoSessioniAdapter.formatString(titolo));

            TextView sala = ((TextView)v.findViewById(R.id.relazione_sala));

            String nomeSala = sessione.get_V_NOME_SALA();
            sala.setText(ProgrammaNuovoSessioniAdapter.formatString(nomeSala));

            /*
             * ********TAGS
             */
            LinearLayout tagContainer = (LinearLayout) v.findViewById(R.id.tag_container);
            // Tags of the session come from the ViewSessioniTagBean view, one full-width centred
            // label per tag.
            ViewSessioniTagBean vsTBean = new ViewSessioniTagBean();
            vsTBean.set_V_ID_SESSIONE(idSessione);
            vsTBean.set_ID_EVENTO(idEvento);
            ArrayList<BeanInterface> listaVSTs = helper.getDatas(vsTBean);
            for(BeanInterface temp : listaVSTs) {
                ViewSessioniTagBean tempVST = (ViewSessioniTagBean)temp;
                if(tempVST != null) {
                    String descrizioneTag = tempVST.get_V_DESCRIZIONE();
                    // Null descriptions and the exact string "Q&amp;A " (entity and trailing space
                    // included) get no label.
                    if(descrizioneTag !=  null && !"Q&amp;A ".equals(descrizioneTag)) {
                        TextView tag = new TextView(context);
                        tag.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        tag.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_piccolo));
                        tag.setText(ProgrammaNuovoSessioniAdapter.formatString(tempVST.get_V_DESCRIZIONE()));
                        tag.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                        tag.setGravity(Gravity.CENTER);

                        // White is the fallback when the tag has no colour or Color.parseColor
                        // rejects it; any exception in parsing is swallowed.
                        int colore = Color.WHITE;
                        try {
                            String coloreS = tempVST.get_V_COLORE();

                            if (coloreS != null) {
                                colore = Color.parseColor(coloreS);
                            }
                        } catch(Exception e) {}
                        // Black or white text is chosen from the tag colour's brightness so that
                        // the label stays readable.
                        int textColor = getTextColor(colore);
                        tag.setBackgroundColor(colore);
                        tag.setTextColor(textColor);
                        tagContainer.addView(tag);
                    }
                }
            }

            /*
             * ********PERSONE
             */
            SessioniPersoneBean sessionePersonaTest = new SessioniPersoneBean();
            sessionePersonaTest.set_ID_EVENTO(idEvento);
            sessionePersonaTest.set_ID_SESSIONE(idSessione);
            // Each row from this query starts one group of people, headed by its person-type
            // description.
            ArrayList<BeanInterface> listaPersone = helper.getDatasFromQuery(sessionePersonaTest, sessionePersonaTest.createSelectTipiPersona());
            SessioniPersoneBean sessionePersonaBean = null;

            float scale = context.getResources().getDisplayMetrics().density;
            for(BeanInterface temp : listaPersone) {
                sessionePersonaBean = (SessioniPersoneBean)temp;
                sessionePersonaBean.get_ID_TIPO_PERSONA();

                // Reads the description of the person type; if no row matches, the query bean is
                // used, so the heading may be empty.
                TipiPersoneBean tipoPersona = new TipiPersoneBean();
                tipoPersona.set_ID_EVENTO(sessionePersonaBean.get_ID_EVENTO());
                tipoPersona.set_ID_SESSIONE(sessionePersonaBean.get_ID_SESSIONE());
                tipoPersona.set_ID_TIPO_PERSONA(sessionePersonaBean.get_ID_TIPO_PERSONA());
                ArrayList<BeanInterface> listaTipoPersona = helper.getDatas(tipoPersona);
                if(listaTipoPersona != null && listaTipoPersona.size() > 0){
                    tipoPersona = (TipiPersoneBean)listaTipoPersona.get(0);
                }

                // Vertical block per person type: the type heading first, then one clickable line
                // per person.
                LinearLayout personeSessione = new LinearLayout(context);
                personeSessione.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                personeSessione.setOrientation(LinearLayout.VERTICAL);

                TextView tipoP = new TextView(context);
                tipoP.setText(ProgrammaNuovoSessioniAdapter.formatString(tipoPersona.get_DESCRIZIONE()));
                tipoP.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_grande));
                tipoP.setTextColor(context.getResources().getColor(R.color.neretto));
                tipoP.setBackgroundColor(context.getResources().getColor(R.color.grigino));
                tipoP.setPadding((int) (context.getResources().getDimension(R.dimen.double_item_padding) * scale), 0, 0, 0);
                tipoP.setTypeface(Typeface.DEFAULT_BOLD);
             
                personeSessione.addView(tipoP);

                // The group's own bean is reused as the next query: the person id is cleared and
                // the type id set, so the lookup is for the people of that type in this session.
                sessionePersonaBean.set_ID_EVENTO(idEvento);
                sessionePersonaBean.set_ID_SESSIONE(idSessione);
                sessionePersonaBean.set_ID_TIPO_PERSONA(tipoPersona.get_ID_TIPO_PERSONA());
                sessionePersonaBean.set_ID_PERSONA(null);
                // Returns the session-person links of this type; each link then needs its own
                // PersoneBean lookup for the display name.
                ArrayList<BeanInterface> tmpListaPersone  = helper.getDatas(sessionePersonaBean);
                for(BeanInterface bi : tmpListaPersone) {
                    SessioniPersoneBean spb = (SessioniPersoneBean) bi;
                    String id_persona = spb.get_ID_PERSONA();
                    PersoneBean relatore = new PersoneBean();
                    relatore.set_ID_EVENTO(idEvento);
                    relatore.set_ID_PERSONA(id_persona);
                    // Falls back to a bean holding only ids when the person row is missing;
                    // getDescrizioneEstesa is then called on it.
                    ArrayList<BeanInterface> listaPers = helper.getDatas(relatore);
                    if(listaPers != null && listaPers.size() > 0){
                        relatore = (PersoneBean)listaPers.get(0);
                    }

                    String row = relatore.getDescrizioneEstesa();
                    TextView personaF = new TextView(context);
                  
                    // Left padding matches the type heading, with 10 dp above and below each name.
                    personaF.setPadding((int) (context.getResources().getDimension(R.dimen.double_item_padding) * scale), (int) (10 * scale), 0, (int) (10 * scale));
                    personaF.setText(ProgrammaNuovoSessioniAdapter.formatString(row));
                    
                    personaF.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_medio));
                    personaF.setTextColor(context.getResources().getColor(R.color.neretto));

                    
                    // The person id rides on the view, so the click handler gets it from the
                    // clicked view alone.
                    personaF.setTag(id_persona);
                    
                    personeSessione.addView(personaF);
                    // The click goes to caller, which must be a SessioneDettaglioFragment or the
                    // cast fails on tap.
                    personaF.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((SessioneDettaglioFragment) caller).apriPersona(v);
                        }
                    });
                }

                // Every type block is appended to the layout's persone_sessione container, in the
                // order the query returned the types.
                LinearLayout contenitorePersone = (LinearLayout) v.findViewById(R.id.persone_sessione);
                contenitorePersone.addView(personeSessione);
            }
            // Adds a "Relazioni" heading after everything else in the header; this needs the root
            // of sessione_intestazione to be a LinearLayout.
            if(listaRel != null){
                TextView tipoP = new TextView(context);
                tipoP.setText(R.string.relazioni);
                tipoP.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_grande));
                tipoP.setTextColor(context.getResources().getColor(R.color.neretto));
                tipoP.setBackgroundColor(context.getResources().getColor(R.color.grigino));
                tipoP.setPadding((int) (context.getResources().getDimension(R.dimen.double_item_padding)*scale), 0, 0,0);
                tipoP.setTypeface(Typeface.DEFAULT_BOLD);
               
                LinearLayout contenitorePersone = (LinearLayout) v;
                contenitorePersone.addView(tipoP);
            }

            /*
             *****************DATA - ORA - SALA************
             */
            LinearLayout dataEOra = (LinearLayout) v.findViewById(R.id.relazione_data_e_ora);


            // The date/time bar and the bottom detail bar both take the main theme colour.
            int color = coloreTesti;
            dataEOra.setBackgroundColor(color);

            for(int i = 0; i < dataEOra.getChildCount(); i++) {
                View tempView = dataEOra.getChildAt(i);
                // Only views whose class is exactly TextView are recoloured; subclasses such as
                // buttons or checkboxes keep their own colours.
                if(tempView.getClass().equals(TextView.class)) {
                    int textColor = getTextColor(color);
                    ((TextView)tempView).setTextColor(textColor);
                }
            }
           
            LinearLayout barraInferiore = (LinearLayout) v.findViewById(R.id.relazione_details);
            barraInferiore.setBackgroundColor(color);
            // The room label sits on the same coloured bar, so it gets the same black or white
            // text.
            int textColor = getTextColor(color);
            sala.setTextColor(textColor);

            // Final copy for the anonymous listeners below, which cannot capture the reassigned
            // sessione.
            final SessioniBean finalSessione = sessione;

            /*
             * ****VALUTAZIONE
             */
            Button val = (Button) v.findViewById(R.id.btn_val);
            // An empty CriteriValutazione bean fetches the criteria; the button is shown only when
            // at least one exists.
            final ArrayList<BeanInterface> listaCriteri = helper.getDatas(new CriteriValutazione());
            if(listaCriteri != null && listaCriteri.size() > 0) {
                val.setVisibility(Button.VISIBLE);
                // The button background is tinted in place with SRC_ATOP using the main theme
                // colour.
                val.getBackground().setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);

            
                val.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ValutationActivity.class);
                        intent.putExtra("titolo", finalSessione.get_TITOLO());

                        // Criterion texts and ids go into two parallel lists in the same order, so
                        // index i of "criteri" belongs to index i of "idCriteri".
                        ArrayList<String> stringaCriteriList = new ArrayList<String>();
                        ArrayList<String> idCriteriList = new ArrayList<String>();
                        for(BeanInterface temp : listaCriteri){
                            CriteriValutazione criterio = (CriteriValutazione)temp;
                            stringaCriteriList.add(criterio.get_TESTO());
                            idCriteriList.add(criterio.get_ID_CRITERIO());
                        }
                        intent.putExtra("criteri", stringaCriteriList);
                        intent.putExtra("idCriteri", idCriteriList);
                        intent.putExtra("idSessione", finalSessione.get_ID_SESSIONE());
                        context.startActivity(intent);
                    }
                });
            } else {
                val.setVisibility(Button.GONE);
            }

            /*
             * *****PREFERISCI
             */
           
            CheckBox pref = (CheckBox) v.findViewById(R.id.btn_pref);

            // Session mode of the favourite toggle: marking the session as favourite also offers
            // to add it to the device calendar.
            gestisciStellina(idSessione, pref, "SESSIONE",finalSessione);



            /*
             *********NOTE
             */

            TCDBHelper helper = TCDBHelper.getInstance(context);
          
            CheckBox note = (CheckBox) v.findViewById(R.id.btn_note);
            final TextView tvNote = (TextView) v.findViewById(R.id.note_tv);

            // The note icon is drawn in the grey used by the session favourite icon.
            int pref_color = context.getResources().getColor(R.color.grayStar);

            // Copied through its constant state and mutated, so the grey filter changes only this
            // copy and not other users of the same drawable.
            Drawable grayNote = context.getResources().getDrawable(R.drawable.document).getConstantState().newDrawable().mutate();

            grayNote.setColorFilter(pref_color, PorterDuff.Mode.SRC_ATOP);
            scale = context.getResources().getDisplayMetrics().density;
            // 40 dp in pixels; setCompoundDrawables draws with the drawable's own bounds, so they
            // must be set first.
            int corr = (int)(40*scale);
            grayNote.setBounds(0,0,corr,corr);
            
            // The note line is shown only for a non-empty note; a null note shows as empty text.
            if(finalSessione.get_NOTE() != null && !finalSessione.get_NOTE().equals("")){
                tvNote.setVisibility(View.VISIBLE);
            } else {
                tvNote.setVisibility(View.GONE);
            }
            tvNote.setText(finalSessione.get_NOTE() == null ? "" : finalSessione.get_NOTE());

            // Tapping the note expands it when it shows one line, otherwise folds it back to one
            // line.
            tvNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(tvNote.getMaxLines() == 1){
                        tvNote.setMaxLines(Integer.MAX_VALUE);
                    } else {
                        tvNote.setMaxLines(1);
                    }
                }
            });

            note.setCompoundDrawables(null, grayNote, null, null);
            note.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent, as the dialog supplies the container when setView
                    // is applied.
                    final View dialogContent = inflater.inflate(R.layout.note_dialog_layout, null);
                  
                    Button saveButton = (Button) dialogContent.findViewById(R.id.salva_nota_btn);
                    // The save button uses the darker of the two theme colours on white.
                    saveButton.setTextColor(ColorButton.getDarker(coloreSfondo, coloreTesti));
                    saveButton.setBackgroundColor(context.getResources().getColor(R.color.bianco));
                    EditText nota = (EditText) dialogContent.findViewById(R.id.nota_et);
                    // The edit field starts from the note as currently displayed, including edits
                    // saved earlier in this view.
                    nota.setText(tvNote.getText());
                    nota.setBackgroundColor(context.getResources().getColor(R.color.bianco));
                    nota.setTextColor(context.getResources().getColor(R.color.neretto));
                    nota.setHintTextColor(context.getResources().getColor(R.color.grigione));
                    final ColorStateList colorStateList = ColorStateList.valueOf(coloreTesti);
                   
                  
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AlertDialogCustom);

                    builder.setView(dialogContent);
                    
                    final AlertDialog dialog = builder.create();
                    
                    // Final alias so that the save listener can read the field, whose variable is
                    // neither final nor free of the String nota declared inside.
                    final EditText et = nota;
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Closes the dialog and hides the soft keyboard before the note is
                            // saved.
                            dialog.cancel();
                            InputMethodManager imm =(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(tvNote.getWindowToken(),0);
                            String nota = et.getText().toString();

                            // The header is updated at once, without waiting for the database
                            // write.
                            tvNote.setText(nota);

                            if(nota != null && !nota.equals("")){
                                tvNote.setVisibility(View.VISIBLE);
                            } else {
                                tvNote.setVisibility(View.GONE);
                            }

                            // An empty note is stored as the "_#NULL#_" marker, the same marker
                            // riempiElemento treats as no value for URLs.
                            if(nota == null || nota.equals("")){
                                nota = "_#NULL#_";
                            }
                        
                            // The update bean holds only event id, session id and note, so the
                            // call writes the note alone.
                            SessioniBean sessioni = new SessioniBean();
                            sessioni.set_ID_EVENTO(idEvento);
                            sessioni.set_ID_SESSIONE(idSessione);
                            sessioni.set_NOTE(nota);
                            // The returned row count is only logged; a count of 0 gets no other
                            // reaction.
                            long aggiornato = helper.updateBeanInDB(sessioni, false);
                            Log.d("AGGIORNATO NOTE","aggiorante "+aggiornato+" righe");
                        }
                    });
                    dialog.show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorButton.getDarker(coloreSfondo, coloreTesti));
                }
            });
        }else{
            ((Activity)context).getFragmentManager().popBackStack();
        }
    }

    /**
     * Aggiunge la sessione al calendario del device con ora di inizio, fine e titolo.
     */
    public void addSessionToCalendar(SessioniBean sessione){
        // Builds start and end instants from three stored strings: the day comes from D_SESSIONE
        // and only hour and minute from D_ORA_INIZIO and D_ORA_FINE. Then it opens the calendar
        // app's insert screen; a ParseException is printed and no intent is sent.
        try {
            long inizio, fine;

            // Offset of the event's time zone; when none is stored, begin and end use the device's
            // zone.
            String gmt_offset = prefs.getString("_N_GMT_OFFSET", null);

            int year, month, day, beginHour, beginMin, endHour, endMin;


            // Helper calendar in the device zone, used only to pull fields out of each parsed
            // Date.
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(parseFormat.parse(sessione.get_D_SESSIONE()));
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);

            calendar.setTime(parseFormat.parse(sessione.get_D_ORA_INIZIO()));
            beginHour = calendar.get(Calendar.HOUR_OF_DAY);
            beginMin = calendar.get(Calendar.MINUTE);

            Calendar beginTime = Calendar.getInstance();
            if (gmt_offset != null) {
                // A stored offset such as +2 gives the zone id "GMT+2"; the date and clock fields
                // set next are then read in that zone.
                beginTime.setTimeZone(TimeZone.getTimeZone("GMT" + gmt_offset));
            }
            beginTime.set(year, month, day, beginHour, beginMin);

            calendar.setTime(parseFormat.parse(sessione.get_D_ORA_FINE()));
            endHour = calendar.get(Calendar.HOUR_OF_DAY);
            endMin = calendar.get(Calendar.MINUTE);

            Calendar endTime = Calendar.getInstance();
            if (gmt_offset != null) {
                endTime.setTimeZone(TimeZone.getTimeZone("GMT" + gmt_offset));
            }
            // The end time reuses the session's day, so start and end always fall on the same
            // date.
            endTime.set(year, month, day, endHour, endMin);

            String titolo = ProgrammaNuovoSessioniAdapter.formatString(sessione.get_TITOLO());


            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                    .putExtra(CalendarContract.Events.TITLE, titolo);
            // Marks the event as timed, so that the begin and end times apply.
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
            context.startActivity(intent);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Perceived brightness: sqrt(0.299·R² + 0.587·G² + 0.114·B²), truncated to int and compared
     * with 151. White gives 255 and is bright; pure red gives 139 and is not; pure green gives 195
     * and is bright.
     */
    public static Boolean isBright(int color)

    {

        int red = Color.red(color);

        int green = Color.green(color);

        int blue = Color.blue(color);

        int brightness = (int) Math.sqrt(red * red * .299 + green * green *

                .587 + blue * blue * .114);

        return brightness >= 151;

    }
    /**
     * Bright colours get black text and dark ones white, as in the tags and coloured bars above.
     */
    public static int getTextColor(int colore) {
        return isBright(colore) ? Color.BLACK : Color.WHITE;
    }

    /**
     * 
     * Gestisce il click sulla stellina di preferito, con conseguente aggiunta/rimozione del preferito.
     * @param id ID relazione o id sessione a cui bisogna aggiungere il preferito
     */
    private void gestisciStellina(final String id, View v, final String tipo, final SessioniBean sessione) {
        // "RELAZIONE" selects the talk favourites; any other value, including null, selects the
        // session favourites.
        final IGestorePreferiti gestore = tipo !=  null && tipo.equals("RELAZIONE")? gestoreRelazioniPreferite : gestoreSessioniPreferite;

        final CheckBox cbStar = (CheckBox) v;

        // The "on" colour is the darker of the two theme colours, as returned by
        // ColorButton.getDarker.
        int color = ColorButton.getDarker(coloreTesti, coloreSfondo);
        // For talks the "off" colour equals the "on" colour, and only the icon changes; sessions
        // use the grayStar colour when off.
        int grigio = tipo !=  null && tipo.equals("RELAZIONE") ? color : context.getResources().getColor(R.color.grayStar);

        // Talks switch between two icons (bookmark_rel_add and bookmark_rel_ok); sessions use the
        // same bookmark icon in both states, told apart only by tint.
        Drawable grayStar = (tipo.equals("RELAZIONE") ? context.getResources().getDrawable(R.drawable.bookmark_rel_add) : context.getResources().getDrawable(R.drawable.bookmark)).getConstantState().newDrawable().mutate();
        // Each drawable is a mutated copy, so the SRC_IN tint stays off the shared resource.
        grayStar.setColorFilter(grigio, PorterDuff.Mode.SRC_IN);
        final Drawable colorStar = (tipo.equals("RELAZIONE") ? context.getResources().getDrawable(R.drawable.bookmark_rel_ok) : context.getResources().getDrawable(R.drawable.bookmark)).getConstantState().newDrawable().mutate();
        colorStar.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        float scale = context.getResources().getDisplayMetrics().density;
        // 40 dp bounds for both icons, needed because setCompoundDrawables uses the drawable's own
        // bounds.
        int corr = (int)(40*scale);
        colorStar.setBounds(0,0,corr,corr);
        grayStar.setBounds(0,0,corr,corr);

        if(cbStar != null){

            // The starting state comes from the favourites store, not from the checkbox, so a new
            // row shows the saved state.
            if(gestore.isRelazionePreferita(id)) {
                cbStar.setChecked(true);
                cbStar.setCompoundDrawables(null, colorStar, null, null);
                // Removes the standard check mark, so the top drawable alone shows the state.
                cbStar.setButtonDrawable(null);
                cbStar.setTextColor(color);
            } else {
                cbStar.setChecked(false);
                cbStar.setCompoundDrawables(null, grayStar, null, null);
                cbStar.setButtonDrawable(null);
                cbStar.setTextColor(grigio);
            }
            // Non-focusable so that, in a list row, the checkbox does not take focus from the row.
            cbStar.setFocusable(false);

            cbStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {;

                    // Each click reads the store again and flips the state there, then updates the
                    // checkbox, icon and text colour to match.
                    if(gestore.isRelazionePreferita(id)) {
                        gestore.impostaComeNonPreferita(id);
                        cbStar.setChecked(false);
                        cbStar.setCompoundDrawables(null, grayStar, null, null);
                        cbStar.setTextColor(grigio);
                    } else {
                        gestore.impostaComePreferita(id);
                        cbStar.setChecked(true);               
                        cbStar.setCompoundDrawables(null, colorStar, null, null);
                        cbStar.setTextColor(color);

                        // Only sessions that are newly marked as favourite trigger the calendar
                        // dialog; removing a favourite, or any talk, shows nothing.
                        if(tipo != null && tipo.equals("SESSIONE")) {
                            LinearLayout ll = new LinearLayout(context);
                            ll.setBackgroundColor(context.getResources().getColor(R.color.bianco));
                            ll.setOrientation(LinearLayout.VERTICAL);
                            ll.setGravity(Gravity.CENTER);
                            final TextView addedMessage = new TextView(context);
                             
                            addedMessage.setTextColor(context.getResources().getColor(R.color.neretto));
                            addedMessage.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                            addedMessage.setGravity(Gravity.CENTER);
                            addedMessage.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                            int padding = context.getResources().getDimensionPixelSize(R.dimen.normal_item_padding);
                            addedMessage.setPadding(padding,padding*2,padding,padding*2);
                            addedMessage.setText(R.string.pref_aggiunta);
                            addedMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_grande));
                         
                            ll.addView(addedMessage);

                            final TextView neretto = new TextView(context);
                            neretto.setBackgroundColor(context.getResources().getColor(R.color.neretto));
                            // Thin dark divider, one third of the normal item padding high,
                            // between the dialog's title and its text.
                            neretto.setHeight(padding/3);
                            ll.addView(neretto);

                            final TextView desc = new TextView(context);
                            desc.setTextColor(context.getResources().getColor(R.color.neretto));
                            desc.setText(R.string.aggiungere_cal);
                           
                            desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_medio));
                            desc.setPadding(padding, padding, padding, padding*2);
                            ll.addView(desc);

                            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
                            builder.setView(ll);
                            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Uses the session bean given to gestisciStellina; talks pass
                                    // null here but never reach this branch.
                                    addSessionToCalendar(sessione);
                                }
                            }).setNegativeButton(R.string.annulla, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            // The dialog buttons are coloured after show(), since getButton gives
                            // the buttons only once the dialog is shown.
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorButton.getDarker(coloreSfondo, coloreTesti));
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorButton.getDarker(coloreSfondo, coloreTesti));


                        }
                    }
                }
            });
        }
    }

    /**
     * Fills the speaker line and photo of one talk row from its main speaker. The name gets "..."
     * when more people are linked, and the photo loads through FileFinder with the local path and
     * the URL.
     */
    private void gestisciRelatore(RelazioniBean relazione, View v,  final ListView lv ){
        
        String idRelatore = relazione.get_V_MAIN_SPEAKER();


        // A talk without a main speaker hides the photo; its speaker text is left as the layout
        // sets it.
        if(idRelatore != null){
            PersoneBean relatore = new PersoneBean();
            relatore.set_ID_PERSONA(idRelatore);
            relatore.set_ID_EVENTO(idEvento);
            ArrayList<BeanInterface> listaPers = helper.getDatas(relatore);
            // Takes the first matching person; with no match, the bean holding only the ids is
            // used.
            if(listaPers != null && listaPers.size() > 0){
                relatore = (PersoneBean)listaPers.get(0);
            }
            if(relatore != null ){
                RelazioniPersone relazioniPersone = new RelazioniPersone();
                relazioniPersone.set_ID_RELAZIONE(relazione.get_ID_RELAZIONE());

                relazioniPersone.set_ID_EVENTO(idEvento);
                // Counts every person linked to the talk; with 3 linked people, "..." is appended
                // after the main speaker's name.
                ArrayList<BeanInterface> listaRelPers = helper.getDatas(relazioniPersone);

                String nomeRelatore = relatore.getDescrizioneEstesa();
                if(listaRelPers.size() > 1){
                    nomeRelatore += "...";
                }
                ((TextView)v.findViewById(R.id.relatore)).setText(ProgrammaNuovoSessioniAdapter.formatString(nomeRelatore));


                String url = relatore.get_URL_FOTO();
                final String nomeFile = "img_" + relatore.get_ID_PERSONA();
                // Local photo path: the app's files dir, then the event id, then PROGRAMMA, then
                // img_ plus the person id.
                final String percorsoLocale = context.getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + "PROGRAMMA" + File.separator + nomeFile;
             
                final ImageView img = (ImageView) v.findViewById(R.id.img_relatore);
                // Tags the image with currentPosition, which getView set for this row, so the
                // callback can test it against the list's visible range.
                img.setTag(currentPosition);
                new FileFinder(context){
                    @Override
                    protected void onPostExecute(File file) {
                        super.onPostExecute(file);
                        // The photo is applied only if a file came back and the row's position is
                        // still between the first and last visible positions; otherwise the result
                        // is dropped.
                        if(file != null && lv.getFirstVisiblePosition() <= (int)img.getTag() && lv.getLastVisiblePosition() >= (int)img.getTag()){
                            Bitmap bmImg = BitmapFactory.decodeFile(file.getAbsolutePath());

                            img.setVisibility(View.VISIBLE);
                            img.setImageBitmap(bmImg);
                        }
                    }
                }.execute(percorsoLocale,url);
            }


        } else {
            ((ImageView) v.findViewById(R.id.img_relatore)).setVisibility(View.GONE);
        }
    }


    /**
     * Fills one talk row; position is the index in listaRel, already shifted past the header in
     * session mode.
     */
    private void riempiElemento(View v, int position, ListView lv) {
        if(listaRel != null){
            RelazioniBean relazione = (RelazioniBean)listaRel.get(position);


            if(relazione != null) {
                v.setTag(relazione.get_ID_RELAZIONE());
                //TITOLO
                String titolo = relazione.get_TITOLO();
                TextView vTitolo = ((TextView)v.findViewById(R.id.titolo_relazione));
                vTitolo.setText(ProgrammaNuovoSessioniAdapter.formatString(titolo));
             
                // The icon is fully opaque when the URL holds a real value and dimmed to 0.1 when
                // it is null, empty or the "_#NULL#_" marker; the abstract icon below uses the
                // same rule.
                if(relazione.get_URL_ATTIONLINE() != null && !"".equals(relazione.get_URL_ATTIONLINE()) && !"_#NULL#_".equals(relazione.get_URL_ATTIONLINE())){
                    v.findViewById(R.id.icona_attionline).setAlpha(1f);
                } else {
                    v.findViewById(R.id.icona_attionline).setAlpha(0.1f);
                }

                if(relazione.get_URL_ABSTRACT() != null && !"".equals(relazione.get_URL_ABSTRACT()) && !"_#NULL#_".equals(relazione.get_URL_ABSTRACT())){
                    v.findViewById(R.id.icona_abstract).setAlpha(1f);
                } else {
                    v.findViewById(R.id.icona_abstract).setAlpha(0.1f);
                }

                // Talk mode of the favourite toggle: no session is passed, as talks never open the
                // calendar dialog.
                gestisciStellina(relazione.get_ID_RELAZIONE(), v.findViewById(R.id.cb_star), "RELAZIONE", null);


                gestisciRelatore(relazione, v, lv);




                /**
                 * TAGS
                 */
                RelazioniTag relazioniTag = new RelazioniTag();
                relazioniTag.set_ID_EVENTO(idEvento);
                relazioniTag.set_ID_RELAZIONE(relazione.get_ID_RELAZIONE());
                // Looks up the talk's tag links, then each tag's own row for its colour.
                ArrayList<BeanInterface> listaTag = helper.getDatas(relazioniTag);
                if(listaTag != null && listaTag.size() > 0) {
                    LinearLayout dottini = (LinearLayout) v.findViewById( R.id.tags );
                    // Clears the container before adding one strip per tag, so the strips are the
                    // only children.
                    dottini.removeAllViews();
                    dottini.setVisibility( View.VISIBLE);
                    for(BeanInterface tempRel : listaTag){
                        RelazioniTag tag = (RelazioniTag) tempRel;
                        TagBean tempTag = new TagBean();
                        tempTag.set_ID_EVENTO(idEvento);
                        tempTag.set_ID_TAG(tag.get_ID_TAG());
                        ArrayList<BeanInterface> listaTemp =  helper.getDatas(tempTag);
                        if(listaTemp != null && listaTemp.size() > 0){
                            tempTag = (TagBean)listaTemp.get(0);
                        }
                        TextView dottino = new TextView(context);
                        // A missing or unparsable colour leaves the tag transparent.
                        int coloreTag = Color.TRANSPARENT;
                        try {
                            if (tempTag.get_COLORE() != null)
                                coloreTag = Color.parseColor(tempTag.get_COLORE());
                        } catch(IllegalArgumentException e) {}
                        dottino.setBackgroundColor(coloreTag);
                        dottino.setPadding( 15, 0, 0, 0 );
                        // Weight 1 on each strip makes the tags share the container's space
                        // equally.
                        dottino.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1 ) );

                        dottini.addView(dottino);
                    }

                } else {
                    // Talks without tags hide the strip container entirely.
                    v.findViewById( R.id.tags ).setVisibility( View.GONE);
                }

                TextView clock = (TextView)v.findViewById(R.id.ora_clock);
                clock.setVisibility(View.VISIBLE);
                // Sets a bundled icon font on the clock label, as FontManager returns it for that
                // asset path.
                clock.setTypeface(FontManager.getTypeface(context, "fonts/fa-regular-400.ttf"));
                View orario = v.findViewById(R.id.ora_relazione);
                
                // After the first row, the time label shows only when this talk's time differs
                // from the previous one. With rows at 09:00, 09:00 and 09:30, the label appears on
                // the first and third rows.
                if(position != 0) {
                    RelazioniBean temp = (RelazioniBean)listaRel.get(position - 1);
                    if (!relazione.get_D_ORA_RELAZIONE().equals( temp.get_D_ORA_RELAZIONE() )) {
                        if (orario != null) {
                            orario.setVisibility(View.VISIBLE);
                            try {
                                String oraTempS = relazione.get_D_ORA_RELAZIONE();

                                oraTempS = timeFormat.format( parseFormat.parse( oraTempS ) );
                                ((TextView)orario).setText( oraTempS);

                                // In agenda mode, a day change from the previous row puts the date
                                // on a line above the time.
                                if(inAgenda){
                                    String dataOra = dateFormat.format(parseFormat.parseObject( relazione.get_D_ORA_RELAZIONE() ));
                                    String dataOraTmp = dateFormat.format(parseFormat.parseObject( temp.get_D_ORA_RELAZIONE() ));
                                    if(!dataOra.equals(dataOraTmp)) {
                                        ((TextView) orario).setText( dataOra + " \n " + oraTempS);
                                    }
                                }

                            } catch ( ParseException e ) {
                                ContainerActivity.handleException( e );
                            }
                        }
                    } else {
                        if(orario != null) {
                            orario.setVisibility(View.GONE);
                        }
                    }
                }else{
                    // The first row always shows its time, and in agenda mode also its date.
                    if(orario != null) {

                        try {
                            String oraTempS = relazione.get_D_ORA_RELAZIONE();

                            oraTempS = timeFormat.format( parseFormat.parse( oraTempS ) );
                            ((TextView)orario).setText( oraTempS);


                            if(inAgenda){
                                String dataOra = dateFormat.format(parseFormat.parseObject( relazione.get_D_ORA_RELAZIONE() ));
                                ((TextView) orario).setText( dataOra + " \n " + oraTempS);
                            }
                            // Made visible only after both formats succeed; a ParseException
                            // leaves the label as the layout set it.
                            orario.setVisibility(View.VISIBLE);

                        } catch ( ParseException e ) {
                            ContainerActivity.handleException( e );
                        }
                    }
                }
            }
        }

    }
}
