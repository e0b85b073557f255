/*
 * Stores favourite sessions as boolean flags in their own preferences file, keyed by session id.
 * getListaIdRelazioniPreferite returns the keys whose flag is true. getListaRelazioniPreferite
 * then calls TCDBHelper.getDatas once per id, with a RelazioniBean carrying the current event id
 * and that session id, and gathers every result in a set. Although the interface names speak of
 * relazioni, the ids handled here are session ids.
 */
package com.pellaTia.apptc20.preferiti;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps favourite sessions in the "com.pellaTia.apptc20.sessioni" preferences file, one boolean per
 * session id; the relations of the favourite sessions are the ones it lists.
 */
public class GestoreSessioniPreferite implements IGestorePreferiti {

	private static final String FILE = "com.pellaTia.apptc20.sessioni";
	private final Context mContext;

	public GestoreSessioniPreferite(Context aContext) {
		mContext = aContext;
	}

	@Override
	public void impostaComePreferita(String aIdSessione) {
		mContext.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(aIdSessione, true).commit();
	}

	@Override
	public void impostaComeNonPreferita(String aIdSessione) {
		// False is written rather than the key removed, so the list methods must filter on the
		// value, not on key presence.
		mContext.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(aIdSessione, false).commit();
	}

	@Override
	public boolean isRelazionePreferita(String aIdSessione) throws ClassCastException {
		return mContext.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(aIdSessione, false);
	}

	/** Le relazioni delle sessioni preferite dell'evento corrente. */
	@Override
	public Set<RelazioniBean> getListaRelazioniPreferite() throws NullPointerException {
		// The event id defaults to "" when none is stored.
		String idEvento = mContext.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "");
		Set<RelazioniBean> lista = new HashSet<>();
		for (String idSessione : getListaIdRelazioniPreferite()) {
			RelazioniBean relazioneBase = new RelazioniBean();
			relazioneBase.set_ID_EVENTO(idEvento);
			relazioneBase.set_ID_SESSIONE(idSessione);
			for (BeanInterface relazione : TCDBHelper.getInstance(mContext).getDatas(relazioneBase)) {
				// Each result is cast to RelazioniBean, so getDatas must return only that type for
				// this query.
				lista.add((RelazioniBean) relazione);
			}
		}
		return lista;
	}

	@Override
	public Set<String> getListaIdRelazioniPreferite() throws NullPointerException {
		SharedPreferences sp = mContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
		Set<String> lista = new HashSet<>();
		for (Map.Entry<String, ?> voce : sp.getAll().entrySet()) {
			// The cast requires every entry in this file to be a Boolean; any other stored type
			// throws ClassCastException.
			if ((Boolean) voce.getValue())
				lista.add(voce.getKey());
		}
		return lista;
	}
}
