/*
 * Runs a multiple-choice survey one question at a time and keeps the answers in a JSON file that
 * survives pauses. onResume reads the stored state for idSurvey and calls riempiCampi, which draws
 * one question from domParser; each button press stores that question's joined answers in
 * domandeJson and calls riempiCampi for the next question. The last press marks the survey with
 * STATO, builds one joined answer string, queues it in a SendQueue and saves the file. The queue's
 * seRiesce callback later rewrites the stored STATO to "I". The options menu shows a hashtag link
 * and a help dialog, both driven by SharedPreferences.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.utils.SendQueue;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SurveyDomandeContainerFragment extends BasicFragment {

    private String idEvento;
    private String mail;
    private String statoFilePath;
    /**
     * Accent colour read in onCreate; used to fill the enabled button and to tint the ticked
     * answer icon.
     */
    private int verdone;
    private String idSurvey;
    /**
     * Whole state file in memory, one entry per survey id; saveJson writes all of it back, so
     * other surveys' entries are kept.
     */
    private JSONObject statoJSon = new JSONObject();
    /**
     * Answers for this survey, keyed by question id, with each value a comma-joined string; a
     * "STATO" key means the survey is finished.
     */
    private JSONObject domandeJson = new JSONObject();
    private boolean giaFatto = false;
    /**
     * Number of keys loaded from the file for an unfinished survey, used as the count of questions
     * already answered.
     */
    private int domandeRisposte = 0;
    /**
     * Row tags ticked for the question on screen; riempiCampi replaces it with an empty list for
     * each new question.
     */
    ArrayList<String> risposteSelezionate = new ArrayList<>();
    private SharedPreferences prefs;
    /**
     * Created on the first final save and reused afterwards, so seRiesce is defined only once.
     */
    private SendQueue invioCoda;
    /**
     * Only read in onCreateOptionsMenu, so a change takes effect the next time the menu is built.
     */
    private Boolean mostraHelp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later preference key adds idEvento as a suffix, so the event id must be set before
        // the colour and email are read.
        prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento =  prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // The "appMULTI" id becomes "0", which changes both the preference keys and the folder
        // used for the state file.
        if ("appMULTI".equals(idEvento)) {
            idEvento = "0";
        }
        // Looks up the per-event colour first, then the "appMULTI" colour, then the system light
        // background.
        verdone =       prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI" , getResources().getColor(android.R.color.background_light)));
        mail =          prefs.getString("com.pellaTia.apptc20.EMAIL"+idEvento, "NO_LOGIN");
        // The state file lives in a folder named after the event, for example
        // files/0/statoSurvey.json when idEvento is "0".
        statoFilePath = (getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + "statoSurvey.json");
        // Needs an "idSurvey" argument; it is the key of this survey's entry in statoJSon.
        idSurvey = getArguments().getString("idSurvey");
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps answers to earlier questions, which exist only in memory
        // until then.
        saveJson();
    }

    /**
     * Overwrites the whole file with statoJSon. If the event folder does not exist, the open fails
     * and the exception is only printed.
     */
    private void saveJson() {
        File txtFile = new File(statoFilePath);
        String statoDaSalvare = statoJSon.toString();


        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(txtFile));
            outputStreamWriter.write(statoDaSalvare);
            outputStreamWriter.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the saved state and then draws either the completion message or the first unanswered
     * question.
     */
    @Override
    public void onResume() {
        super.onResume();
        File txtFile = new File(statoFilePath);

        // With no file, the counters keep their defaults and the survey starts at question 1.
        if (txtFile.exists()){

            try {
                FileInputStream inputStream = new FileInputStream(txtFile);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder strBuilder = new StringBuilder();
                String line;
                // Lines are joined with no separator; JSON does not need the line breaks.
                while ((line = bufferedReader.readLine()) != null) {
                    strBuilder.append(line);
                }

                bufferedReader.close();

                String jsonStr = strBuilder.toString();
                statoJSon = new JSONObject(jsonStr);

                try {
                    // If this survey has no entry yet, the catch leaves domandeJson empty and
                    // domandeRisposte unchanged.
                    domandeJson = statoJSon.getJSONObject(idSurvey);
                    try {
                        // la presenza di STATO indica una survey gia' completata
                        domandeJson.getString("STATO");
                        giaFatto=true;
                    } catch (JSONException e2) {
                        // Each stored key is one answered question. For example, two stored
                        // answers give 2, so riempiCampi shows question 3.
                        domandeRisposte=domandeJson.length();
                    }
                } catch (JSONException e1) {
                    //nessun json object relativo
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // getView is ready here because onResume comes after onCreateView. numeroViste is 1-based,
        // hence the +1.
        riempiCampi(getView(),domandeRisposte+1);
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates with no parent; the fragment system attaches the returned view.
        return inflater.inflate(R.layout.survey_domande_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Draws question number numeroViste, counting from 1, which is item numeroViste-1 in
     * domParser. Each press of the button calls this method again with the next number. After the
     * survey is completed, it shows only the completion message.
     */
    private void riempiCampi(final View view, final int numeroViste){

        // The completed branch touches only the text and the button; the final save clears the
        // other views before it calls this.
        if ( giaFatto) {
            TextView domanda = (TextView) view.findViewById(R.id.domande_testo);
            domanda.setText(getActivity().getResources().getString(R.string.surveycompleta));
            Button button = (Button) view.findViewById(R.id.domande_button);
            button.setVisibility(View.INVISIBLE);
        } else {
            risposteSelezionate = new ArrayList<>();

            //disabilito il bottone
            final Button button = (Button) view.findViewById(R.id.domande_button);
            // The button starts disabled and greyed out, and the row listeners enable it once the
            // selection count fits the limits.
            button.setEnabled(false);
            button.setTextColor(getActivity().getResources().getColor(R.color.grigione));
            button.setBackgroundResource(R.drawable.rounded_corners);
            GradientDrawable drawable = (GradientDrawable) button.getBackground();
            drawable.setStroke(1, getResources().getColor(R.color.grigione));
            drawable.setColor(getActivity().getResources().getColor(android.R.color.transparent));



            Node idDomandaNodo = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(numeroViste - 1)), "_ID_DOMANDA");

            final String idDomanda;
            // With no _ID_DOMANDA node the button is hidden and no click handler is set, but the
            // text and answers below are still filled in.
            if (idDomandaNodo != null) {
                idDomanda = idDomandaNodo.getTextContent();

            } else {
                idDomanda = "";
                TextView contatore = (TextView) view.findViewById(R.id.domande_contatore);
                contatore.setText(getActivity().getResources().getString(R.string.noDomanda));
                button.setVisibility(View.GONE);
            }

            if (!"".equals(idDomanda)) {

                int numeroDomande = domParser.getItemsLength();
                TextView contatore = (TextView) view.findViewById(R.id.domande_contatore);
                // Builds the counter from string resources and numbers, for example the "domanda"
                // text, then "3", the "di" text, then "5".
                contatore.setText(getActivity().getResources().getString(R.string.domanda) + " " + Integer.toString(numeroViste) + " " + getActivity().getResources().getString(R.string.di) + " " + Integer.toString(numeroDomande));
                // Every question but the last gets a "next" button; the last one gets the save
                // button, which ends the survey.
                if (numeroViste < numeroDomande) {
                    button.setText(R.string.prossima);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Joins the selected tags with ", ", so ["a","b"] becomes "a, b"; with
                            // nothing selected the stored value is "".
                            String testo = "";
                            for (String risposta : risposteSelezionate) {
                                if (!"".equals(testo)) {

                                    risposta =", " + risposta;
                                }
                                testo += risposta;
                            }
                            try {
                                domandeJson.put(idDomanda, testo);
                                // Removing and re-adding the entry keeps statoJSon pointing at the
                                // current domandeJson. The file is written only later, by
                                // saveJson.
                                statoJSon.remove(idSurvey);
                                statoJSon.put(idSurvey, domandeJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The same view is reused for the next question, so this call resets
                            // the list, texts and button.
                            riempiCampi(view, numeroViste + 1);
                        }
                    });
                } else {
                    button.setText(R.string.save_button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                                String testo = "";
                                for (String risposta : risposteSelezionate) {
                                    if (!"".equals(testo)) {

                                        risposta =", " + risposta;
                                    }
                                    testo += risposta;
                                }

                                try {
                                    domandeJson.put(idDomanda, testo);
                                    // The "C" marker makes onResume treat the survey as finished;
                                    // seRiesce later replaces it with "I".
                                    domandeJson.put("STATO","C");
                                    statoJSon.remove(idSurvey);
                                    statoJSon.put(idSurvey, domandeJson);
                                    String risposteSend = "";
                                    // Joins the answers of every question except STATO in keys()
                                    // order. For example, values "a, b" and "c" give "a, b, c".
                                    Iterator<String> keys = domandeJson.keys();

                                    while( keys.hasNext() ) {
                                        String key = keys.next();
                                        if ( !"STATO".equals(key) ) {
                                            String risposte = (String) domandeJson.get(key);
                                            if (!"".equals(risposteSend)) {
                                                risposte =", " + risposte;
                                            }
                                            risposteSend+=risposte;
                                        }
                                    }

                                    // The joined answers, event id and email are turned into the
                                    // address that is queued for sending.
                                    String addressPiece=UtentiUrlGetter.getInvioSurvey(getActivity(),idEvento, mail, risposteSend);
                                    if (invioCoda == null){
                                        invioCoda = new SendQueue(getActivity(), idSurvey){

                                            // Rereads the file from disk instead of using
                                            // statoJSon, changes only the STATO of the entry named
                                            // by mittentekey, and keeps the result as statoJSon.
                                            @Override
                                            public void seRiesce(String mittentekey) {
                                                File txtFile = new File(statoFilePath);
                                                if (txtFile.exists()) {
                                                    try {
                                                        FileInputStream inputStream = new FileInputStream(txtFile);
                                                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                                                        StringBuilder strBuilder = new StringBuilder();
                                                        String line;
                                                        while ((line = bufferedReader.readLine()) != null) {
                                                            strBuilder.append(line);
                                                        }

                                                        bufferedReader.close();

                                                        String jsonStr = strBuilder.toString();

                                                        JSONObject stato = new JSONObject(jsonStr);

                                                        // segno la survey come inviata
                                                        JSONObject domandeRisposteTEMPMittente = stato.getJSONObject(mittentekey);
                                                        // Replaces the "C" set on completion with "I",
                                                        // marking the stored survey as sent.
                                                        domandeRisposteTEMPMittente.remove("STATO");
                                                        domandeRisposteTEMPMittente.put("STATO", "I");
                                                        stato.remove(mittentekey);
                                                        stato.put(mittentekey, domandeRisposteTEMPMittente);
                                                        statoJSon = stato;
                                                        String statoDaSalvare = stato.toString();


                                                        OutputStreamWriter outputStreamWriter = null;
                                                        try {
                                                            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(txtFile));
                                                            outputStreamWriter.write(statoDaSalvare);
                                                            outputStreamWriter.close();
                                                        } catch (FileNotFoundException e) {
                                                            e.printStackTrace();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }

                                                    } catch (FileNotFoundException e) {
                                                        e.printStackTrace();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        };
                                    }
                                    // The send is only queued here; nothing below waits for it to
                                    // succeed.
                                    invioCoda.addUrl(addressPiece);
                                    // Setting giaFatto before the riempiCampi call below sends it
                                    // into the completion branch.
                                    giaFatto = true;
                                    // These views are cleared here because the completion branch
                                    // of riempiCampi does not reset them.
                                    TextView contatore = (TextView) view.findViewById(R.id.domande_contatore);
                                    contatore.setText("");

                                    TextView num_risposte = (TextView) view.findViewById(R.id.domande_numero_risposte);
                                    num_risposte.setText("");

                                    ListView lv = (ListView) view.findViewById(R.id.domande_lista);
                                    lv.setAdapter(null);

                                    riempiCampi(view, numeroViste + 1);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Writes the completed state right away, so a finished survey does
                                // not depend on the next onPause to be saved.
                                saveJson();
                        }
                    });

                }
            }

            //taglio e cucio i numeri di risposta

            Node minRisposte = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(numeroViste - 1)), "_N_MIN_RISPOSTE");
            Node maxRisposte = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(numeroViste - 1)), "_N_MAX_RISPOSTE");
            // The limits hint is shown only when both bounds exist. The row listeners below read
            // both nodes for every tap; a missing one sets no limit.
            if(minRisposte != null && maxRisposte != null ) {

                TextView num_risposte = (TextView) view.findViewById(R.id.domande_numero_risposte);
                // Shows the limits as written in the XML, for example "Puoi dare da 1 a 3
                // risposte".
                num_risposte.setText("Puoi dare da " +  minRisposte.getTextContent() + " a " + maxRisposte.getTextContent() + " risposte");
            }

            //metto il testo della domanda

            Node domandaTestoNodo = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(numeroViste - 1)), "_TESTO");

            // A missing _TESTO node leaves the question text empty.
            String testo;
            if (domandaTestoNodo != null) {
                testo = domandaTestoNodo.getTextContent();

            } else {
                testo = "";
            }
            TextView domanda = (TextView) view.findViewById(R.id.domande_testo);
            domanda.setText(testo);

            //preparo la lista delle risposte

            ListView lv = (ListView) view.findViewById(R.id.domande_lista);


            // Getting node valori
            Node risposteTag = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(numeroViste - 1)), "Risposte");

            // Without a Risposte node the list keeps whatever adapter it had before.
            if (risposteTag != null) {

                // Getting child nodes valori
                NodeList valoriList = risposteTag.getChildNodes();
                if (valoriList != null) {

                    // _N_ORDINE is handed to a second parser built only over this question's
                    // answer nodes.
                    String[] listFieldsGA = {"_N_ORDINE"};


                    // Binds each answer's _TESTO to the check box in every row.
                    HashMap<Integer, String> campi = new HashMap<Integer, String>();
                    campi.put(R.id.risposta_radiobutton, "_TESTO");


                    WauXMLDomParser sideDomParser = new WauXMLDomParser(valoriList, listFieldsGA, null, null);

                    // Adapter per i checkbox
                    WauXMLAdapter arrayAdapter = new WauXMLAdapter(getActivity(),
                            R.layout.surevy_risposte_list_item, campi, sideDomParser) {

                        // Each row's check box gets its look from a custom drawable, while the
                        // click handling is on the whole row.
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View dettaglio = super.getView(position, convertView, parent);
                            CheckBox check = (CheckBox) dettaglio.findViewById(R.id.risposta_radiobutton);

                            // The check box itself ignores taps, so only the row listener changes
                            // the selection.
                            check.setClickable(false);

                            // The row tag is the id that domParser gives for this position, and it
                            // is what goes into risposteSelezionate.
                            dettaglio.setTag(domParser.getItemIdByIndex(position));

                            dettaglio.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    CheckBox cb = (CheckBox) v;
                                    // Unticks the row if its tag is already selected, otherwise
                                    // ticks it. The button is enabled only while min <= count <=
                                    // max. For example, with min 1 and max 2: the first tick gives
                                    // 1 and enables it, a third tick gives 3 and disables it, and
                                    // unticking one gives 2 and enables it again.
                                    if (risposteSelezionate.contains(v.getTag())) {
                                        cb.setButtonDrawable(getResources().getDrawable(R.drawable.box));
                                        risposteSelezionate.remove((String) v.getTag());

                                        // After removing a tag, a count within the maximum enables
                                        // the button. The minimum check below runs after it and
                                        // can disable the button again.
                                        if (maxRisposte == null || risposteSelezionate.size() <= Integer.parseInt(maxRisposte.getTextContent())) {
                                            //abilito il bottone
                                            button.setEnabled(true);
                                            button.setTextColor(getResources().getColor(R.color.grigino));
                                            button.setBackgroundResource(R.drawable.rounded_corners);
                                            GradientDrawable drawable = (GradientDrawable) button.getBackground();
                                            drawable.setColor(verdone);
                                        }
                                        if (minRisposte != null && risposteSelezionate.size() < Integer.parseInt(minRisposte.getTextContent())) {
                                            //disabilito il bottone
                                            button.setEnabled(false);
                                            button.setTextColor(getResources().getColor(R.color.grigione));
                                            button.setBackgroundResource(R.drawable.rounded_corners);
                                            GradientDrawable drawable = (GradientDrawable) button.getBackground();
                                            drawable.setStroke(1, getResources().getColor(R.color.grigione));
                                            drawable.setColor(getActivity().getResources().getColor(android.R.color.transparent));
                                        }
                                    } else {
                                        // Tints the tick icon with the accent colour; MULTIPLY
                                        // keeps the icon's own shading.
                                        Drawable icona = getResources().getDrawable(R.drawable.tick);
                                        icona.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
                                        cb.setButtonDrawable(icona);
                                        risposteSelezionate.add((String) v.getTag());

                                        // After adding a tag, the minimum check enables the button
                                        // first. The maximum check then disables it again if the
                                        // count is now over the limit.
                                        if (minRisposte == null || risposteSelezionate.size() >= Integer.parseInt(minRisposte.getTextContent())) {
                                            //abilito il bottone
                                            button.setEnabled(true);
                                            button.setTextColor(getResources().getColor(R.color.grigino));
                                            button.setBackgroundResource(R.drawable.rounded_corners);
                                            GradientDrawable drawable = (GradientDrawable) button.getBackground();
                                            drawable.setColor(verdone);
                                        }
                                        if (maxRisposte != null && risposteSelezionate.size() > Integer.parseInt(maxRisposte.getTextContent())) {
                                            //disabilito il bottone
                                            button.setEnabled(false);
                                            button.setTextColor(getResources().getColor(R.color.grigione));
                                            button.setBackgroundResource(R.drawable.rounded_corners);
                                            GradientDrawable drawable = (GradientDrawable) button.getBackground();
                                            drawable.setStroke(1, getResources().getColor(R.color.grigione));
                                            drawable.setColor(getActivity().getResources().getColor(android.R.color.transparent));
                                        }

                                    }
                                }
                            });

                            return dettaglio;
                        }
                    };
                    // Setting a new adapter replaces the previous question's rows and their
                    // selection marks.
                    lv.setAdapter(arrayAdapter);
                }
            }
        }
    }

    /**
     * Builds the action bar menu: the hashtag item is shown only if a hashtag is stored, and the
     * help item only if mostraHelp and the HAHELP preference are both true.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Permetto al frammento di inflare un proprio menu
        inflater.inflate(R.menu.actionbar_menu, menu);

        // Reads the same preference file as onCreate, with idEvento already changed from
        // "appMULTI" to "0".
        SharedPreferences pref = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        int sfondo =      pref.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, pref.getInt("com.pellaTia.apptc20.SFONDOappMULTI" , getResources().getColor(android.R.color.background_light)));
        int principale =  pref.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, pref.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI" , getResources().getColor(android.R.color.background_light)));



        // An empty default keeps the hashtag item hidden when no hashtag is stored for this event.
        final String hashtag = pref.getString("com.pellaTia.apptc20.HASHTAG"+idEvento, "");

        MenuItem selectTwitter = menu.findItem(R.id.btn_twitter);
        if (!"".equals(hashtag) && hashtag!=null){
            selectTwitter.setVisible(true);
            selectTwitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Opens the hashtag page in whatever app handles ACTION_VIEW for the web
                    // address.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/" + hashtag)));
                    return false;
                }
            });
        }else{
            selectTwitter.setVisible(false);
        }


        final MenuItem selectHelp = menu.findItem(R.id.btn_help);

        // mutate() gives this icon its own drawable state, so the SRC_IN tint does not change
        // other uses of the help drawable.
        final Drawable drawable = getResources().getDrawable(R.drawable.help).mutate();
        drawable.setColorFilter(principale, PorterDuff.Mode.SRC_IN);
        selectHelp.setIcon(drawable);

        if (mostraHelp&&pref.getBoolean("com.pellaTia.apptc20.HAHELP",false)){
            selectHelp.setVisible(true);
            selectHelp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Opens the help dialog for this event with the fixed arguments "LIVE" and
                    // "2".
                    GestoreHelp.creaDialogHelp(idEvento,getActivity(),"LIVE","2");
                    return false;
                }
            });
        }else{
            selectHelp.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    // Permette la lettura e la scrittura di mostraHelp da sistema esterno
    public Boolean getMostraHelp() { return mostraHelp; }

    /**
     * A new value takes effect only when the options menu is next created.
     */
    public void setMostraHelp(Boolean mostraHelp) { this.mostraHelp = mostraHelp; }

}
