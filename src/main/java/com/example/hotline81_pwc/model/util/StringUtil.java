package com.example.hotline81_pwc.model.util;

import java.text.DecimalFormat;

public class StringUtil {
	/**
	 * "1980-05-17T00:00:00" or "1980-05-17" gives "1980/05/17"; null gives "".
	 */
	public static String dateFormat(String s) {
		if (s == null)
			return "";
		return s.split("T")[0].split(" ")[0].replace("-", "/");
	}

	/**
	 * Two decimals: "12.3456" gives "12.35"; text that is not a number is returned as is.
	 */
	public static String FormatPoint2(String s) {
		try {
			return new DecimalFormat("0.00").format(Double.parseDouble(s.trim()));
		} catch (Exception e) {
			return s;
		}
	}
}
