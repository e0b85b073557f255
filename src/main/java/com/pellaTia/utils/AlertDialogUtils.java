/*
 * Shows a short toast with the given message in the given context.
 */
package com.pellaTia.utils;

import android.content.Context;
import android.widget.Toast;

public class AlertDialogUtils {

	public static void createToastAndShow(Context context, String messaggio) {
		Toast.makeText(context, messaggio, Toast.LENGTH_SHORT).show();
	}
}
