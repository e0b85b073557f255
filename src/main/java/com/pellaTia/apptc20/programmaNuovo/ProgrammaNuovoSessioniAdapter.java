/*
 * Displays SessioniBean rows with start and end time, title and room name, and sorts the list it
 * is given in place by start time when it is built. Stored dates in dd/MM/yyyy HH:mm:ss text are
 * parsed with one shared format and shown in the device time format. formatString turns stored
 * HTML into plain text for the title and the room.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.commons.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** Le sessioni del programma cartaceo (ora, titolo, sala), ordinate per data e ora di inizio. */
public class ProgrammaNuovoSessioniAdapter extends ArrayAdapter<BeanInterface> {

	private static final SimpleDateFormat PARSE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private final DateFormat timeFormat;

	public ProgrammaNuovoSessioniAdapter(Context context, ArrayList<BeanInterface> sessioni) {
		super(context, R.layout.sessione_nuova_list_item, sessioni);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		// The caller's list is sorted in place, and ArrayAdapter uses that same list as its data,
		// so rows appear in time order. Missing or unparsable start times count as 0 and sort
		// first.
		Collections.sort(sessioni, new Comparator<BeanInterface>() {
			@Override
			public int compare(BeanInterface lhs, BeanInterface rhs) {
				return Long.compare(tempo(((SessioniBean) lhs).get_D_ORA_INIZIO()), tempo(((SessioniBean) rhs).get_D_ORA_INIZIO()));
			}
		});
	}

	private static long tempo(String data) {
		try {
			return PARSE_FORMAT.parse(data).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/** Il testo HTML salvato nel database come testo da mostrare. */
	public static String formatString(String testo) {
		// Null becomes an empty string; otherwise tags are dropped and entities decoded, e.g.
		// "<b>A &amp; B</b>" gives "A & B".
		return testo == null ? "" : Html.fromHtml(testo).toString();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled row views are reused; all three text fields are set on every call, so no stale
		// text survives.
		View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.sessione_nuova_list_item, parent, false);
		SessioniBean sessione = (SessioniBean) getItem(position);
		String ora = "";
		try {
			// If either time is missing or unparsable, the exception fires before the assignment
			// and the range stays empty instead of half filled. Example: 09:00:00 and 10:30:00
			// give "09:00 - 10:30" in a 24-hour locale.
			ora = timeFormat.format(PARSE_FORMAT.parse(sessione.get_D_ORA_INIZIO())) + " - " + timeFormat.format(PARSE_FORMAT.parse(sessione.get_D_ORA_FINE()));
		} catch (ParseException | NullPointerException e) {
			e.printStackTrace();
		}
		((TextView) v.findViewById(R.id.relazione_orario)).setText(ora);
		((TextView) v.findViewById(R.id.sessione_titolo)).setText(formatString(sessione.get_TITOLO()));
		((TextView) v.findViewById(R.id.relazione_sala)).setText(formatString(sessione.get_V_NOME_SALA()));
		// The session id is also stored as the row's view tag.
		v.setTag(sessione.get_ID_SESSIONE());
		return v;
	}
}
