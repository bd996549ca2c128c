/*
 * Builds and shows the dialog in one call and returns nothing, so callers keep no handle on it.
 */
package com.quadatec.quickvod.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.quadatec.quickvod.R;

public class AlertUtil {

	/**
	 * A tip dialog with the text and an OK button that closes it.
	 */
	public static void alertDialog(Activity act, String msg) {
		new AlertDialog.Builder(act).setTitle(R.string.tip).setMessage(msg)
				.setPositiveButton(R.string.confirm, null).show();
	}
}
