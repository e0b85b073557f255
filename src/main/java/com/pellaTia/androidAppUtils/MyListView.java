package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.WrapperListAdapter;

/** ListView con lo scorrimento veloce per sezioni quando l'adapter e' un SectionIndexer. */
public class MyListView extends ListView {

	public MyListView(Context context) {
		super(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Ricostruisce l'indice delle sezioni dopo un cambio di adapter o di ordinamento. */
	public void invalidateSectionIndexer() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof WrapperListAdapter)
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		Object[] sezioni = adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : null;
		setFastScrollEnabled(false);
		if (sezioni != null && sezioni.length > 0)
			setFastScrollEnabled(true);
	}
}
