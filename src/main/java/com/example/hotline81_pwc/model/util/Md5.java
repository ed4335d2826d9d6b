/*
 * Hashes a string with MD5 and writes the 16-byte digest as 32 hex characters, two per byte.
 */
package com.example.hotline81_pwc.model.util;

import java.security.MessageDigest;

public class Md5 {
	/**
	 * Lowercase hex MD5 of the string's bytes; CaltaVexService signs its requests with it too.
	 */
	public static String md5(String s) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			byte[] strTemp = s.getBytes();
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);
			byte[] md = mdTemp.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// The byte is sign-extended to an int before the shift, and the mask drops those
				// extra bits. For example, 0xA3 gives 'a' here and '3' on the next line.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			return null;
		}
	}
}
