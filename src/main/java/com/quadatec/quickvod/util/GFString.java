/*
 * Turns hex text and dotted IPv4 text into bytes.
 */
package com.quadatec.quickvod.util;

public class GFString {

	/**
	 * "0402" gives 04 02.
	 */
	public static byte[] hex2byte(String hex) {
		return ArraysUtil.hexstring2bytes(hex);
	}

	/**
	 * Dotted IPv4 text as its four bytes; anything else gives null.
	 */
	public static byte[] textToNumericFormatV4(String src) {
		if (src == null)
			return null;
		// The -1 limit keeps trailing empty parts, so "1.2.3.4." gives five parts and is refused.
		String[] parts = src.split("\\.", -1);
		if (parts.length != 4)
			return null;
		byte[] rtn = new byte[4];
		for (int i = 0; i < 4; i++) {
			if (!parts[i].matches("\\d{1,3}"))
				return null;
			int value = Integer.parseInt(parts[i]);
			if (value > 255)
				return null;
			// Values above 127 wrap to negative bytes: 255 becomes -1.
			rtn[i] = (byte) value;
		}
		return rtn;
	}
}
