/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns 32 lowercase hex digits, or "" when
 * hashing fails.
 */
package com.lorbelix.newdjgtx.util;

import java.security.MessageDigest;

public class MD5ToText {

	/** 字符串（UTF-8）的MD5，32位小写十六进制 */
	public static String MD5Encode(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns a negative byte into 0-255, so each byte gives exactly two
				// digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.e("MD5ToText", e.toString());
			return "";
		}
	}
}
