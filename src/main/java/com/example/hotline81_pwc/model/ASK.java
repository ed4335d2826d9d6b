/*
 * Builds the server URLs the app calls. callAPIWithSequence maps a numeric request code to one
 * endpoint. Most codes store the URL in the static whichRequestMethod and then read it back
 * through getAPI_0_requestStr. Codes 90 to 93 return a conference URL directly without touching
 * that field. Callers get the URL as the return value, and the field keeps the last URL chosen by
 * a storing code.
 */
package com.example.hotline81_pwc.model;

public class ASK {
	public static final String PRONAME = "hinet81";
	// The "hotline81.server" system property points every server address at one host.
	public static final String SERVICE_PATH = System.getProperty("hotline81.server", "http://203.0.113.1");

	// --- About API JSP Call Path --------------------------------------------------------------START
	private static final String FLAG = SERVICE_PATH + "/flag.jsp";
	private static final String GET_SIP_INFO = SERVICE_PATH + "/getinfo.jsp";
	private static final String GET_IN = SERVICE_PATH + "/get_inp.jsp";
	private static final String RESET_ACCOUNT = SERVICE_PATH + "/reset_White.jsp";
	private static final String EXTRA = SERVICE_PATH + "/getextra.jsp";
	private static final String LAST_CDR = SERVICE_PATH + "/getlastcdr.jsp";
	private static final String GET_SIP_PEER_PATH = SERVICE_PATH + "/getsippeer2.jsp";
	private static final String GET_BALANCE = SERVICE_PATH + "/getsipbalance.jsp";
	private static final String WHO_IS_CALLER = SERVICE_PATH + "/whoiscaller.jsp";
	private static final String BackCalling_Path = SERVICE_PATH + "/c2c.jsp";

	// --- About APP HotLine --------------------------------------------------------------
	// --START
	public static final String LOGIN = "login";
	public static final String CONTACTS1 = "buyer_contact";
	public static final String CONTACTS2 = "waytuoobj_contact";
	public static final String CONTACTS3 = "zaizuiobj_contact";
	public static final String CONTACTS4 = "dealobj_contact";
	public static final String CONTACTS5 = "yuchiobj_contact";
	public static final String CONTACTS6 = "fendian_contact";
	public static final String CONTACTS7 = "chiuangongstu_contact";

	public static final String CASE1 = "case";
	public static final String CASE2 = "tracking_case";
	public static final String CASE3 = "deal_case";
	public static final String CASE4 = "expired_case";

	/**
	 * These read the same system property as SERVICE_PATH and HOST, so setting it gives the
	 * conference endpoints that same host, with the "/mmeetme/..." paths appended.
	 */
	private static final String CONF_UPDATE_URL = System.getProperty("hotline81.server", "http://203.0.113.3:80") + "/mmeetme/conf_update.php";
	private static final String CONF_CONTROL_URL = System.getProperty("hotline81.server", "http://203.0.113.3:80") + "/mmeetme/conf_control.php";
	private static final String CONF_ADD_URL = System.getProperty("hotline81.server", "http://203.0.113.3:80") + "/mmeetme/conf_add.php";
	private static final String CALL_OPERATOR_URL = System.getProperty("hotline81.server", "http://203.0.113.3:80") + "/mmeetme/call_operator.php";

	/**
	 * Base for the login, contact and case endpoints; HOST_URL ends with a slash, so the names
	 * above are appended to it directly.
	 */
	public static final String HOST = System.getProperty("hotline81.server", "http://203.0.113.2:8080");
	public static final String HOST_URL = HOST + "/cchouseweb/";
	// --END

	// 取得 HotLine API 呼叫路徑
	public static String callAPIWithSequence(int which) {
		// Stays empty for codes with no case (for instance 10, 11, 20 or negatives), so such calls
		// return "" and leave whichRequestMethod as it was.
		String path = "";

		switch (which) {

		case 0:
			// Each storing case writes the endpoint into the shared field first and only then
			// reads it back, so the order of these two lines matters.
			whichRequestMethod = HOST_URL + LOGIN;
			path = getAPI_0_requestStr();
			break;
		case 1:
			whichRequestMethod = HOST_URL + CONTACTS1;
			path = getAPI_0_requestStr();
			break;
		case 2:
			whichRequestMethod = HOST_URL + CONTACTS2;
			path = getAPI_0_requestStr();
			break;
		case 3:
			whichRequestMethod = HOST_URL + CONTACTS3;
			path = getAPI_0_requestStr();
			break;
		case 4:
			whichRequestMethod = HOST_URL + CONTACTS4;
			path = getAPI_0_requestStr();
			break;
		case 5:
			whichRequestMethod = HOST_URL + CONTACTS5;
			path = getAPI_0_requestStr();
			break;
		case 6:
			whichRequestMethod = HOST_URL + CONTACTS6;
			path = getAPI_0_requestStr();
			break;
		case 7:
			whichRequestMethod = HOST_URL + CONTACTS7;
			path = getAPI_0_requestStr();
			break;
		case 8:
			// Codes 8, 9 and 12 to 19 use the JSP endpoints under SERVICE_PATH rather than
			// HOST_URL.
			whichRequestMethod = EXTRA;
			path = getAPI_0_requestStr();
			break;
		case 9:
			whichRequestMethod = WHO_IS_CALLER;
			path = getAPI_0_requestStr();
			break;
		case 12:
			whichRequestMethod = GET_IN;
			path = getAPI_0_requestStr();
			break;
		case 13:
			whichRequestMethod = RESET_ACCOUNT;
			path = getAPI_0_requestStr();
			break;
		case 14:
			whichRequestMethod = GET_SIP_INFO;
			path = getAPI_0_requestStr();
			break;
		case 15:
			whichRequestMethod = GET_SIP_PEER_PATH;
			path = getAPI_0_requestStr();
			break;
		case 16:
			whichRequestMethod = BackCalling_Path;
			path = getAPI_0_requestStr();
			break;
		case 17:
			whichRequestMethod = GET_BALANCE;
			path = getAPI_0_requestStr();
			break;
		case 18:
			whichRequestMethod = LAST_CDR;
			path = getAPI_0_requestStr();
			break;
		case 19:
			whichRequestMethod = FLAG;
			path = getAPI_0_requestStr();
			break;
		case 21:
			whichRequestMethod = HOST_URL + CASE1;
			path = getAPI_0_requestStr();
			break;
		case 22:
			whichRequestMethod = HOST_URL + CASE2;
			path = getAPI_0_requestStr();
			break;
		case 23:
			whichRequestMethod = HOST_URL + CASE3;
			path = getAPI_0_requestStr();
			break;
		case 24:
			whichRequestMethod = HOST_URL + CASE4;
			path = getAPI_0_requestStr();
			break;
		// Returns before reaching the shared field, so after these calls getAPI_0_requestStr still
		// reports the URL of the previous storing code.
		case 90:
			return CONF_UPDATE_URL;// conf_update.php
		case 91:
			return CONF_CONTROL_URL;// conf_control.php
		case 92:
			return CONF_ADD_URL;// conf_add.php
		case 93:
			return CALL_OPERATOR_URL;// call_operator.php
		default:
			break;
		}

		return path;
	}

	/**
	 * Shared by all callers; it starts empty, so getAPI_0_requestStr returns "" until a storing
	 * code has been requested.
	 */
	private static String whichRequestMethod = "";

	public static String getAPI_0_requestStr() {
		return whichRequestMethod;
	}
}
