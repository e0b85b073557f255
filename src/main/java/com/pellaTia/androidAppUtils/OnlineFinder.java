package com.pellaTia.androidAppUtils;

import android.content.Context;

import java.io.File;

/** Come FileFinder, ma scarica sempre la versione aggiornata; se non riesce usa la copia locale. */
public class OnlineFinder extends FileFinder {

	public OnlineFinder(Context context) {
		super(context);
	}

	public OnlineFinder(Context context, boolean mostraDialog) {
		super(context, mostraDialog);
	}

	@Override
	protected File doInBackground(String... params) {
		File locale = fileLocale(params);
		if (locale == null)
			return null;
		if (scarica(urlRemoto(params), locale) || locale.isFile())
			return locale;
		return null;
	}
}
