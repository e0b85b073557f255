package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoParser;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.programmaNuovo.SessioneDettaglioAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Tools per la creazione di un array di bottoni in base a un MENU_DINAMICO.
 *
 */
public abstract class MenuBottoniViewCreator  {

    private final float mDensity; //fattore di zoom degli xxdp


    protected int coloreSecondario;
    protected int colorePrincipale;


    protected Context context;

    private final float conversioneH;
    private float conversioneL;
    private int coloreSfondo;

	private Boolean isProgrammaOrApp;
    String fMenuMetaTablet;

    /**
     * @param fMenuMetaTablet "I" a schermo intero, "S" a sinistra, "D" a destra; sui telefoni sempre "I"
     */
    public MenuBottoniViewCreator(Context context, NodeList itemsXml, int colorePrimario, int coloreSecondario, ScrollView scrollView, Boolean isProgrammaOrApp, String fMenuMetaTablet){
		this.isProgrammaOrApp = isProgrammaOrApp;
		this.context = context;
        this.mDensity = this.context.getResources().getDisplayMetrics().density;
        if(fMenuMetaTablet == null || "PHONE".equals(context.getResources().getString(R.string.deviceName))){
            this.fMenuMetaTablet = "I";
        }else{
            this.fMenuMetaTablet = fMenuMetaTablet;
        }

        this.conversioneH = ((FrameLayout)scrollView.getParent()).getHeight()/100f;
        this.conversioneL = ((FrameLayout)scrollView.getParent()).getWidth()/100f;

        if(!"I".equals(this.fMenuMetaTablet)){
            conversioneL = conversioneL/2;
        }

        this.colorePrincipale = colorePrimario;
        this.coloreSecondario = coloreSecondario;

        try {
            if(itemsXml != null) {
                WauXMLDomParser p = new WauXMLDomParser(itemsXml, null, null, null);
                String coloreSfondoStr = p.getDirectChild("_COLORE_SFONDO").getTextContent();
                if ("P".equals(coloreSfondoStr)) {
                    coloreSfondo = colorePrimario;
                } else if ("S".equals(coloreSfondoStr)) {
                    coloreSfondo = coloreSecondario;
                } else {
                    coloreSfondo = Color.parseColor(coloreSfondoStr);
                }
            }else{
                coloreSfondo = ((Activity)context).getResources().getColor(android.R.color.transparent);
            }
        } catch (Exception e) {
            ContainerActivity.handleException(e);
        }
    }


    //Un qualsiasi array di items con i colori giusti.
    @SuppressWarnings("deprecation")
    public LinearLayout creaLayout(NodeList itemsXml, View.OnClickListener clickListener) throws ParserConfigurationException, SAXException, IOException {

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(coloreSfondo);
        layout.setPadding(0, 0, 0, 10);

        float width_livello = 0;

        WauXMLDomParser wxmlp = new WauXMLDomParser(itemsXml, null, null, null);

        int padding = (int) (5 * mDensity);


        LinearLayout livello_orizontale = new LinearLayout(context);
        livello_orizontale.setOrientation(LinearLayout.HORIZONTAL);

        float maxHeightRow = 0;

        for(int i=0; i<wxmlp.items.getLength(); i++){
            Node node = wxmlp.items.item(i);
            if(node != null){

                //solo items di primo livello; gli items di programma non hanno _COD_SEZIONE, quindi li tengo anche senza
                if(node != null && (wxmlp.getChildWithName(node, "_ID_PADRE")==null || "-1".equals(wxmlp.getChildWithName(node, "_ID_PADRE").getTextContent()) )
                        && (isProgrammaOrApp || wxmlp.getChildWithName(node, "_COD_SEZIONE") != null) ) {

                    String name = getTitolo(wxmlp, node);
                    String tipo = null;

                    //Tipo della voce
                    Node codSez = wxmlp.getChildWithName(node, "_COD_SEZIONE");
                    if(codSez != null ){
                        tipo = codSez.getTextContent();
                    }else{
                        tipo = getTipo(wxmlp, node);
                    }

                    String tag = getTag(wxmlp, node);

                    int coloreSfondoPulsante = getColorePulsante(wxmlp, node);
                    int coloreBordo = getColoreBordi(wxmlp, node);

                    boolean isColoreTestoAuto = isColoreTestoAuto(wxmlp, node);
                    int coloreTesto = getColoreTesti(wxmlp, node, coloreSfondoPulsante, isColoreTestoAuto);

                    Node statoId = wxmlp.getChildWithName(node, "_ID_TAG");
                    String statoText = statoId != null ? statoId.getTextContent() : "";


                    //Altezza, larghezza
                    Float[] dimensioniPulsante = getDimensioniPulsante(wxmlp, node);
                    float widthPulsante = dimensioniPulsante[1];
                    float heightPulsante = dimensioniPulsante[0];
                    float radiusCorners = 0;
                    if(dimensioniPulsante[2]!=null){
                        radiusCorners =  dimensioniPulsante[2];
                    }

                    //Padding
                    Integer[] paddings = getPaddings(wxmlp, node);
                    int paddingTop = paddings[0] == null?-1:paddings[0];
                    int paddingLeft = paddings[1] == null?-1:paddings[1];
                    int paddingBottom = paddings[2] == null?-1:paddings[2];
                    int paddingRight = paddings[3] == null?-1:paddings[3];

                    String[] stringheImmagine = getStringheImmagine(wxmlp, node);

                    // Se va fuori spazio (più di 100 di larghezza deve andare a capo)
                    width_livello = width_livello + widthPulsante;
                    if (width_livello > 100) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (maxHeightRow * conversioneH));
                        if("S".equals(fMenuMetaTablet)) {
                            params.gravity = Gravity.LEFT;
                            livello_orizontale.setGravity(Gravity.LEFT);
                        }
                        if("D".equals(fMenuMetaTablet)) {
                            params.gravity = Gravity.RIGHT;
                            livello_orizontale.setGravity(Gravity.RIGHT);
                        }
                        livello_orizontale.setLayoutParams(params);
                        layout.addView(livello_orizontale);
                        livello_orizontale = new LinearLayout(context);
                        width_livello = widthPulsante; //il pulsante attuale è il primo del nuovo livello

                        maxHeightRow = heightPulsante;
                    }
                    //i pulsanti successivi prendono l'altezza della riga
                    if (livello_orizontale.getChildCount() != 0) {
                        heightPulsante = maxHeightRow;
                    }

                    //Contatore delle news non lette
                    String stringaCounter = null;
                    int countNotlette = 0;
                    if ("NEWS_EVENTO".equals(tipo) || "NEWS_APP".equals(tipo)) {
                        Node idEv =  wxmlp.getChildWithName(node, "_ID_EVENTO");
                        String idEvStr = idEv != null?idEv.getTextContent():null;
                        TCDBHelper helper = TCDBHelper.getInstance(context);
                        NewsBean newsBean = new NewsBean();
                        newsBean.set_F_LETTA("0");
                        if (idEvStr != null) {
                            newsBean.set_ID_EVENTO(idEvStr);
                        } else {
                            newsBean.set_ID_EVENTO("_#NULL#_");
                        }
                        countNotlette = helper.getDatas(newsBean).size();
                        if (countNotlette != 0) {
                            stringaCounter = Integer.toString(countNotlette);
                        }
                    }
                    ButtonWithDrawable addTo;
                    if(stringheImmagine != null && "I".equals(stringheImmagine[0])){
                        addTo = new ButtonWithDrawable(context, clickListener, true, stringaCounter);
                    }else{
                        addTo = new ButtonWithDrawable(context, clickListener, false, stringaCounter);
                    }

                    personalizzaBottone(padding, addTo, name, tag, statoText, widthPulsante, heightPulsante, radiusCorners, paddingTop, paddingLeft, paddingRight, paddingBottom, coloreSfondoPulsante, coloreTesto, coloreBordo, stringheImmagine);

                    //Sezione collegata al bottone
                    if (!isProgrammaOrApp && codSez != null){

                        Sezione.TipoSezione tipoSezione = getTipoSezione(codSez.getTextContent());

                        Node idSezioneEventoNode = wxmlp.getChildWithName(node, "_ID_SEZIONE_EVENTO");
                        if(idSezioneEventoNode != null && tipoSezione != null) {

                            String idSezioneEventoStr = idSezioneEventoNode.getTextContent();
                            Node fHelpNode = wxmlp.getChildWithName(node, "_F_HELP");
                            String fHelpStr = fHelpNode != null ? fHelpNode.getTextContent() : "0";
                            Node fColCategoNode = wxmlp.getChildWithName(node, "_F_CATEGORIE_COLLASSABILI");
                            String fColCategoStr = fColCategoNode != null ? fColCategoNode.getTextContent() : "0";
                            Sezione sezione = new Sezione(name,
                                    stringheImmagine != null && stringheImmagine.length > 1 ? getButtonIconWithColor(stringheImmagine[1], coloreTesto) : null,
                                    tipoSezione, idSezioneEventoStr, fHelpStr, fColCategoStr);
                            Node urlNode = wxmlp.getChildWithName(node, "_URL");
                            if (urlNode != null) {
                                sezione.setUrl(urlNode.getTextContent());
                            }

                            Node fLinkNode = wxmlp.getChildWithName(node, "_F_LINK_ESTERNI");
                            if (fLinkNode != null) {
                                sezione.setF_link_esterni(fLinkNode.getTextContent());
                            }

                            Node fUrlNode = wxmlp.getChildWithName(node, "_F_CHECK_URL");
                            if (fUrlNode != null) {
                                sezione.setF_check_url(fUrlNode.getTextContent());
                            }

                            Node errMesNode = wxmlp.getChildWithName(node, "_MESSAGGIO_ERRORE");
                            if (errMesNode != null) {
                                sezione.setError_message(errMesNode.getTextContent());
                            }

                            Node barCodeMesNode = wxmlp.getChildWithName(node, "_TESTO_SCANSIONE");
                            if (barCodeMesNode != null) {
                                sezione.setBarcode_message(barCodeMesNode.getTextContent());
                            }

                            Node barcodeCacheNode = wxmlp.getChildWithName(node, "_F_CACHE_BARCODE");
                            if (barcodeCacheNode != null) {
                                sezione.setF_remember_barcode(barcodeCacheNode.getTextContent());
                            }

                            Node idTipoNode = wxmlp.getChildWithName(node, "_ID_TIPO");
                            if (idTipoNode != null &&
                                    (Sezione.TipoSezione.INFORMAZIONI.equals(sezione.getTipoSezione()) || Sezione.TipoSezione.INFORMAZIONE.equals(sezione.getTipoSezione()))) {
                                sezione.setParam2(idTipoNode.getTextContent());
                            }

                            if (sezione.getTipoSezione().equals(Sezione.TipoSezione.DOCUMENTI)) {
                                Node vFAttionlineNode = wxmlp.getChildWithName(node, "_V_F_ATTIONLINE");
                                if (vFAttionlineNode != null) {
                                    String param2 = vFAttionlineNode == null ? "" : (vFAttionlineNode.getTextContent() + "#");
                                    Node vFEposterNode = wxmlp.getChildWithName(node, "_V_F_EPOSTER");
                                    param2 = param2 + (vFEposterNode == null ? "" : vFEposterNode.getTextContent());
                                    sezione.setParam2(param2);
                                }
                            }

                            if (sezione.getTipoSezione().equals(Sezione.TipoSezione.ESPOSITORI)) {
                                Node fEspositoriOrdNode = wxmlp.getChildWithName(node, "_F_ESPOSITORI_ORD");
                                if (fEspositoriOrdNode != null) {
                                    sezione.setParam2(fEspositoriOrdNode.getTextContent());
                                }
                            }

                            if (sezione.getTipoSezione().equals(Sezione.TipoSezione.PROGRAMMA_CARTACEO)) {
                                Node coloriNode = wxmlp.getChildWithName(node, "Colori");
                                NodeList coloriNodeList = null;
                                if (coloriNode != null) {
                                    coloriNodeList = coloriNode.getChildNodes();
                                }

                                Node pulsantiNode = wxmlp.getChildWithName(node, "PulsantiProgramma");
                                NodeList pulsantiProgNodeList = null;
                                if (pulsantiNode != null) {
                                    pulsantiProgNodeList = pulsantiNode.getChildNodes();
                                }

                                sezione.setColoriBottoni(coloriNodeList);
                                sezione.setPulsanti(pulsantiProgNodeList);
                            }

                            addTo.setTag(sezione);
                        }
                    }
                    livello_orizontale.addView(addTo.getLayout());
                    maxHeightRow = heightPulsante;
                }
            }
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (maxHeightRow * conversioneH));
        if("S".equals(fMenuMetaTablet)) {
            params.gravity = Gravity.LEFT;
            livello_orizontale.setGravity(Gravity.LEFT);
        }
        if("D".equals(fMenuMetaTablet)) {
            params.gravity = Gravity.RIGHT;
            livello_orizontale.setGravity(Gravity.RIGHT);
        }
        livello_orizontale.setLayoutParams(params);

        layout.addView(livello_orizontale);
        return layout;
    }





    private void personalizzaBottone(int padding, ButtonWithDrawable toAdd, String name, String tag, String statoText, float widthPulsante, float heightPulsante, float radiusCorners, int paddingTop, int paddingLeft, int paddingRight, int paddingBottom, int coloreSfondoPulsante, int coloreTesto, int coloreBordo, String[] stringheImmagine) {

        toAdd.setTag(getTagForView(tag, statoText));

        int widthOfButton = (int) (conversioneL * widthPulsante);
        int heightOfButton = (int) (conversioneH * heightPulsante);

        float radiusCornersDenso = conversioneL * radiusCorners;

        GradientDrawable gradientDrawableShape = new GradientDrawable();
        gradientDrawableShape.setShape(GradientDrawable.RECTANGLE);
        float[] radii = {radiusCornersDenso, radiusCornersDenso, radiusCornersDenso, radiusCornersDenso, radiusCornersDenso, radiusCornersDenso, radiusCornersDenso, radiusCornersDenso};
        gradientDrawableShape.setCornerRadii(radii);
        gradientDrawableShape.setStroke((int) (1 * mDensity), coloreBordo);
        gradientDrawableShape.setColor(coloreSfondoPulsante);
        toAdd.setBackgroundResource(gradientDrawableShape, coloreSfondoPulsante, coloreBordo);

        if(stringheImmagine != null){
            //stringheImmagine[0]: T = solo testo, I = solo icona, R/L/U/D = testo con icona
            if ("T".equals(stringheImmagine[0])) {
                toAdd.setText(Html.fromHtml(name).toString());
                toAdd.setTextColor(coloreTesto);
            } else if ("I".equals(stringheImmagine[0])) {
                new ButtonIconGetter(stringheImmagine[1], coloreTesto, heightOfButton) {
                    @Override
                    protected void onPostExecute(Drawable imageDrawable) {
                        toAdd.setImageDrawable(imageDrawable);
                    }
                }.execute();
            } else if ("R".equals(stringheImmagine[0])) {
                new ButtonIconGetter(stringheImmagine[1], coloreTesto, heightOfButton) {
                    @Override
                    protected void onPostExecute(Drawable imageDrawable) {
                        toAdd.setCompoundDrawable(imageDrawable, null, null, null);
                    }
                }.execute();
                toAdd.setText(Html.fromHtml(name).toString());
                toAdd.setTextColor(coloreTesto);
            } else if ("L".equals(stringheImmagine[0])) {
                new ButtonIconGetter(stringheImmagine[1], coloreTesto, heightOfButton) {
                    @Override
                    protected void onPostExecute(Drawable imageDrawable) {
                        toAdd.setCompoundDrawable(null, null, imageDrawable, null);
                    }
                }.execute();
                toAdd.setText(Html.fromHtml(name).toString());
                toAdd.setTextColor(coloreTesto);
            } else if ("U".equals(stringheImmagine[0])) {
                new ButtonIconGetter(stringheImmagine[1], coloreTesto, heightOfButton) {
                    @Override
                    protected void onPostExecute(Drawable imageDrawable) {
                        toAdd.setCompoundDrawable(null, null, null, imageDrawable);
                    }
                }.execute();
                toAdd.setText(Html.fromHtml(name).toString());
                toAdd.setTextColor(coloreTesto);
            } else if ("D".equals(stringheImmagine[0])) {
                new ButtonIconGetter(stringheImmagine[1], coloreTesto, heightOfButton) {
                    @Override
                    protected void onPostExecute(Drawable imageDrawable) {
                        toAdd.setCompoundDrawable(null, imageDrawable, null, null);
                    }
                }.execute();
                toAdd.setText(Html.fromHtml(name).toString());
                toAdd.setTextColor(coloreTesto);
            }
        }else{
            toAdd.setText(Html.fromHtml(name).toString());
            toAdd.setTextColor(coloreTesto);
        }



        toAdd.setLayoutParams(new LinearLayout.LayoutParams(widthOfButton, heightOfButton));

        //Padding Orizontale (Padding orizontale globale impostato sopra)
        paddingLeft = paddingLeft==-1?padding:Math.round(paddingLeft*conversioneL);
        paddingRight = paddingRight==-1?padding:Math.round(paddingRight*conversioneL);
        //Padding Verticale (Padding verticale globale impostato sopra)
        paddingTop = paddingTop==-1?padding:Math.round(paddingTop*conversioneH);
        paddingBottom = paddingBottom==-1?padding:Math.round(paddingBottom*conversioneH);

        toAdd.setPadding(paddingLeft,paddingTop,paddingRight,paddingBottom);
    }


    private class ButtonIconGetter extends AsyncTask<String, Drawable, Drawable> {

        String immagine;
        int coloreTesti;
        int hBottone;

        public ButtonIconGetter(String immagine, int coloreTesti, int heightOfButton) {
            super();
            this.immagine = immagine;
            this.coloreTesti = coloreTesti;
            hBottone = heightOfButton;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            Drawable imageDrawable = getButtonIcon(immagine, context);
            if (imageDrawable == null) {
                //Se è il caso di scaricare allora ha il formato PATH##URL
                if (immagine != null && immagine.contains("##")) {
                    String[] parti = immagine.split("\\#\\#");
                    String path = parti[0];
                    String urlToDownload = Html.fromHtml(parti[1]).toString();
                    File newIconFile = new File(path);
                    if (!newIconFile.exists()) {
                        HttpURLConnection connection = null;
                        try {
                            URL urlIcona = new URL(urlToDownload);

                            connection = (HttpURLConnection) urlIcona.openConnection();
                            connection.setRequestProperty("User-agent", "Mozilla/4.0");
                            connection.connect();

                            InputStream input = new BufferedInputStream(connection.getInputStream());
                            newIconFile.getParentFile().mkdirs();
                            try (input; FileOutputStream outputStream = new FileOutputStream(newIconFile)) {
                                int read;
                                byte[] bytes = new byte[1024];
                                while ((read = input.read(bytes)) != -1) {
                                    outputStream.write(bytes, 0, read);
                                }
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            newIconFile.delete();

                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    }
                    Bitmap mBitmap = BitmapFactory.decodeFile(newIconFile.getAbsolutePath());
                    if(mBitmap != null){
                        int hIcona = context.getResources().getDimensionPixelSize(R.dimen.altezza_totale_menu);
                        int iconWidth = context.getResources().getDimensionPixelSize(R.dimen.icona_menu_bottoni);
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(mBitmap, iconWidth, iconWidth, false);
                        imageDrawable = new BitmapDrawable(context.getResources(), scaledBitmap);
                        imageDrawable.setBounds(0, 0, hIcona, hIcona);
                    }else{
                        imageDrawable = null;
                    }
                } else {
                    Log.e(getClass().getName(), "Tipo icona non conosciuto: " + immagine);
                    return null;
                }
            }
            if (imageDrawable != null) {
                if (!immagine.contains("##")) {
                    imageDrawable = imageDrawable.mutate();
                    imageDrawable.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);
                }
                return imageDrawable;
            } else {
                return null;
            }
        }
    }




    private Drawable getButtonIconWithColor(String buttonIconName, int colore) {
        Drawable imageDrawable = getButtonIcon(buttonIconName, context);
        if (imageDrawable != null) {
            imageDrawable = imageDrawable.mutate();
            imageDrawable.setColorFilter(colore, PorterDuff.Mode.SRC_ATOP);
            return imageDrawable;
        }else{
            return null;
        }
    }

    private Sezione.TipoSezione getTipoSezione(String cod_sezione) {
        if ("HOME".equalsIgnoreCase(cod_sezione)) {
            return Sezione.TipoSezione.HOME;
        } else if ("DOCUMENTI".equalsIgnoreCase(cod_sezione)) {
            return Sezione.TipoSezione.DOCUMENTI;
        } else if ("INFORMAZIONI".equalsIgnoreCase(cod_sezione)) {
            return Sezione.TipoSezione.INFORMAZIONI;
        } else if ("INFORMAZIONE".equalsIgnoreCase(cod_sezione)) {
            return Sezione.TipoSezione.INFORMAZIONE;
        } else if ("LUOGHI".equalsIgnoreCase(cod_sezione)) {
            return Sezione.TipoSezione.LUOGHI;
        } else if ("PROGRAMMA".equalsIgnoreCase(cod_sezione)) {
            return Sezione.TipoSezione.PROGRAMMA;
        } else if ("ESPOSITORI".equalsIgnoreCase(cod_sezione)) {
            return Sezione.TipoSezione.ESPOSITORI;
        } else if ("EPOSTER".equalsIgnoreCase(cod_sezione)) {
            return Sezione.TipoSezione.EPOSTER;
        } else if ("LIVE".equalsIgnoreCase(cod_sezione)) {
            return Sezione.TipoSezione.LIVE;
        } else if ("FOTO_MANAGER".equalsIgnoreCase(cod_sezione)) {
            return Sezione.TipoSezione.FOTO_MANAGER;
        } else if ("CHAT".equalsIgnoreCase(cod_sezione)) {
            return Sezione.TipoSezione.CHAT;
        } else if ("TELEVOTER".equalsIgnoreCase(cod_sezione)) {
            return Sezione.TipoSezione.TELEVOTER;
        } else if ("WEB".equalsIgnoreCase(cod_sezione)) {
            return Sezione.TipoSezione.WEB;
        } else if ("PROGRAMMA_CARTACEO".equalsIgnoreCase(cod_sezione)) {
            return Sezione.TipoSezione.PROGRAMMA_CARTACEO;

        } else if ("PC_ORARIO".equals(cod_sezione)) {
            return  Sezione.TipoSezione.PROGRAMMA_CARTACEO_ORARIO;
        } else if ("PC_SALE".equals(cod_sezione)) {
            return  Sezione.TipoSezione.PROGRAMMA_CARTACEO_SALE;
        } else if ("PC_FACULTY".equals(cod_sezione)) {
            return  Sezione.TipoSezione.PROGRAMMA_CARTACEO_FACULTY;
        } else if ("PC_SINOTTICO".equals(cod_sezione)) {
            return  Sezione.TipoSezione.PROGRAMMA_CARTACEO_SINOTTICO;
        } else if ("PC_TAG".equals(cod_sezione)) {
            return  Sezione.TipoSezione.PROGRAMMA_CARTACEO_TAG;
        } else if ("PC_AGENDA".equals(cod_sezione)) {
            return  Sezione.TipoSezione.PROGRAMMA_CARTACEO_AGENDA;

        } else if ("DATI_PERSONALI".equals(cod_sezione)) {
            return Sezione.TipoSezione.DATI_PERSONALI;
        } else if ("NEWS_EVENTO".equals(cod_sezione)) {
            return Sezione.TipoSezione.NEWS_EVENTO;

        } else {
            Log.e(MenuDinamicoParser.class.getName(), "Codice sezione non conosciuto: " + cod_sezione);
            return null;
        }
    }

    /**
     * Prende un nome e cerca sulla cartella drawable il nome in lower case; se non c'è ritorna null
     * @param buttonIconName
     * @param context
     * @return
     */
    public static Drawable getButtonIcon(String buttonIconName, Context context) {
        Resources res;
        if (buttonIconName != null && buttonIconName != "") {
            buttonIconName = buttonIconName.toLowerCase();
            res = context.getResources();
            int resID = res.getIdentifier(buttonIconName, "drawable", context.getPackageName());
            try {
                return context.getDrawable(resID);
            } catch (Resources.NotFoundException nfe) {
                Log.e(context.getClass().getSimpleName(), "Tipo icona non conosciuto: " + buttonIconName);
                return null;
            }
        } else {
            return null;
        }
    }

    protected int getTextColor(int sfondo){
        if(SessioneDettaglioAdapter.isBright(sfondo)){
            return Color.BLACK;
        }else{
            return Color.WHITE;
        }
    }


    protected abstract String getTitolo(WauXMLDomParser wxmlp, Node node);

    protected abstract String getTipo(WauXMLDomParser wxmlp, Node node);

    protected abstract String getTag(WauXMLDomParser wxmlp, Node node);

    protected abstract int getColorePulsante(WauXMLDomParser wxmlp, Node node);

    protected abstract int getColoreBordi(WauXMLDomParser wxmlp, Node node);

    protected abstract boolean isColoreTestoAuto(WauXMLDomParser wxmlp, Node node);

    protected abstract int getColoreTesti(WauXMLDomParser wxmlp, Node node, int coloreSfondoPulsante, boolean coloreAuto);

    protected abstract Object getTagForView(String tag, String statoText);

    protected abstract Float[] getDimensioniPulsante(WauXMLDomParser wxmlp, Node node);

    protected abstract Integer[] getPaddings(WauXMLDomParser wxmlp, Node node);

    protected abstract String[] getStringheImmagine(WauXMLDomParser wxmlp, Node node);
}
