package com.example.hotline81_pwc.model.util;

import java.security.MessageDigest;

public class Md5 {
	/**
	 * Lowercase hex MD5 of the string's bytes, as CaltaVexService computes it.
	 */
	public static String md5(String s) {
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest(s.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : md) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
