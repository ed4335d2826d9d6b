/*
 * Checks which phone numbers in the device contacts a remote service recognises, and stores the
 * matches in default shared preferences. checkInterAcc2 reads every phone row on a background
 * thread. It normalises each number with condition and the prefix helpers, then sends the numbers
 * in comma-separated batches through isInnet and RequestSipServer. Numbers answered with Y are
 * collected and, once every batch is answered, written under the keys number and pnp after the
 * service's cached lists are reset. The caller's progress dialog is dismissed when the thread
 * ends.
 */
package com.caltavex.obj;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

public class InterCall {

	private String THIS_FILE = "INTER CALL";

	private String SIP_SERVER_PATH = "";

	/**
	 * Country code read from preferences under country_code; it replaces the leading 0 of local
	 * numbers.
	 */
	private String ccode = "";

	private Context context;

	/**
	 * Column indexes into selPhoneCols, so their order must match that array.
	 */
	public static final int COL_PHONE_NUMBER = 0;
	public static final int COL_PHONE_NAME = 1;
	public static final int COL_PHONE_LABEL = 2;
	public static final int COL_PHONE_RCID = 3;

	String[] selPhoneCols = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, };

	/**
	 * Service singleton captured once; RequestSipServer reads its service path on every call.
	 */
	private CaltaVexService dss = CaltaVexService.getInstance();

	public InterCall(Context _c) {
		context = _c;
		SIP_SERVER_PATH = CaltaVexService.getInstance().getSIP_SERVER_PATH();
		ccode = SDLogger.readLineFromSD("country_code", context);
	}

	/**
	 * Starts the scan on a new thread and returns at once, so the results arrive in preferences
	 * and not in the return value.
	 */
	public int checkInterAcc2(final ProgressDialog myDialog) {

		// Mutable holder the anonymous thread can reach, since a captured local int would have to
		// be final.
		class Count {
			private int rstCount = 0;

			protected void setCount(int rc) {
				rstCount = rc;
			}

			protected int getCount() {
				return rstCount;
			}
		}

		final Count count = new Count();

		Thread sab = new Thread() {
			public void run() {
				try {

					JSONArray js_number = new JSONArray();
					JSONArray js_pnp = new JSONArray();

					// Rows are ordered by display name, and a number stored in several rows is
					// sent once per row.
					Cursor phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, selPhoneCols, null, null,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

					// Position of the current number in its batch. It is reset to 1 after each
					// send and then incremented, so the first batch holds ten numbers, later
					// batches nine, and the last row sends whatever remains.
					int CCOUNT = 1;

					if (phoneCursor.moveToFirst()) {
						String tmp = "";

						do {

							String phoneNumber = phoneCursor.getString(COL_PHONE_NUMBER);
							phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);

							// The leading + is dropped here, so condition never returns 'a' for
							// these numbers.
							phoneNumber = process_international(phoneNumber);

							String ttttmp = phoneNumber;
							try {
								// A number that does not parse as a long, such as one with * or #,
								// is replaced by the literal D but still sent, so positions stay
								// aligned with the answer.
								Long.parseLong(phoneNumber);
							} catch (Exception e) {
								ttttmp = "D";
							}
							String t2tmp = ttttmp;

							// A number with an international prefix loses it. A local number
							// starting with a single 0 gets ccode in place of the 0; for example,
							// with ccode 44, 07123 becomes 447123.
							boolean condition_c = (condition(t2tmp) != 'z');
							if (condition_c) {
								t2tmp = process_international_prefix(t2tmp);
							} else {
								if (ttttmp.startsWith("0")) {
									t2tmp = ccode + ttttmp.substring(1);
								}
							}
							// tmp builds the batch as a comma-separated list with no leading
							// comma.
							tmp = tmp + (tmp.equals("") ? "" : ",") + t2tmp;

							// numbers are sent to the server in batches
							if (CCOUNT % 10 == 0 || phoneCursor.isLast()) {

								// The answer is matched to the numbers by position, so the server
								// must reply with one value per number, in the same order.
								String[] pnpTmp = isInnet(tmp);
								// "false" means the server gave no answer; the stored lists are kept.
								if ("false".equals(pnpTmp[0])) {
									phoneCursor.close();
									// Abandons the whole scan; the exception is caught below and
									// only logged.
									throw new IllegalStateException("get_inp.jsp gave no answer");
								}
								String[] sTmp = tmp.split(",");
								// The loop follows the answer's length, so it relies on the answer
								// being no longer than the batch.
								for (int i = 0, ii = pnpTmp.length; i < ii; i++) {
									if ("Y".equals(pnpTmp[i])) {
										js_number.put(sTmp[i]);
										js_pnp.put(pnpTmp[i]);
									}
								}
								tmp = "";
								CCOUNT = 1;
							}
							CCOUNT++;
						} while (phoneCursor.moveToNext());
					}
					phoneCursor.close();

					// Both lists are replaced as a whole, dropping matches from earlier scans.
					insert_innet_pool(js_number);

					insert_pnp_pool(js_pnp);

				} catch (Exception e) {
					Log.e(THIS_FILE, "err: " + e.toString());
				} finally {
					// Runs on the worker thread whether the scan finished, threw or was abandoned.
					myDialog.dismiss();
				}
			}
		};
		sab.start();

		return count.getCount();
	}

	/**
	 * An unreachable server yields the single element "false".
	 */
	public String[] isInnet(String sArray) {
		String[] nsArray = RequestSipServer(sArray).split(",");
		return nsArray;
	}

	public String RequestSipServer(String param) {
		String result = "false";
		// The numbers travel in the u query parameter without encoding, while the POST body is an
		// empty form.
		String url = dss.getSERVICE_PATH() + "/get_inp.jsp?pro=hotline81&u=" + param;

		InputStream is = null;
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// http post
			HttpParams httpParameters = new BasicHttpParams();
			// Allows 3 s to connect and 5 s between reads.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

		} catch (Exception e) {
			Log.e("log_tag", "Error in http connection " + e.toString());

		}

		// convert response to string
		try {
			// Also runs after a failed request; with is still null the read throws and is caught,
			// and result stays "false".
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();
			// Lines are joined and trimmed, so a reply arrives as one string such as "Y,N,Y".
			result = sb.toString().trim();

		} catch (Exception e) {
			Log.e("log_tag", "Error converting result " + e.toString());
		}

		return result;
	}

	/**
	 * Classifies the international prefix: a for +, b for 01, d for 00, c for 001, 002 or 005, and
	 * z for none. The checks run in that order and later matches overwrite earlier ones, so 001
	 * gives c rather than d.
	 */
	public char condition(String phoneNumber) {
		char rst = 'z';

		boolean condition_a = phoneNumber.startsWith("+"); // plus
		boolean condition_b = phoneNumber.startsWith("01");

		boolean condition_c = phoneNumber.startsWith("001") || phoneNumber.startsWith("002") || phoneNumber.startsWith("005");
		boolean condition_d = phoneNumber.startsWith("00");

		if (condition_a)
			rst = 'a';
		if (condition_b)
			rst = 'b';
		if (condition_d)
			rst = 'd';
		if (condition_c)
			rst = 'c';

		return rst;
	}

	/**
	 * Strips the prefix that condition found: one char for +, two for 00, and three for 01 or the
	 * c prefixes. For example, 00512 becomes 12 and 0186 becomes 6; z leaves the number unchanged.
	 */
	public String process_international_prefix(String phoneNumber) {
		String svr_prefix = "";
		switch (condition(phoneNumber)) {
		case 'a': // plus
			phoneNumber = svr_prefix + phoneNumber.substring(1);
			break;
		case 'b': // 01
			phoneNumber = svr_prefix + phoneNumber.substring(3);
			break;
		case 'c':
			phoneNumber = svr_prefix + phoneNumber.substring(3);
			break;
		case 'd':
			phoneNumber = svr_prefix + phoneNumber.substring(2);
			break;
		}

		return phoneNumber;
	}

	private void insert_innet_pool(JSONArray js_number) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		// The service's cached copy is reset before the new list is stored.
		CaltaVexService.getInstance().resetJs_number();

		settings.edit().remove("number").commit();
		// The key ends up holding the array's JSON text, for example ["447123"].
		settings.edit().putString("number", js_number.toString()).commit();

	}

	private void insert_pnp_pool(JSONArray js_pnp) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		CaltaVexService.getInstance().resetJs_pnp();

		settings.edit().remove("pnp").commit();
		settings.edit().putString("pnp", js_pnp.toString()).commit();

	}

	/**
	 * Unlike process_international_prefix, only a leading + is removed.
	 */
	private String process_international(String phoneNumber) {
		boolean condition_a = phoneNumber.startsWith("+"); // plus
		if (condition_a) {
			phoneNumber = phoneNumber.substring(1);
		}
		return phoneNumber;
	}
}
