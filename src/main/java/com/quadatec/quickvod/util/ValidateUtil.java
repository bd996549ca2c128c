/*
 * Checks for empty strings and a live network. Only a null or zero-length string counts as empty,
 * so " " does not.
 */
package com.quadatec.quickvod.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ValidateUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * True when a network is connected. It records the kind in QuickVodApplication.netstate: 1
	 * for Wi-Fi, 0 otherwise.
	 */
	public static boolean isNetworkAvailable(Activity act) {
		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns before touching netstate, so it is written only when a network is connected;
		// mobile and other kinds count as 0.
		if (info == null || !info.isConnected())
			return false;
		((QuickVodApplication) act.getApplication()).netstate = info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
		return true;
	}
}
