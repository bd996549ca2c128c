/*
 * Prepares the dialog but does not show it, so callers call show, as VodPage does. A dialog passed
 * in is reused with its texts reset, and the back key cancels it.
 */
package com.quadatec.quickvod.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.quadatec.quickvod.R;

public class Dialog {

	/**
	 * The progress dialog, made when null, with the loading text.
	 */
	public static ProgressDialog initProgress(ProgressDialog dialog, Context context) {
		if (dialog == null)
			dialog = new ProgressDialog(context);
		dialog.setTitle(R.string.tip);
		dialog.setMessage(context.getString(R.string.loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}
}
