/*
 * Gives the hex text of bytes and the resource locale as language_country; a locale with no
 * country gives a trailing underscore, as in en_.
 */
package com.quadatec.quickvod.util;

import android.content.Context;

import java.util.Locale;

public class StringUtil {

	public static String toHexString(byte[] bs) {
		return ConvertUtil.to32HexString(bs, "");
	}

	/**
	 * The locale of the app's resources, such as "zh_CN" or "en_US".
	 */
	public static String getResourceLocal(Context context) {
		// Language and country only: zh-Hans-CN's toString() is "zh_CN_#Hans".
		Locale locale = context.getResources().getConfiguration().locale;
		return locale.getLanguage() + "_" + locale.getCountry();
	}
}
