/*
 * Keeps a favourite flag for each relation id in a private preferences file and reads it back in
 * two forms: the set of ids flagged true, or the matching relation beans looked up in the database
 * for the current event. Each setter commits at once, so the value is on disk when the call
 * returns. Clearing a favourite stores false rather than removing the key, so both list methods
 * filter on the stored value and not on whether the key exists.
 */
package com.pellaTia.apptc20.preferiti;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps favourite relations in the "com.pellaTia.apptc20.relatori" preferences file, one
 * boolean per relation id; the file holds nothing else.
 */
public class GestoreRelazioniPreferite implements IGestorePreferiti {

    /**
     * Application or activity context used for every preferences read, every write and, in
     * getListaRelazioniPreferite, the database lookup.
     */
    private final Context mContext;

    public GestoreRelazioniPreferite(Context aContext) {

        mContext = aContext;

    }

    @Override
    public void impostaComePreferita(String aIdRelazione) {

        SharedPreferences.Editor ed = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE).edit();
        ed.putBoolean(aIdRelazione, true);
        ed.commit();

    }

    @Override
    public void impostaComeNonPreferita(String aIdRelazione) {

        SharedPreferences.Editor ed = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE).edit();
        ed.putBoolean(aIdRelazione, false);
        ed.commit();

    }

    @Override
    public boolean isRelazionePreferita(String aIdRelazione) throws ClassCastException {

        SharedPreferences sp = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
        // An unknown id returns false. A key whose value is not a boolean makes getBoolean throw
        // the declared ClassCastException.
        if (sp.contains(aIdRelazione))
            return sp.getBoolean(aIdRelazione, false);


        return false;

    }

    @Override
    public Set<RelazioniBean> getListaRelazioniPreferite() throws NullPointerException {

        SharedPreferences sp = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
        // Event id from the app's main preferences file, empty when none has been saved. It scopes
        // the database lookup to the current event.
        String idEvento = mContext.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "");
        Set<RelazioniBean> listaRelazioniPreferite = new HashSet<>();
        Map<String, ?> mappaRelazioni = sp.getAll();

        // A single template bean is reused for every lookup. Only the relation id changes per key,
        // and the event id stays fixed.
        RelazioniBean relazioneBase = new RelazioniBean();
        relazioneBase.set_ID_EVENTO(idEvento);
        for (String key : mappaRelazioni.keySet()) {

            // Unboxing cast: any non-boolean value in this file would throw ClassCastException
            // here.
            boolean isPreferita = (Boolean) mappaRelazioni.get(key);
            if (isPreferita) {

                relazioneBase.set_ID_RELAZIONE(key);
                ArrayList<BeanInterface> relazioniFromDb = TCDBHelper.getInstance(mContext).getDatas(relazioneBase);
                // A favourite id with no row for this event is skipped silently. When several rows
                // match, only the first one is kept.
                if (relazioniFromDb != null && relazioniFromDb.size() > 0) {

                    listaRelazioniPreferite.add((RelazioniBean) relazioniFromDb.get(0));
                }
            }
        }

        return listaRelazioniPreferite;
    }

    @Override
    public Set<String> getListaIdRelazioniPreferite() throws NullPointerException {

        SharedPreferences sp = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
        Set<String> listaRelazioniPreferite = new HashSet<>();
        Map<String, ?> mappaRelazioni = sp.getAll();

        for (String key : mappaRelazioni.keySet()) {

            // Same boolean filter as above, but no database lookup, so ids with no stored relation
            // are still returned.
            boolean isPreferita = (Boolean) mappaRelazioni.get(key);
            if (isPreferita) {

                listaRelazioniPreferite.add(key);
            }
        }

        return listaRelazioniPreferite;
    }
}
