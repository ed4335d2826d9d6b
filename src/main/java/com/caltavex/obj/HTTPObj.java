/*
 * Performs a blocking HTTP GET and returns the whole response body as one string, or null on any
 * failure. Only URLs that start with the plain http scheme are fetched; any other URL returns null
 * without a request. The two-argument overload fills in a 7000 ms timeout.
 */
package com.caltavex.obj;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class HTTPObj {
	public static Context context;

	public static String sendGetRequest(final String url, final String requestText, final int timeout) {
		String data = null;
		// Any other scheme, including https, leaves data null and opens no connection.
		boolean flag = url.startsWith("http://");
		try {
			if (flag) {
				StringBuffer sb = new StringBuffer();
				String currentUrl = url;
				if (requestText != null && requestText.length() > 0) {
					// requestText is appended as the query string exactly as given, with no
					// encoding; for example, url "u" and text "a=1" give "u?a=1".
					currentUrl = currentUrl + "?" + requestText;
					Log.e("*^*-->", currentUrl);
				}
				URL obj = new URL(currentUrl);

				URLConnection conn = obj.openConnection();
				// The same timeout in milliseconds applies both to connecting and to each read.
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.setDoOutput(false);

				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				// readLine drops line breaks, so a multi-line body comes back joined with no
				// separators.
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
				rd.close();
				data = sb.toString();
				// Only one leading bracket is removed; any trailing bracket stays in the result.
				if (data.startsWith("["))
					data = data.substring(1);
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, so the caller sees null.
			e.printStackTrace();
		}
		return data;
	}

	public static String sendGetRequest(final String url, final String requestText) {
		return sendGetRequest(url, requestText, 7000);
	}

}
