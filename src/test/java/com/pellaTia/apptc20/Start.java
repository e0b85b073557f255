/*
 * Walks the app from PreLoginActivity forward one screen at a time under Robolectric and prints
 * what each screen shows. avvia builds the current activity and lets attendi idle the main looper
 * until that activity starts another, shows a dialog or settles. It then prints the screen with
 * stampa and builds the started activity from its intent. An AdsActivity is closed through its
 * close button and its result is handed back to the activity that opened it, which stays current;
 * any other activity becomes current. contenuto, raccogliListe and raccogliTesti read the window's
 * view tree, both for stampa and for attendi's settle check.
 */
package com.pellaTia.apptc20;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.stubs.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): the stand-in backend, then PreLoginActivity as the launcher under
 * Robolectric, each activity it opens in turn; prints the screens reached. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void avvia() throws Exception {
		StandInBackend.start();
		StandInBackend.reset();
		Activity corrente = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
		// At most 10 screens are followed, so activities that keep starting one another cannot
		// loop forever.
		for (int passo = 0; passo < 10; passo++) {
			Intent prossima = attendi(corrente);
			stampa(corrente);
			// The dialog is checked before the intent, so a dialog ends the walk even when an
			// activity was also started.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("  dialog: " + shadowOf(dialog).getMessage());
				break;
			}
			if (prossima == null)
				break;
			// The next activity is built from the class named in the intent's component, with the
			// intent itself so it sees the same extras.
			Activity nuova = Robolectric.buildActivity(
					Class.forName(prossima.getComponent().getClassName()).asSubclass(Activity.class), prossima).setup().get();
			if (nuova instanceof AdsActivity) {
				attendi(nuova);
				stampa(nuova);
				nuova.findViewById(R.id.ads_chiudi).performClick();
				System.out.println("  (closed)");
				// The ad's result code and data reach the opener through receiveResult; corrente
				// is left unchanged, so the next pass waits on the opener again for what it starts
				// after the ad.
				shadowOf(corrente).receiveResult(prossima, shadowOf(nuova).getResultCode(), shadowOf(nuova).getResultIntent());
			} else
				corrente = nuova;
		}
	}

	/** Idles until the activity starts another, shows a dialog, or its content stays put (~10 s at most). */
	private static Intent attendi(Activity a) throws InterruptedException {
		// prima holds the previous pass's content and fermo counts consecutive passes where it was
		// unchanged.
		List<String> prima = null;
		int fermo = 0;
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent prossima = shadowOf(a).getNextStartedActivity();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (prossima != null || (dialog != null && dialog.isShowing()))
				return prossima;
			List<String> ora = contenuto(a);
			// An empty screen never counts as settled; content equal to the last pass raises
			// fermo, anything else resets it to 0.
			fermo = !ora.isEmpty() && ora.equals(prima) ? fermo + 1 : 0;
			// Ten unchanged passes of 100 ms end the wait; a finishing activity gives up only once
			// i exceeds 10, after 11 passes.
			if (fermo >= 10 || (a.isFinishing() && i > 10))
				return null;
			prima = ora;
			Thread.sleep(100);
		}
		return null;
	}

	private static void stampa(Activity a) {
		Toolbar toolbar = (Toolbar) a.findViewById(R.id.my_toolbar);
		// The title of my_toolbar wins over the activity title when the layout has that toolbar
		// and it carries a title.
		CharSequence titolo = toolbar != null && toolbar.getTitle() != null ? toolbar.getTitle() : a.getTitle();
		System.out.println("== " + a.getClass().getSimpleName() + ": " + titolo);
		for (String riga : contenuto(a))
			System.out.println("  " + riga);
	}

	/** The rows of the lists on screen, else the texts shown (menu buttons, ads). */
	private static List<String> contenuto(Activity a) {
		List<String> righe = new ArrayList<>();
		View radice = a.getWindow().getDecorView();
		raccogliListe(radice, righe);
		// List rows take priority; only a screen with no rows in its visible lists falls back to
		// every visible text.
		if (righe.isEmpty())
			raccogliTesti(radice, righe);
		return righe;
	}

	private static void raccogliListe(View v, List<String> righe) {
		if (v instanceof ListView && v.isShown()) {
			ListView lista = (ListView) v;
			// Each adapter row is built afresh with a null convertView, and its texts are joined
			// with " | " into one line.
			for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getCount(); i++) {
				List<String> testi = new ArrayList<>();
				raccogliTesti(lista.getAdapter().getView(i, null, lista), testi);
				righe.add("- " + String.join(" | ", testi));
			}
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				raccogliListe(((ViewGroup) v).getChildAt(i), righe);
	}

	private static void raccogliTesti(View v, List<String> testi) {
		// A view that is not VISIBLE is skipped along with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Texts directly inside a Toolbar are left out, since stampa already prints the title; a
		// TextView with text is not descended into.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0 && !(v.getParent() instanceof Toolbar))
			testi.add(((TextView) v).getText().toString());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				raccogliTesti(((ViewGroup) v).getChildAt(i), testi);
	}
}
