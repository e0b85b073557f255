package com.pellaTia.apptc20.utils;

import java.io.File;

/** Indirizzo remoto e file locale di una sezione. */
public interface UrlCreator {
	String getRemoteUrl(String sezione);

	File getFileForSezione(String sezione);
}
