/*
 * Stores and reads single strings in the app's default shared preferences. The static fileName
 * field serves as the preference key. The overloads that take a key set it, delegate to the
 * one-key versions, then restore the default key, so the key is state shared by all callers.
 */
package com.caltavex.obj;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SDLogger {
	private static String fileName = "thisPhoneNo.txt";

	public static void writeFileToSD(String fileName, String s, Context context) {
		SDLogger.fileName = fileName;
		writeFileToSD(s, context);
		SDLogger.fileName = "thisPhoneNo.txt";
	}

	public static String readLineFromSD(String fileName, Context context) {
		SDLogger.fileName = fileName;
		String rst = readLineFromSD(context);
		SDLogger.fileName = "thisPhoneNo.txt";
		return rst;
	}

	public static void writeFileToSD(String s, Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		settings.edit().putString(fileName, s).commit();
	}

	public static String readLineFromSD(Context context) {
		String rst = "";

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key reads as an empty string, never null.
		rst = settings.getString(fileName, "");

		return rst;
	}
}
