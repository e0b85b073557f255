/*
 * Shows the programme tags read from the local database, each row painted in the tag's own colour,
 * and opens a ListaSessioniFragment for the tapped tag. When the screen is opened with tag1 or
 * tag2, that tag drives the tag query, and the tapped tag is paired with it so the session list
 * gets both.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.utils.StringUtils;

import java.util.ArrayList;

/** I tag del programma cartaceo (con tag1 o tag2: quelli che stanno con quel tag); un tag apre le sue sessioni. */
public class ListaTagFragment extends SectionFragment {

	private ArrayList<BeanInterface> tags;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String tag1 = getArguments().getString("tag1");
		String tag2 = getArguments().getString("tag2");
		TagBean tagBean = new TagBean();
		tagBean.set_ID_EVENTO(StringUtils.getIdEvento(getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)));
		// tag1 is used when it is non-empty; otherwise tag2 is used, which may itself be null.
		tags = TCDBHelper.getInstance(getActivity()).getDatasFromQuery(tagBean, tagBean.createSelectTag(tag1 == null || "".equals(tag1) ? tag2 : tag1));
		setListAdapter(new ArrayAdapter<BeanInterface>(getActivity(), R.layout.sala_list_item, tags) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView v = (TextView) super.getView(position, convertView, parent);
				TagBean tag = (TagBean) tags.get(position);
				v.setText(ProgrammaNuovoSessioniAdapter.formatString(tag.get_DESCRIZIONE()));
				// A missing or unparsable _COLORE leaves the row transparent with black text.
				// Otherwise the text colour is derived from the background colour by
				// SessioneDettaglioAdapter.getTextColor.
				int colore = Color.TRANSPARENT;
				try {
					colore = Color.parseColor(tag.get_COLORE());
				} catch (Exception e) {
				}
				v.setBackgroundColor(colore);
				v.setTextColor(colore == Color.TRANSPARENT ? Color.BLACK : SessioneDettaglioAdapter.getTextColor(colore));
				return v;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String tag1 = getArguments().getString("tag1");
		String idTag = ((TagBean) tags.get(position)).get_ID_TAG();
		Bundle argomenti = new Bundle();
		// Without tag1, the tapped tag becomes tag1 and the incoming tag2 is kept. With tag1, it
		// stays tag1 and the tapped tag becomes tag2. Example: tag1 "A" and a tap on tag "B" open
		// the session list with tag1 A and tag2 B.
		argomenti.putString("tag1", tag1 == null || "".equals(tag1) ? idTag : tag1);
		argomenti.putString("tag2", tag1 == null || "".equals(tag1) ? getArguments().getString("tag2") : idTag);
		ListaSessioniFragment frammento = new ListaSessioniFragment();
		frammento.setArguments(argomenti);
		// getId is this fragment's container id, passed to the host activity along with the new
		// list.
		mCallback.onFragmentItemSelected(frammento, getId(), null);
	}
}
