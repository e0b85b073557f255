package customViews;

import android.graphics.Color;

public class ColorButton {

	/** Il piu' scuro dei due colori (per luminosita'). */
	public static int getDarker(int colore1, int colore2) {
		float[] hsv1 = new float[3];
		float[] hsv2 = new float[3];
		Color.colorToHSV(colore1, hsv1);
		Color.colorToHSV(colore2, hsv2);
		return hsv1[2] <= hsv2[2] ? colore1 : colore2;
	}
}
