/*
 * Checks the camera runtime permission. When the permission is missing and the context is an
 * Activity, it starts the system request, whose answer comes back with the REQUEST_CAMERA code.
 */
package com.pellaTia.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

	public static final int REQUEST_CAMERA = 1;

	/** Vero se la fotocamera e' concessa; altrimenti la chiede (risposta in onRequestPermissionsResult). */
	public static boolean checkPermissionCAMERA(Context context) {
		if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			return true;
		// A plain Context cannot request permissions, so in that case the method only returns
		// false.
		if (context instanceof Activity)
			((Activity) context).requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
		return false;
	}
}
