/*
 * Favourites kept by id: mark or unmark one id, test one id, list the marked ids, and list the
 * RelazioniBean they stand for.
 */
package com.pellaTia.apptc20.preferiti;

import com.pellaTia.apptc20.beans.RelazioniBean;

import java.util.Set;

/**
 * Favourites kept by id: GestoreRelazioniPreferite for talks, GestoreSessioniPreferite for sessions.
 */
public interface IGestorePreferiti {

	void impostaComePreferita(String aId);

	void impostaComeNonPreferita(String aId);

	boolean isRelazionePreferita(String aId) throws ClassCastException;

	Set<RelazioniBean> getListaRelazioniPreferite() throws NullPointerException;

	Set<String> getListaIdRelazioniPreferite() throws NullPointerException;
}
