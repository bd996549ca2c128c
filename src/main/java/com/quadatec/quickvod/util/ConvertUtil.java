/*
 * Empty input gives an empty string; {1, -1} with separator ":" gives 01:ff, the mask keeping each
 * byte in 0 to 255.
 */
package com.quadatec.quickvod.util;

public class ConvertUtil {

	/**
	 * Lower-case hex, two digits a byte, with the separator between bytes.
	 */
	public static String to32HexString(byte[] bs, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bs.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(String.format("%02x", bs[i] & 0xff));
		}
		return sb.toString();
	}
}
