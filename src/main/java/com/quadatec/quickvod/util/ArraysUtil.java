/*
 * Builds and reads protocol packets as big-endian byte arrays. Every method returns a new array,
 * except concat with a null second array, which returns src itself.
 */
package com.quadatec.quickvod.util;

/**
 * Byte array helpers for building and reading protocol packets. Numbers are big-endian.
 */
public class ArraysUtil {

	public static byte[] concat(byte[] src, byte b) {
		return concat(src, new byte[] { b });
	}

	/**
	 * A null second array adds nothing.
	 */
	public static byte[] concat(byte[] src, byte[] bs) {
		if (bs == null)
			return src;
		byte[] rtn = new byte[src.length + bs.length];
		System.arraycopy(src, 0, rtn, 0, src.length);
		System.arraycopy(bs, 0, rtn, src.length, bs.length);
		return rtn;
	}

	/**
	 * The value in length bytes, big-endian: int2bytes(258, 2) gives 01 02.
	 */
	public static byte[] int2bytes(int value, int length) {
		byte[] rtn = new byte[length];
		for (int i = length - 1; i >= 0; i--) {
			// Keeps only the low bytes: int2bytes(258, 1) gives 02, and int2bytes(-1, 2) gives ff
			// ff because the shift keeps the sign.
			rtn[i] = (byte) (value & 0xff);
			value >>= 8;
		}
		return rtn;
	}

	/**
	 * Two decimal digits a byte: "1234" gives 0x12 0x34; an odd length gets a leading 0.
	 */
	public static byte[] intstring2bytes(String digits) {
		return hexstring2bytes(digits);
	}

	/**
	 * Two hex digits a byte: "0a1b" gives 0x0a 0x1b; an odd length gets a leading 0.
	 */
	public static byte[] hexstring2bytes(String hex) {
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] rtn = new byte[hex.length() / 2];
		// A non-hex pair makes Integer.parseInt throw NumberFormatException; the pair ff becomes
		// the byte -1.
		for (int i = 0; i < rtn.length; i++)
			rtn[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return rtn;
	}

	/**
	 * The unsigned big-endian number in len bytes from pos.
	 */
	public static int toInt(byte[] bs, int pos, int len) {
		int rtn = 0;
		// Four bytes with the top bit set give a negative int.
		for (int i = pos; i < pos + len; i++)
			rtn = (rtn << 8) | (bs[i] & 0xff);
		return rtn;
	}

	public static byte[] subset(byte[] bs, int pos, int len) {
		// A negative len throws from new byte[], and a pos plus len past the end throws from
		// arraycopy.
		byte[] rtn = new byte[len];
		System.arraycopy(bs, pos, rtn, 0, len);
		return rtn;
	}
}
