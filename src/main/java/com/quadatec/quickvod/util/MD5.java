/*
 * Hashes the text encoded in the platform's default charset, so non-ASCII text can hash
 * differently where that charset differs.
 */
package com.quadatec.quickvod.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * The MD5 of the text as 32 lower-case hex digits, as the RC server expects a password.
	 */
	public static String convert(String str) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return ConvertUtil.to32HexString(md5.digest(str.getBytes()), "");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must supply MD5, so this is not expected to happen.
			throw new RuntimeException(e);
		}
	}
}
