package com.quadatec.quickvod.util;

import android.content.Context;

public class StringUtil {

	public static String toHexString(byte[] bs) {
		return ConvertUtil.to32HexString(bs, "");
	}

	/**
	 * The locale of the app's resources, such as "zh_CN" or "en_US".
	 */
	public static String getResourceLocal(Context context) {
		return context.getResources().getConfiguration().locale.toString();
	}
}
