/*
 * Searches the local database of the event whose id is stored in preferences for a typed text,
 * across sessions, talks, rooms, people and tags. find returns five lists in a fixed order: index
 * 0 sessions, 1 talks, 2 rooms, 3 people, 4 tags. Each list holds the beans whose title or
 * description contains the query, after both sides are HTML-escaped, upper-cased, stripped of
 * whitespace and reduced by ignoreSpecialChar. With a null dbHelper, all five lists come back
 * empty. showDialogNoRisultati shows a dialog titled with the norisultatiricerca string, with a
 * single button that closes it.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

public class Searcher {



    /**
     * Because whitespace is removed, "caf fe" matches a title "Caffe"; the match is a substring
     * test, so an empty query matches every non-null text.
     */
    static ArrayList<BeanInterface>[] find(Context context, TCDBHelper dbHelper, String toBeFound,String tag1, String tag2) {
        // Matching is done on the HTML-escaped text, because stored titles hold entities. For
        // example, "è" becomes "&egrave;", and both sides are then reduced to "e" by
        // ignoreSpecialChar.
        final String toBeFoundComp = StringEscapeUtils.escapeHtml4(toBeFound);//il confronto avviene sulla forma html-escaped del testo cercato
        ArrayList<BeanInterface>[] resultsLists = new ArrayList[5];
        ArrayList<BeanInterface> head = resultsLists[0] = new ArrayList<BeanInterface>();
        ArrayList<BeanInterface> relazioni = resultsLists[1]= new ArrayList<BeanInterface>();
        ArrayList<BeanInterface> sale = resultsLists[2] = new ArrayList<BeanInterface>();
        ArrayList<BeanInterface> persone = resultsLists[3]= new ArrayList<BeanInterface>();
        ArrayList<BeanInterface> tags = resultsLists[4]= new ArrayList<BeanInterface>();

        // The query is upper-cased before the entities are collapsed, so "&egrave;" becomes
        // "&EGRAVE;" and reduces to "E". Case then agrees with the upper-cased fields.
        String toBeQueriedComp = toBeFoundComp.toUpperCase().replaceAll("\\s+", "");
        if(dbHelper != null){
            SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
            String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
            SessioniBean sessione = new SessioniBean();
            sessione.setTag1(tag1);
            sessione.setTag2(tag2);
            sessione.set_ID_EVENTO(idEvento);
            // Sessions are filtered by event and both tags in the query itself; the title test
            // then runs in memory.
            ArrayList<BeanInterface> sessioniList = dbHelper.getDatasFromQuery(sessione, sessione.createSelectByTag());
            for (BeanInterface beanInterface : sessioniList) {
                SessioniBean tempBean = ((SessioniBean)beanInterface);
                // A session or talk with no title is skipped, as rooms and tags with no description.
                if(tempBean.get_TITOLO()!=null && ignoreSpecialChar(tempBean.get_TITOLO().toUpperCase().replaceAll("\\s+", "")).contains(ignoreSpecialChar(toBeQueriedComp))){
                    head.add(tempBean);
                }
            }
            // Talks are queried by event only, since no tag is set on this bean.
            RelazioniBean bean = new RelazioniBean();
            bean.set_ID_EVENTO(idEvento);
            ArrayList<BeanInterface> relazioniList = dbHelper.getDatasFromQuery(bean, bean.createSelectByTag());
            for (BeanInterface beanInterface : relazioniList) {
                RelazioniBean tempBean = ((RelazioniBean)beanInterface);
                if(tempBean.get_TITOLO()!=null && ignoreSpecialChar(tempBean.get_TITOLO().toUpperCase().replaceAll("\\s+", "")).contains(ignoreSpecialChar(toBeQueriedComp))){
                    relazioni.add(tempBean);
                }
            }
            for (PersoneBean tempBean : ListaPersoneFragment.getPersone(dbHelper, idEvento, tag1, tag2)) {
                // Here entities are collapsed before upper-casing, unlike in the other branches;
                // the result is the same, because the kept letter is upper-cased afterwards.
                if(ignoreSpecialChar(tempBean.getDescrizione()).toString().toUpperCase().replaceAll("\\s+", "").contains(ignoreSpecialChar(toBeQueriedComp))){
                    persone.add(tempBean);
                }
            }
            SessioniBean sessione2 = new SessioniBean();
            sessione2.set_ID_EVENTO(idEvento);
            sessione2.setTag1(tag1);
            sessione2.setTag2(tag2);
            // Rooms are found as in ListaSaleFragment.getSaleOrdinate but left unsorted; a room
            // with no row of its own has no description and is never matched.
            ArrayList<BeanInterface> sessioni = dbHelper.getDatasFromQuery(sessione2, sessione2.createSelectSale());
            for (BeanInterface temp : sessioni) {

                SessioniBean session = (SessioniBean) temp;
                SaleBean bean2 = new SaleBean();
                bean2.set_ID_SALA(session.get_ID_SALA());
                bean2.set_ID_EVENTO(idEvento);
                ArrayList<BeanInterface> returnedData = dbHelper.getDatas(bean2);
                if(returnedData!=null && returnedData.size()>0){
                    bean2 = (SaleBean)returnedData.get(0);
                }
                if(bean2.get_DESCRIZIONE()!=null && ignoreSpecialChar(bean2.get_DESCRIZIONE().toUpperCase().replaceAll("\\s+", "")).contains(ignoreSpecialChar(toBeQueriedComp))){
                    sale.add(bean2);

                }
            }
            // Tags are searched only when at least one tag argument is null or empty, and then by
            // the other one: tag1 null with tag2 "X" queries "X", and tag1 "A" with tag2 ""
            // queries "A". With both tags set, no tags are searched.
            if(tag1== null || "".equals(tag1) || tag2==null || "".equals(tag2)){//presupponendo che o l'uno o l'altro sia settato, faccio una sola interrogazione
                TagBean tagBean = new TagBean();
                String allTagsName = tag1==null || "".equals(tag1)?tag2:tag1;
                ArrayList<BeanInterface> allTags = dbHelper.getDatasFromQuery(tagBean,
                        tagBean.createSelectTag(allTagsName));
                for (BeanInterface beanInterface : allTags) {
                    TagBean temp1 = ((TagBean)beanInterface);
                    if(temp1.get_DESCRIZIONE()!=null && ignoreSpecialChar(temp1.get_DESCRIZIONE().toUpperCase().replaceAll("\\s+", "")).contains(ignoreSpecialChar(toBeQueriedComp))){
                        tags.add(temp1);
                    }
                }
            }

        }
        return resultsLists;
    }

    /**
     * Replaces each "&...;" entity with the letter that follows the "&". For example,
     * "caf&eacute;" becomes "cafe", and "&amp;" becomes "a". Numeric entities such as "&#39;"
     * become "#".
     */
    public static String ignoreSpecialChar(String text) {
        // Each match runs from an "&" to the next ";" with no "&" in between, so a stray "&"
        // before a later ";" also counts: "A & B;" becomes "A" plus two spaces, keeping the space
        // that follows the "&".
        Pattern regex = Pattern.compile("&[^&]*;");
        Matcher m = regex.matcher(text);
        String result = text;
        while(m.find()) {
            String temp = m.group();
            // String.replace swaps every copy of the match at once, so a repeated entity is
            // reduced on its first find, while the matcher keeps scanning the original text.
            result = result.replace(temp, temp.substring(1, 2));
        }
        return result;
    }

    public static void showDialogNoRisultati(Context context) {
        AlertDialog.Builder dialogCercaAggiorna = new AlertDialog.Builder(context);
        dialogCercaAggiorna.setTitle(context.getResources().getString(R.string.norisultatiricerca));
        dialogCercaAggiorna.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The OK button only cancels the dialog.
                if(dialog != null){
                    dialog.cancel();
                }
            }
        });
        dialogCercaAggiorna.create();
        dialogCercaAggiorna.show();
    }
}
