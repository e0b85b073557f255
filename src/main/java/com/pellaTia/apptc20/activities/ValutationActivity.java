/*
 * Rates one session on several criteria and sends the votes. onCreate adds a label and a five-star
 * RatingBar for each entry of the "criteri" extra, keeping the bars in voti in the same order.
 * invia pairs each bar with the id at the same index of "idCriteri" and sends one request per
 * criterion. Replies are ignored, and the screen closes without waiting for them.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.programmaNuovo.ProgrammaNuovoSessioniAdapter;
import com.pellaTia.utils.AlertDialogUtils;
import com.pellaTia.utils.StringUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * La valutazione di una sessione (extra titolo, criteri, idCriteri, idSessione): un voto per criterio,
 * inviati al backend (VALUTAZIONI), ciascuno con la sua richiesta.
 */
public class ValutationActivity extends Activity {

	/**
	 * Index i matches the i-th entry of both the criteri and idCriteri extras.
	 */
	private final ArrayList<RatingBar> voti = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.valutation_layout);
		((TextView) findViewById(R.id.valutazione_titolo)).setText(ProgrammaNuovoSessioniAdapter.formatString(getIntent().getStringExtra("titolo")));
		LinearLayout contenitore = (LinearLayout) findViewById(R.id.valutazione_criteri);
		for (String criterio : getIntent().getStringArrayListExtra("criteri")) {
			TextView testo = new TextView(this);
			testo.setText(ProgrammaNuovoSessioniAdapter.formatString(criterio));
			contenitore.addView(testo);
			RatingBar voto = new RatingBar(this);
			voto.setNumStars(5);
			// A step of 1 keeps ratings whole, so the int cast in invia loses nothing. For
			// example, three stars gives 3.0 and is sent as 3, and an untouched bar sends 0.
			voto.setStepSize(1);
			contenitore.addView(voto, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			voti.add(voto);
		}
		findViewById(R.id.valutazione_invia).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invia();
			}
		});
	}

	private void invia() {
		SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		String idEvento = StringUtils.getIdEvento(prefs);
		ArrayList<String> idCriteri = getIntent().getStringArrayListExtra("idCriteri");
		try {
			for (int i = 0; i < voti.size(); i++) {
				// Each vote gets its own UrlConnectionTask, whose processResponse discards the
				// body. The email falls back to "NO_LOGIN" when none is saved for the event.
				new UrlConnectionTask<Void>(this) {
					@Override
					protected Void processResponse(InputStream in) {
						return null;
					}
				}.execute(getString(R.string.indirizzo) + "model.do?model=VALUTAZIONI&fun=upd&!nativeeditor_status=inserted"
						+ "&_ID_EVENTO=" + URLEncoder.encode(idEvento, "UTF-8")
						+ "&_ID_SESSIONE=" + URLEncoder.encode(getIntent().getStringExtra("idSessione"), "UTF-8")
						+ "&_ID_CRITERIO=" + URLEncoder.encode(idCriteri.get(i), "UTF-8")
						+ "&_N_VOTO=" + (int) voti.get(i).getRating()
						+ "&_V_EMAIL=" + URLEncoder.encode(prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN"), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The confirmation is shown and the activity finished right after the tasks start, before
		// any reply arrives.
		AlertDialogUtils.createToastAndShow(this, getString(R.string.valutazione_inviata));
		finish();
	}
}
