package com.pellaTia.apptc20.interfaces;

/** Esito del login. */
public interface DopoLoginInterface {
	void risucito();

	void fallito();
}
