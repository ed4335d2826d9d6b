/*
 * Acts as a process-wide client for a calling service, reached only through getInstance. The
 * constructor loads the context, preferences, stored phone number, country code and SIM serial
 * (init), picks a product profile from the network country, and then builds every endpoint URL
 * from that profile (setFields). Most network methods follow the same order: checkICCID, then
 * isConnect, then a GET through HTTPObj.sendGetRequest. Each request is signed with an MD5 of the
 * full phone number and the SIM-derived identifier. Several fields carry state from one call to
 * the next: checkey and checkOutKey are consumed by Recharge, resend is set by getResend and
 * cleared by getSIPPeer, and the JSON number caches are filled lazily.
 */
package com.caltavex.obj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltavex.obj.ProductFactory.ProductType;
import com.caltavex.obj.product.IProduct;
import com.example.hotline81_pwc.model.ASK;
import com.example.hotline81_pwc.model.logic.Connect;
import com.example.hotline81_pwc.model.logic.IConnect;
import com.example.hotline81_pwc.model.persistence.pojo.User;
import com.example.hotline81_pwc.model.util.DBAdapter;
import com.example.hotline81_pwc.model.util.Md5;
import com.example.hotline81_pwc.model.util.SipProfile;
import com.example.hotline81_pwc.ui.Dialer;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.galnotia.R;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds Android UI helpers (toasts, dialogs, dialing, sound) next to the network calls, so many
 * methods must run where dialogs and toasts can be shown.
 */
public class CaltaVexService {
	/**
	 * Starts as taiwan so the field initializers below can resolve a profile; the constructor
	 * replaces it from the network country before setFields runs.
	 */
	private ProductType product_type = ProductType.taiwan;
	protected static final String THIS_FILE = "CaltaVex Service";
	private static CaltaVexService instance = null;
	private Context context;
	private SharedPreferences prefs;
	public static final String IS_TAIWAN_USER = "isTaiwanUser";
	public static boolean isDebug = false;
	public static List activityList = new ArrayList<>();
	public static Intent calling = null;
	private Activity activity;
	private String product = "hinet81";
	private String imsi;
	private String imei;
	private String tel;
	private String deviceid;
	private String balance;
	/**
	 * Instance initializers run before the constructor body, so this and every URL built from it
	 * first hold the default profile's values, until setFields rebuilds them.
	 */
	private IProduct proClass = ProductFactory.getInstance().getProdurct(product_type);
	private String SIP_SERVER_PATH = proClass.getSipUrl();
	private String SIP_SERVER_PORT = proClass.getSipPort();
	/**
	 * Filled from getSipUrl exactly like SIP_SERVER_PATH, so the two getters return the same
	 * value.
	 */
	private String SIP_SERVER_WHOLE_PATH = proClass.getSipUrl();

	private String SERVICE_PATH = proClass.getServiceUrl();
	private String WEB_SERVER_PATH = proClass.getWebUrl();
	public static float LOW_BALANCE = 100F;
	private String PAYMENTPATH = proClass.getPaymentUrl();
	private int Icon = proClass.getIcon();
	private int AppName = proClass.getApp_name();
	private String PackageName = proClass.getPackageName();
	/**
	 * Fixed value, read only through getDialWay.
	 */
	private String DialWay = "bc";

	/**
	 * Every SERVICE_PATH endpoint here is reassigned in setFields, so a path change made only on
	 * this line stops applying once the constructor finishes.
	 */
	private String CHECK_PASSWORD = SERVICE_PATH + "/recharge.jsp";
	private String GET_SIP_BALANCE = SERVICE_PATH + "/getsipbalance.jsp";
	private String GET_SIP_INFO = SERVICE_PATH + "/getinfo.jsp";
	private String GET_SIP_PEER_PATH = SERVICE_PATH + "/getsippeer2.jsp";
	private String RECHARGE_PATH = SERVICE_PATH + "/recharge_hotline81";
	private String WEB_SET_CALLPLAN = SERVICE_PATH + "/setcallplan.jsp";
	private String WEB_SHOP_PATH = SERVICE_PATH + "/paypal_hinet81/recharge_hotline81.jsp";
	private String BackCalling_Path = SERVICE_PATH + "/c2c.jsp";
	private String CallThrou_Path = SERVICE_PATH + "/sdial.jsp";
	private String Carrier_Path = SERVICE_PATH + "/setcarrier.jsp";
	private String LAST_CDR = SERVICE_PATH + "/getlastcdr.jsp";
	private String WHO_IS_CALLER = SERVICE_PATH + "/whoiscaller.jsp";
	private String InLineCalleList = SERVICE_PATH + "/info/get01.jsp";
	
	private String WEB_PRICE_VIEW_MENU = WEB_SERVER_PATH + "/rates.aspx";
	private String WEB_PDCT = WEB_SERVER_PATH + "/product_use.html";
	private String WEB_OPR_MENU = WEB_SERVER_PATH + "/help.html";
	private String WEB_TERM = WEB_SERVER_PATH + "/main_UserTeams.html";
	private String WEB_GROUP = WEB_SERVER_PATH + "/sys/group.ashx";
	/**
	 * The base comes from the system property when set, otherwise from the literal fallback;
	 * setFields recomputes this and LIST_DIDQUERY the same way.
	 */
	private String LIST_URL = System.getProperty("hotline81.server", "http://203.0.113.186") + "/cdr/cdr.aspx";
	private String LIST_DIDQUERY = System.getProperty("hotline81.server", "http://203.0.113.186") + "/cdr/didquery.aspx";
	/**
	 * setFields never reassigns DIDBUY_URL, so it keeps this initializer value for the life of the
	 * singleton.
	 */
	private String DIDBUY_URL = System.getProperty("hotline81.server", "http://203.0.113.186:8888") + "/set_did.aspx";
	private String PAYMENT_PATH = PAYMENTPATH + "/default.aspx";

	/**
	 * Target of sendForm; its base comes from the profile's apply-send URL, not from SERVICE_PATH.
	 */
	private String SEND_APPLY_FORM = proClass.getApplySendUrl()+"/Public/sms_post.ashx";
	/**
	 * Never set to true anywhere in this class; only isAllowAddAcc reads it.
	 */
	private boolean isAllowAddAcc = false;
	private String reseller = "";
	private String versionCode = "";
	/**
	 * js_number and js_pnp are parallel arrays parsed from the preference strings "number" and
	 * "pnp"; getPNP pairs them by index. null means not loaded yet, and resetJs_number or
	 * resetJs_pnp force a re-read.
	 */
	private JSONArray js_number = null;
	private JSONArray js_pnp = null;
	/**
	 * Holds md5(fullTel#imei) after getResend; sendForm adds it as the resend parameter while it
	 * is non-null, and getSIPPeer clears it after a request.
	 */
	private String resend = null;
	/**
	 * Set by getInfo(String) and then sent as &s= by every later getInfo() call until it is
	 * replaced, because nothing resets it.
	 */
	private String sip_id = "" ;	
	/**
	 * checkey and checkOutKey are one-shot inputs to Recharge; its finally block nulls both, so
	 * each value is used by exactly one request.
	 */
	private String checkey = null;
	private String checkOutKey = null;
	/**
	 * Amount that Recharge maps to its o parameter and, without a checkout key, sends as c.
	 */
	public int recharge =0;

	/**
	 * init must run first because the TelephonyManager lookup below needs context.
	 */
	private CaltaVexService()
	{
		init();
		TelephonyManager mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String CARRIER_COUNTRY =  mgr.getNetworkCountryIso();
		
		// The ISO code is compared case-insensitively: "tw" selects taiwan, and any other value
		// (for example "jp", or an empty string with no network) selects japan.
		if (CARRIER_COUNTRY.toUpperCase().equals("TW")){
			product_type = ProductType.taiwan;
		}else{
			product_type = ProductType.japan;
		}
		

		// Must follow the product choice above, because it re-resolves the profile and rebuilds
		// every URL from it.
		setFields();
	}

	public String getReseller() {
		return reseller;
	}

	/**
	 * Safe to call repeatedly: context and prefs are filled once, while tel, ccode and imei are
	 * re-read on every call. getWholeTelNo calls this, so imei is reset to the SIM serial each
	 * time the full number is built.
	 */
	public void init(){
		if(context == null){
			context = MyApp.getContext();
		}
		if(prefs == null){
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// Reads the stored phone number on each call, so a number saved later is picked up by the
		// next getWholeTelNo.
		tel = prefs.getString(User.USER_TEL, null);
		ccode = SDLogger.readLineFromSD("country_code",context);
		// This overwrites any value that checkICCID or setImei put into imei. In an expression, an
		// imei read before a getWholeTelNo call can therefore differ from one read after it.
		imei = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
		// An empty string marks the version as not yet loaded, so the package lookup happens once;
		// if the lookup fails, it is retried on the next init.
		if(versionCode.equals("")){
			try {
				versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Re-resolves the profile for product_type and recomputes every derived URL except DIDBUY_URL.
	 * It also saves the taiwan or not-taiwan flag to preferences. Only the constructor calls it.
	 */
	private void setFields(){
		proClass = ProductFactory.getInstance().getProdurct(product_type);
		SIP_SERVER_PATH = proClass.getSipUrl();
		SIP_SERVER_PORT = proClass.getSipPort();
		SIP_SERVER_WHOLE_PATH = proClass.getSipUrl();
		SERVICE_PATH = proClass.getServiceUrl();
		WEB_SERVER_PATH = proClass.getWebUrl();
		PAYMENTPATH = proClass.getPaymentUrl();
		Icon = proClass.getIcon();
		AppName = proClass.getApp_name();
		PackageName = proClass.getPackageName();

		CHECK_PASSWORD = SERVICE_PATH + "/recharge.jsp";
		GET_SIP_BALANCE = SERVICE_PATH + "/getsipbalance.jsp";
		GET_SIP_INFO = SERVICE_PATH + "/getinfo.jsp";
		GET_SIP_PEER_PATH = SERVICE_PATH + "/getsippeer2.jsp";
		RECHARGE_PATH = SERVICE_PATH + "/recharge_hotline81";
		WEB_SET_CALLPLAN = SERVICE_PATH + "/setcallplan.jsp";

		// The device locale only affects the shop page for the non-taiwan profile.
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		Locale l = config.locale;		
		// taiwan always gets the _tw shop page. Otherwise a locale country of "JP" gets the plain
		// page and any other country the _en page; for example japan with en_US gives
		// recharge_hotline81_en.jsp.
		if (product_type == ProductType.taiwan){
			WEB_SHOP_PATH = SERVICE_PATH + "/paypal_hinet81/recharge_hotline81_tw.jsp";
		}else{

			if(l.getCountry().toLowerCase().equals("jp"))
				WEB_SHOP_PATH = SERVICE_PATH + "/paypal_hinet81/recharge_hotline81.jsp";
			else
				WEB_SHOP_PATH = SERVICE_PATH + "/paypal_hinet81/recharge_hotline81_en.jsp";
		}
		BackCalling_Path = SERVICE_PATH + "/c2c.jsp";
		CallThrou_Path = SERVICE_PATH + "/sdial.jsp";
		Carrier_Path = SERVICE_PATH + "/setcarrier.jsp";
		LAST_CDR = SERVICE_PATH + "/getlastcdr.jsp";
		WHO_IS_CALLER = SERVICE_PATH + "/whoiscaller.jsp";
		InLineCalleList = SERVICE_PATH + "/info/get01.jsp";

		// The price page picks a _tw variant the same way; getWEB_PRICE_VIEW_MENU later adds the
		// locale country as l.
		if (product_type == ProductType.taiwan){
			WEB_PRICE_VIEW_MENU = WEB_SERVER_PATH + "/rates_tw.aspx";
		}else{
			WEB_PRICE_VIEW_MENU = WEB_SERVER_PATH + "/rates.aspx";
		}
		
		WEB_PDCT = WEB_SERVER_PATH + "/product_use.html";
		WEB_OPR_MENU = WEB_SERVER_PATH + "/help.html";
		WEB_TERM = WEB_SERVER_PATH + "/main_UserTeams.html";
		WEB_GROUP = WEB_SERVER_PATH + "/sys/group.ashx";
		LIST_URL = System.getProperty("hotline81.server", "http://203.0.113.186") + "/cdr/cdr.aspx";
		LIST_DIDQUERY = System.getProperty("hotline81.server", "http://203.0.113.186") + "/cdr/didquery.aspx";
		PAYMENT_PATH = PAYMENTPATH+"/default.aspx";

		SEND_APPLY_FORM = proClass.getApplySendUrl()+"/Public/sms_post.ashx";
		// commit writes synchronously, so the flag is stored before the constructor returns.
		if (product_type == ProductType.taiwan){
			prefs.edit().putBoolean(IS_TAIWAN_USER, true).commit();
		}else{
			prefs.edit().putBoolean(IS_TAIWAN_USER, false).commit();
		}
	}





	/********************************obtain Obj Methods********************************/
	public static CaltaVexService getInstance()
	{

		// Lazy and unsynchronized: the first caller runs the constructor, which needs
		// MyApp.getContext to be available and a network country from TelephonyManager.
		if ( instance == null )
		{
			instance = new CaltaVexService();
		}
		return instance;
	}

	/********************************Private Methods********************************/
	private String ccode;
	private String password;
	/**
	 * Refreshes state through init, then drops at most one leading zero from the stored number and
	 * prefixes the country code. For example, ccode "886" and tel "0912345678" give
	 * "886912345678". A null stored number makes startsWith throw a NullPointerException.
	 */
	private String getWholeTelNo()
	{
		init();
		String wholeNo = ccode+(tel.startsWith("0")?tel.substring(1):tel);
		return wholeNo;
	}
	/********************************Public Methods********************************/
	public void scan_contacts() {
		if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if( isConnect() ) {
			ProgressDialog myDialog = ProgressDialog.show(context, "\u7db2\u5167\u4e92\u64a5\u6e05\u55ae", "Please Wait ... ...", true);
			try
			{
				String nu_list = prefs.getString("number", "");

				if(nu_list == null || nu_list.equals("")) {
					InterCall ic = new InterCall(context);
					ic.checkInterAcc2(myDialog);
				}
			}catch (Exception ex)
			{ 
				ex.printStackTrace();
			}finally {
				myDialog.dismiss();
			}
		}
	}

	/**
	 * The dialed number is normalized first: separators removed, international forms rewritten to
	 * 002, then 002 stripped and 81 turned into national form. Each cached number that starts with
	 * the current country code is rewritten the same way before an exact comparison. Any element
	 * that throws is skipped.
	 */
	public boolean checkIsMofree(String number){
		String s = minus002(process_international_prefix(PhoneNumberUtils.stripSeparators(number)));
		if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(js_number == null){
			try{
				// An empty or malformed preference fails to parse and falls back to an empty
				// array, so the loop finds nothing and the method returns false.
				js_number = new JSONArray(prefs.getString("number", ""));
				Log.e("js_number", "-->"+js_number.toString());
			}catch(Exception e){
				js_number = new JSONArray();
			}
		}

		if(js_pnp == null){
			try{
				js_pnp = new JSONArray(prefs.getString("pnp", ""));
				Log.e("js_pnp", "-->"+js_number.toString());
			}catch(Exception e){
				js_pnp = new JSONArray();
			}
		}

		for(int i=0,ii=js_number.length();i<ii;i++){
			try {
				String tmp_number = js_number.getString(i);
				// National rewrite of stored numbers: for 81, 86, 886 and 66 the code is replaced
				// by "0", and for 1 it is replaced by "1". For example, with ccode "886",
				// "886912345678" becomes "0912345678".
				if (tmp_number.startsWith(ccode)){
					if ((ccode.equals("81")) || (ccode.equals("86")) || (ccode.equals("886")) || ccode.equals("66")) {
						tmp_number = "0"+tmp_number.replaceFirst(ccode,"");
					}
					if (ccode.equals("1")) {
						tmp_number = "1"+tmp_number.replaceFirst(ccode,"");
					}				
				}
				if(tmp_number.equals(s))
					return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Uses the same normalization as checkIsMofree, but compares against the stored numbers
	 * exactly as cached, with no country-code rewrite. It returns the pnp entry at the matching
	 * index, or "" when nothing matches.
	 */
	public String getPNP(String phoneNumber){
		String s = minus002(process_international_prefix(PhoneNumberUtils.stripSeparators(phoneNumber)));
		if(js_number == null){
			try{
				js_number = new JSONArray(prefs.getString("number", ""));
			}catch(Exception e){
				js_number = new JSONArray();
			}
		}
		if(js_pnp == null){
			try{
				js_pnp = new JSONArray(prefs.getString("pnp", ""));
			}catch(Exception e){
				js_pnp = new JSONArray();
			}
		}
		String pnp = "";
		if(js_number != null && js_number.length()>0){

			for(int i=0,ii=js_number.length();i<ii;i++){

				try {
					if(s.equals(js_number.getString(i))){
						pnp = js_pnp.getString(i);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return pnp;
	}

	/**
	 * Strips a leading "002" and then turns a leading "81" into "0". For example, "00281312345678"
	 * becomes "81312345678" and then "0312345678".
	 */
	public String minus002(String number){
		if(number.startsWith("002")){
			number = number.substring(3);
		}
		if(number.startsWith("81")){
			number = "0"+number.substring(2);
		}
		return number;
	}
	/**
	 * All four flags are tested on the input before any rewrite, so only one rewrite applies. "+81
	 * 3..." becomes "00281 3...". "011..." and "001"/"002"/"005" forms drop three characters, so
	 * "00181..." becomes "00281...". Any other "00" form drops two, so "0081..." becomes
	 * "00281...". National numbers such as "0312..." pass through unchanged.
	 */
	public String process_international_prefix(String phoneNumber){
		//now process the prefix 
		String svr_prefix = "002";
		boolean condition_a = phoneNumber.startsWith("+");
		boolean condition_b = phoneNumber.startsWith("01");
		boolean condition_d = phoneNumber.startsWith("00");
		boolean condition_c = phoneNumber.startsWith("001") || phoneNumber.startsWith("002") || phoneNumber.startsWith("005");
		if (condition_a){
			phoneNumber = svr_prefix + phoneNumber.substring(1);
		}
		if ((condition_b) || (condition_c)){
			phoneNumber = svr_prefix + phoneNumber.substring(3);
		}
		else if (condition_d){
			phoneNumber = svr_prefix + phoneNumber.substring(2);
		}
		return phoneNumber;
	}
	/**
	 * Loads ccode only if it is missing and returns the number untouched.
	 */
	public String process_local(String phoneNumber){
		if(ccode == null || ccode.equals("")){
			ccode = SDLogger.readLineFromSD("country_code",context);
		}
		return phoneNumber;
	}
	/**
	 * Signs product#imei#fullTel#destination with MD5 and sends it to the call-through endpoint.
	 * It returns true only when the trimmed reply is exactly "Y"; offline or on any exception, rtn
	 * stays "" and the result is false.
	 */
	public boolean getCallThrou(String number)
	{
		String rtn = "";
		try
		{
			String s = process_international_prefix(number);
			Log.e(THIS_FILE, "md5("+product+"#"+imei+"#"+getWholeTelNo()+"#"+s+");");
			String sMd5 = md5(product+"#"+imei+"#"+getWholeTelNo()+"#"+s);
			Log.e(THIS_FILE, product+"#"+imei+"#"+getWholeTelNo()+"#"+s+",MD5="+sMd5);
			if( isConnect() ) {
				rtn = (HTTPObj.sendGetRequest(CallThrou_Path, "t="+getWholeTelNo()+"&d="+s+"&p="+product+"&e="+imei+"&m="+sMd5)).trim();
			}
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "setCallThrou:"+ex.toString());
		}
		return rtn.equals("Y");
	}

	/**
	 * Signs only fullTel#imei; number appears in the log line but not in the request. The raw
	 * reply is returned, or "" when offline or on failure.
	 */
	public String getLastCdr(String number)
	{
		String rtn = ""; 
		try
		{
			String sMd5 = md5(getWholeTelNo()+"#"+imei);
			Log.e(THIS_FILE, product+"#"+imei+"#"+getWholeTelNo()+"#"+number+",MD5="+sMd5);
			if( isConnect() ) {
				rtn = HTTPObj.sendGetRequest(LAST_CDR, "e="+imei+"&m="+sMd5+"&t="+getWholeTelNo()+"&did=&pro="+product);
			}
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "getLastCdr:"+ex.toString());
		}
		return rtn;
	} 

	/**
	 * Sends the network operator code (MCC+MNC) and returns the raw reply, or "" when offline or
	 * on failure.
	 */
	public String getInLineCalleeList(){
		String rtn = "";
		TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telManager.getNetworkOperator(); 
		try
		{
			if( isConnect() ) {
				rtn = (HTTPObj.sendGetRequest(InLineCalleList, "p="+operator));
			}
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "getWhoIsCaller:"+ex.toString());
		}
		return rtn;
	}
	/**
	 * Builds the full number from preferences and the SD file directly instead of calling
	 * getWholeTelNo, so init does not run and the imei field is left alone.
	 */
	public String getWhoIsCaller()
	{
		String rtn = "";
		try
		{
			String tel = prefs.getString(User.USER_TEL, null);
			String ccode = SDLogger.readLineFromSD("country_code",context);
			String tel1 = ccode+(tel.startsWith("0")?tel.substring(1):tel);

			if( isConnect() ) {
				rtn = (HTTPObj.sendGetRequest(WHO_IS_CALLER, "t="+tel1+"&pro="+product,2000));
			}
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "getWhoIsCaller:"+ex.toString());
		}
		return rtn;
	}

	/**
	 * The cp value is passed through unchanged. checkICCID runs before the connectivity check, so
	 * a missing identifier returns "" without any network request.
	 */
	public String setCallplan(String sipOrbc)
	{
		String rtn = "";
		try
		{
			if(!checkICCID()) return "";

			if( isConnect() ) {
				rtn = (HTTPObj.sendGetRequest(WEB_SET_CALLPLAN, "t="+getWholeTelNo()+"&e="+imei+"&v="+versionCode+"&cp="+sipOrbc+"&pro="+product));
			}
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "setCallplan:"+ex.toString());
		}
		Log.e(THIS_FILE, "setCallplan = "+rtn);
		if(rtn.toUpperCase().indexOf("ERROR")>0){
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setMessage(context.getString(R.string.callplan_setting_fail));    
			alertDialog.setButton(context.getString(R.string.callLog_delDialog_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { }    
			});
		}
		return rtn;
	}

	/**
	 * resend must be set before sendForm so the form request carries the resend parameter. Only
	 * the phone field is filled; the other form fields are sent empty.
	 */
	public String getResend(){
		String rst = "";    
		if(!checkICCID()) return "";

		resend = md5(getWholeTelNo() + "#" + imei);
		rst = sendForm("","","",getWholeTelNo(),"","","","","");
		Log.e(THIS_FILE, "md5("+getWholeTelNo()+"+#+"+imei+")="+rst);
		return rst;
	}
	/**
	 * Parameter order: arg1 id, arg2 name, arg3 addr, arg4 phone, arg5 birth, arg6 sex, arg7
	 * email, arg8 ri, arg9 ca. id, name, addr, sex, email and ri are URL-encoded; phone, birth, ca
	 * and reseller are added as given.
	 */
	public String sendForm(String arg1,String arg2,String arg3, String arg4,String arg5,String arg6,
			String arg7,String arg8,String arg9)
	{
		String rst = "";
		try
		{
			if(!checkICCID()) return "";
			if( isConnect() ) {
				rst = (HTTPObj.sendGetRequest(SEND_APPLY_FORM, "e="+imei+"&os=android"+"&id="+URLEncoder.encode(arg1)+"&phone="+arg4+"&pro="+product
						+"&name="+URLEncoder.encode(arg2)+"&addr="+URLEncoder.encode(arg3)+"&birth="+arg5+"&sex="+URLEncoder.encode(arg6)
						+(resend==null?"":"&resend="+resend)+"&v="+versionCode+"&email="+URLEncoder.encode(arg7)+"&ri="+URLEncoder.encode(arg8)+"&ca="+arg9+"&rs="+reseller));
			}
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "sendForm ex="+ex.toString());
		}
		return rst;
	}

	/**
	 * Steps in order: drop "002", turn a leading "880" into "0" by dropping two characters, then
	 * replace the stored country code with a leading zero. For example, with code "886",
	 * "002886912345678" becomes "886912345678", then "912345678", then "0912345678".
	 */
	public String restoreNumber(String Number)
	{
		if(Number.indexOf("002")==0)
		{
			Number = Number.substring(3); 
		}
		if(Number.indexOf("880")==0)
		{
			Number = Number.substring(2); 
		}
		String CountryCode = SDLogger.readLineFromSD("country_code",context);
		if(Number.indexOf(CountryCode)==0)
		{
			Number = Number.substring(CountryCode.length());
			if(Number.indexOf("0")!=0)
			{
				Number = "0"+Number;
			}
		}
		return Number;
	}



	/**
	 * Every "+" becomes "002". Unless the stored country code is "886", a number with a single
	 * leading zero has that zero replaced by the code. For example, with code "81", "0312345678"
	 * becomes "81312345678"; numbers starting "00" stay as they are.
	 */
	public String fixingNumber(String Number){

		String s = Number.replace("+", "002");

			if(!SDLogger.readLineFromSD("country_code",context).equals("886"))
				if(s.startsWith("0")&&s.indexOf("00")!=0)
				{
					return SDLogger.readLineFromSD("country_code",context)+s.substring(1);
				}
		return s;
	}


	/**
	 * Writes one outgoing call row of type 2. The second put of "new" replaces the first, so new
	 * is stored as 0. A positive callStart gives that date and a duration in whole seconds
	 * (started 30000 ms ago gives 30); zero or less gives the current time and duration 0.
	 */
	public void insertLog(String number,Context c,long callStart)
	{
		ContentValues cv = new ContentValues();
		cv.put("number", number);
		cv.put("new", callStart>0?1:0);
		cv.put("date", callStart>0?callStart:System.currentTimeMillis());
		cv.put("type", 2);
		cv.put("new", 0);		
		cv.put("duration", callStart>0?(System.currentTimeMillis()-callStart)/1000:0);
		DBAdapter database = new DBAdapter(c);
		database.open();
		database.insertCallLog(cv);
		if (database.isOpen()) 
			database.close();
		String msg = "";
		msg += cv.getAsString("number");
		msg += cv.getAsString("new");
		msg += cv.getAsString("date");
		msg += cv.getAsString("type");
		msg += cv.getAsString("new");
		msg += cv.getAsString("duration");

	}

	/**
	 * Reports the network country, operator code, URL-encoded operator name and roaming as 1 or 0,
	 * signed with md5(fullTel#imei). It returns the raw reply, or "" on failure or when offline.
	 */
	private String setCarrier(){
		String rst = "";
		try
		{
			if(!checkICCID()) return "";
			if( isConnect() ) {
				TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				String country = telManager.getNetworkCountryIso();
				String operator = telManager.getNetworkOperator();
				String operatorName =  telManager.getNetworkOperatorName();
				boolean roam = telManager.isNetworkRoaming();
				int i = roam?1:0;
				operatorName = URLEncoder.encode(operatorName,"UTF-8");
				rst = (HTTPObj.sendGetRequest(Carrier_Path,
						"n="+operatorName+"&c="+operator+"&w="+country+"&t="+getWholeTelNo()+"&e="+imei.trim()+"&pro="+product
						+"&roam="+i+"&v="+versionCode+"&m="+md5(getWholeTelNo()+"#"+imei)));
			}
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "setCarrier:"+ex.toString());
		}
		return rst;
	}

	public void gotoPasscode(Context c){
	}
	/**
	 * Sends the form with the dealer code as ri and the carrier as ca. A reply containing "error"
	 * in any case chooses a dialog or toast by the wording that follows; any other reply goes on
	 * to gotoPasscode.
	 */
	public void NotWL2SMS(Context c, String _dealer_code, String carrier){
		String sRst = sendForm("","","",getWholeTelNo(),"","","",_dealer_code, carrier);
		Log.e("CaltaVexService", "rst = "+sRst);
		if(sRst!=null && sRst.toLowerCase().indexOf("error")>=0){
			if(sRst.toLowerCase().indexOf("input data wrong")>0){
				AlertDialog dialog = new AlertDialog.Builder(c).create();
				dialog.setMessage(c.getString(R.string.phonenumber_check_error));    
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, c.getString(R.string.confirm_yes),new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					}
				});    
				dialog.show();
			}
			else if(sRst.toLowerCase().indexOf("input product wrong")>0){
				Toast.makeText(c, c.getText(R.string.PrefsFast_ERROR0)+" "+c.getText(R.string.PrefsFast_ERROR1), Toast.LENGTH_LONG).show();
			}
			else if(sRst.toLowerCase().indexOf("not allow resend sms")>0){
				Toast.makeText(c, c.getText(R.string.PrefsFast_ERROR0)+" "+c.getText(R.string.PrefsFast_ERROR2), Toast.LENGTH_LONG).show();
			}
		}
		else{
			gotoPasscode(c);
		}
	}

	/**
	 * Runs the carrier registration until it succeeds once. Boolean.parseBoolean gives false for a
	 * missing or unexpected flag value, so the registration is attempted. An empty or "null" reply
	 * returns without writing the flag, so the next call tries again.
	 */
	public void checkCarrier(Activity a){
		boolean already_set_carrier = true;
		try{
			already_set_carrier = Boolean.parseBoolean(SDLogger.readLineFromSD("already_set_carrier",context));
		}catch(Exception e){
		}
		if(!already_set_carrier){
			String result = setCarrier();
			if(result==null||result.equals("null")||result.equals(""))
				return;
			// A leading "[" is dropped before the keyword checks; for example, "[OK]" becomes
			// "OK]", which contains OK and marks the carrier as set.
			if(result.startsWith("[")){
				result = result.substring(1);
			}
			if(result.toUpperCase().indexOf("OK")<0){

				String floatMSG;
				// With no OK in the reply, the message is chosen by the first keyword found among
				// CODE, CARRIER and ACCOUNT, falling back to a general SIM message. The dialog is
				// built on the Activity passed in, not on the stored context.
				if(result.toUpperCase().indexOf("CODE") > 0){
					floatMSG = context.getText(R.string.check_sim_code).toString();
				}else if(result.toUpperCase().indexOf("CARRIER") > 0){
					floatMSG = context.getText(R.string.check_sim_carrier).toString();
				}else if(result.toUpperCase().indexOf("ACCOUNT") > 0){
					floatMSG = context.getText(R.string.check_sim_account).toString();
				}else{
					floatMSG = context.getText(R.string.check_sim_other).toString();
				}

				DBAdapter db = new DBAdapter(context);
				db.open(); 
				db.close();
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(a);
				alertDialog.setMessage(floatMSG);
				alertDialog.setPositiveButton(context.getText(R.string.ok).toString(), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					}
				});    
				alertDialog.show();
			}
			else{
				// Written only on an OK reply; it is the only thing that stops later calls from
				// registering again.
				SDLogger.writeFileToSD("already_set_carrier", "true", context);
			}
		}
		return;
	}

	/**
	 * Reduces a SIP URI to its user part. The replacements run in order: "<sip:1234@HOST>" becomes
	 * "1234@HOST>", then "1234@HOST", then "1234HOST", and finally "1234" once the SIP server host
	 * is removed. The result stays in sip_id for later calls.
	 */
	public String getInfo(String SIP_ID)
	{
		sip_id = SIP_ID.replace("<sip:", "").replace(">", "").replace("@", "").replace(SIP_SERVER_PATH, "");
		return getInfo();
	}
	/**
	 * Sends the stored sip_id only when it is non-empty, and trims the reply; "" when the
	 * identifier check fails or on an exception.
	 */
	public String getInfo()
	{
		String rst = "";

		try
		{
			if(!checkICCID()) return ""; 
			
			if( isConnect() ) {
				rst = (HTTPObj.sendGetRequest(GET_SIP_INFO, "e="+imei.trim()+"&t="+getWholeTelNo()+"&m="+md5(getWholeTelNo()+"#"+imei)+"&v="+versionCode+
						((!sip_id.equals(""))?"&s="+sip_id:"")+"&pro="+product));
			}
			rst = rst.trim();
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "getInfo 2:"+ex.toString());
		}
		return rst;
	}
	/**
	 * Every request signature goes through this single MD5 helper.
	 */
	private String md5(String s) {
		return Md5.md5(s);
	}

	/**
	 * The k parameter is added only for a key that is non-null, not the text "null" and not empty.
	 * A request exception returns right away, without the formatting step below.
	 */
	public String getSipBalance(String checkKey)
	{
		String rst = "";

		try
		{
			if(!checkICCID()) return "";
			if( isConnect() ) {
				rst = (HTTPObj.sendGetRequest(GET_SIP_BALANCE, "e="+imei+"&m="+md5(getWholeTelNo()+"#"+imei)+"&v="+versionCode
						+"&pro="+product+((checkKey!=null)&&(!checkKey.equals("null"))&&(!checkKey.equals(""))?"&k="+checkKey:"")));
			}
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, ex.toString());
			return rst;
		}
		// A numeric reply is reformatted with one decimal: "123.456" becomes "123.5", and "0.5"
		// becomes ".5" because the pattern has no required integer digit. A non-numeric reply is
		// returned unchanged.
		try{
			rst = new String(new DecimalFormat("#.0").format(Float.parseFloat(rst)));
		}catch (Exception ex )
		{} 

		return rst;
	}

	/**
	 * Returns "0" when the identifier check fails or anything throws, including a null stored
	 * number. Otherwise it returns the trimmed reply with one leading "[" removed, or "" when
	 * offline.
	 */
	public String auto_recharge(){
		String URL = System.getProperty("hotline81.server", "http://203.0.113.186") + "/pay.aspx";
		String result = "";

		try
		{
			if(!checkICCID()) return "0";

			String tel = prefs.getString(User.USER_TEL, null);
			String ccode = SDLogger.readLineFromSD("country_code",context);
			String tel1 = ccode+(tel.startsWith("0")?tel.substring(1):tel);

			if( isConnect() ) {
				result = (HTTPObj.sendGetRequest(URL, "pro="+product+"&t="+tel1));
			}
			result = result.trim();
			if(result.startsWith("["))
				result = result.substring(1);
			Log.e("DSS.auto_recharge", "result="+result);
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, ex.toString());
			result = "0";
		}
		return result;
	}

	/**
	 * Stores the key for the next Recharge call, which sends and then clears it.
	 */
	public String Recharge(String check_Key)
	{
		checkey = check_Key;
		return Recharge();
	}
	/**
	 * Maps the amount to o: 100 and 300 give 1, 500 gives 2, 1000 gives 3, and any other value
	 * keeps 1. For example, recharge 500 with no checkout key sends o=2 and c=500.
	 */
	public String Recharge()
	{
		int itmp = 1;
		if(recharge == 100)
			itmp = 1;
		else if(recharge == 300)
			itmp = 1;
		else if(recharge == 500)
			itmp = 2;
		else if(recharge == 1000)
			itmp = 3;
		String rst = "";

		try
		{
			if(!checkICCID()) return "";

			StringBuilder tmpCheckOut = new StringBuilder();
			// With a checkout key the amount is replaced by c=0 and the key is sent as p.
			if(checkOutKey != null)
			{
				tmpCheckOut.append("&c=0&p="+checkOutKey);
			}else
			{
				tmpCheckOut.append("&c="+recharge);
			}
			if( isConnect() ) {
				rst = (HTTPObj.sendGetRequest(RECHARGE_PATH, "e="+imei+"&d="+deviceid+"&o="+itmp+"&v="+versionCode+(checkey==null?"":"&k="+checkey)+tmpCheckOut.toString()));
			}					 
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "Recharge:"+ex.toString());
		}finally
		{
			// Runs even on the early return from checkICCID, so stale keys never carry over to the
			// next recharge.
			checkey = null;
			checkOutKey = null;
		}
		return rst;
	}
	/**
	 * The password is kept in the field, so later calls to getSIPPeer() reuse it; null is stored
	 * as "".
	 */
	public String getSIPPeer(String pwd)
	{
		password = pwd;
		if(password == null) password = "";
		return getSIPPeer();
	}
	/**
	 * Sends the stored password URL-encoded together with the FB_SHARE_POST_ID preference. When
	 * online it clears resend after the request, so a later sendForm no longer adds the resend
	 * parameter.
	 */
	public String getSIPPeer()
	{
		String rst = ""; 
		try
		{
			if(!checkICCID()) return "";
			if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String fb = prefs.getString("FB_SHARE_POST_ID", "");
			if( isConnect() ) {
				rst = (HTTPObj.sendGetRequest(GET_SIP_PEER_PATH, "t="+getWholeTelNo()+"&e="+imei+"&d="+deviceid+"&p="+URLEncoder.encode(password)+"&v="+versionCode+"&pro="+product+"&fb="+fb));
				if (resend != null){
					resend = null;
				}
			}
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "getSIPPeer:"+ex.toString());
		}
		return rst;
	}

	/**
	 * Sets both one-shot keys before Recharge, which then sends c=0 and the checkout key as p.
	 */
	public String checkOut (String CheckOutKey,String Checkey){
		checkOutKey = CheckOutKey;
		checkey = Checkey;
		return Recharge();
	}
	/**
	 * Uses the recharge endpoint with fixed o=-2, c=0 and an empty k, sending only the URL-encoded
	 * password and device data.
	 */
	public String checkPassword (String password){
		String rst = "";    

		try
		{
			if(!checkICCID()) return "";
			if( isConnect() ) {
				rst = (HTTPObj.sendGetRequest(CHECK_PASSWORD, "o=-2&c=0&k=&e="+imei+"&d="+deviceid+"&v="+versionCode+"&p="+URLEncoder.encode(password)));
			}
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "checkPassword:"+ex.toString());
		}
		return rst;
	}




	/**
	 * While roaming it only shows a toast. Otherwise calls are throttled against tt, the time of
	 * the last callback reply. tt starts at 0, so the first call always passes.
	 */
	public void BackCalling(String number,Context c) {

		TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		boolean i = telManager.isNetworkRoaming();
		if(i){
			showCustomToast(c.getText(R.string.roaming).toString());
		}
		else{
			int interval = 5;
			if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(c);
			try{

				HTTPObj.context=c;
				// Integer division gives whole seconds, and the call goes ahead only when more
				// than 5 have passed: 5.9 s gives 5 and returns silently, 6.2 s gives 6 and
				// proceeds.
				long mill = (System.currentTimeMillis()-tt)/1000;
				if(mill > interval){
				}
				else{
					return;
				}
			}
			catch(Exception ex){
				Log.e(THIS_FILE, "ex.getMessage() == "+ ex.getMessage());
			}
			// The call is logged before the number is rewritten, so the log keeps the number as
			// dialed.
			insertLog(number,context,System.currentTimeMillis());
			// "+" becomes "002". A number that is not international, is longer than six
			// characters, does not start with 886 and starts with 0 gets its zero replaced by 886.
			// For example, "0912345678" becomes "886912345678"; "123456" stays as it is.
			String s = number.replace("+", "002");

			if(!s.startsWith("002")){
				if(s.length()>6 &&!s.startsWith("886"))
				{
					if(s.startsWith("0"))
					{
						s = "886"+s.substring(1);
					}
				}  
			}
			setBackCalling(s);
		}
	}

	private long tt;
	/**
	 * Sends the callback request asynchronously through Connect and handles the result in the
	 * IConnect callbacks. It uses its own local copies of the SIM serial, country code and version
	 * name rather than the fields. goOutNumber is saved right after the request is started,
	 * whatever the outcome.
	 */
	public void setBackCalling(String number) {

		try{     

			TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String operator = telManager.getNetworkOperator(); 
			if( isConnect() ) {
				try
				{
					String imei = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
					String _tel = prefs.getString(User.USER_TEL, null);
					String ccode = SDLogger.readLineFromSD("country_code",context);
					String tel1 = ccode+(_tel.startsWith("0")?_tel.substring(1):_tel);

					// Signature over product#simSerial#fullTel#number. It is built from the local
					// SIM serial, so checkICCID's padded fallback is not used here.
					String sMd5 = md5(product+"#"+imei+"#"+tel1+"#"+number);
					PackageManager pm= context.getPackageManager();
					PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
					String versionCode = pi.versionName;
					Log.e(THIS_FILE, product+"#"+imei+"#"+tel1+"#"+number+",MD5="+sMd5);

					RequestParams apiParams = new RequestParams(); 
					apiParams.put("c", tel1); 
					apiParams.put("t", number);
					apiParams.put("ca", operator); 
					apiParams.put("m", sMd5); 
					apiParams.put("v", versionCode); 
					apiParams.put("pro", "hinet81"); 
					Connect connect = new Connect(new IConnect(){
						@Override
						public void onSuccess(String rst) {
							String s = rst.trim();
							if(s!=null)
							{
								// Stamping tt on any reply starts the throttle window that
								// BackCalling checks.
								tt = System.currentTimeMillis();
								prefs.edit().putString("calling_session_number", number).commit();
								// Reply handling: "CALLING" shows a toast, sets "enabled" and
								// plays the ringtone twice. "ERROR" and "ERRORNC" each show their
								// own message; any other reply counts as a server error.
								if(s.equals("CALLING")){
									showCustomToast(context.getText(R.string.Dialer_dial_calling).toString()+"\n"+
											"        "+number+"  \n        \u96fb\u8a71\u97ff\u6642\u8acb\u63a5\u8d77\u4f86!");
									prefs.edit().putBoolean("enabled", true).commit();
									playSound(2,context);
								}
								else if(s.equals("ERROR")){
									showCustomToast(context.getText(R.string.Dialer_dial_error).toString());
								}
								else if(s.equals("ERRORNC")){
									TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
									AlertDialog dialog = new AlertDialog.Builder(context).create();
									dialog.setMessage(context.getText(R.string.error_nc)+telManager.getNetworkOperatorName()+"?");   
									dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.ok),new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which) {
										}
									});    
									dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel),new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which) {
										}
									});    
									dialog.show();
								}
								else{
									showCustomToast(context.getText(R.string.Dialer_dial_server_error).toString());
								}
							}
							else{
								showCustomToast(context.getText(R.string.Dialer_dial_server_error)+",rst="+s);
							}
						}

						@Override
						public void onFailure()
						{
							AlertDialog dialog = new AlertDialog.Builder(context).create();
							dialog.setMessage("\u547c\u53eb\u64a5\u865f\u5931\u6557\uff0c\u8acb\u78ba\u5b9a\u60a8\u5df2\u958b\u901a\uff0c\u4e26\u80fd\u6b63\u78ba\u9023\u7d50\u81f3\u7db2\u8def!");    
							dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
								}
							});    

							Toast.makeText(context, "\u547c\u53eb\u64a5\u865f\u5931\u6557\uff0c\u8acb\u78ba\u5b9a\u60a8\u5df2\u958b\u901a\uff0c\u4e26\u80fd\u6b63\u78ba\u9023\u7d50\u81f3\u7db2\u8def!", Toast.LENGTH_LONG).show();
							// Falls back to an ordinary call, turning 886 back into national form:
							// "886912345678" becomes "0912345678".
							dialGSM(number.startsWith("886")?"0"+number.substring(3):number, context);
						}
					});
					// The callback URL comes from ASK, not from SERVICE_PATH.
					String urlString = ASK.callAPIWithSequence(16);
					Log.d("url", "urlString = " + urlString);
					Log.d("url", "apiParams = " + apiParams.toString());
					connect.link(urlString,apiParams);
				}
				catch(Exception ex)
				{
					Toast.makeText(context, "\u76ee\u524d\u9023\u7d50\u4f3a\u670d\u5668\u6709\u554f\u984c\uff0c\u8acb\u6aa2\u67e5\u60a8\u7684\u7db2\u8def\u662f\u5426\u901a\u66a2\u2026", Toast.LENGTH_LONG).show();
					dialGSM(number.startsWith("886")?"0"+number.substring(3):number, context);
					Log.e(THIS_FILE, "getInfo 2:"+ex.toString());
				}
				prefs.edit().putString("goOutNumber",number).commit();
			}
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "setBackCalling:"+ex.toString());
		}
	}


	/**
	 * Returns 1 for numbers of at most six characters starting with 2 through 8, otherwise 0. For
	 * example, "23456" gives 1, "1234" gives 0, and "2345678" gives 0.
	 */
	private int getDialType(String numb){
		int i;
		if (numb.length()<=6 &&
				(numb.startsWith("2") ||
						numb.startsWith("3") ||
						numb.startsWith("4") ||
						numb.startsWith("5") ||
						numb.startsWith("6") ||
						numb.startsWith("7") ||
						numb.startsWith("8")))
			i = 1;
		else
			i = 0;
		return i;
	}
	/**
	 * getCT is fixed at false, so this always dials the prefix followed by "," + number + "#".
	 */
	private void callThrough(String numb, String prefix, Context c){
		boolean getCT = false;
		String s = (getCT)?"":","+numb+"#";
		dialGSM(prefix + s, c);
	}


	/**
	 * Sets "enabled" and logs the call before dialing the fixed access number with the destination
	 * appended.
	 */
	private void setBackCallWithGSM(String number,Context c) {
		showCustomToast("\u96fb\u8a71\u63a5\u901a\u4e2d\u6703\u88ab\u5207\u65b7\u518d\u64a5\u5165\uff0c\u8acb\u60a8\u63a5\u807d\u901a\u8a71!");
		prefs.edit().putBoolean("enabled", true).commit();
		insertLog(number,c,System.currentTimeMillis());

		dialGSM("234555,"+number+"#",c);
	}

	/**
	 * ACTION_CALL places the call without the dialer screen. FLAG_ACTIVITY_NEW_TASK lets c be a
	 * non-Activity context such as the application context.
	 */
	public void dialGSM(String number,Context c){
		Uri telUri = Uri.parse("tel:"+number);
		Intent i = new Intent(Intent.ACTION_CALL, telUri);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(i);
	}


	/**
	 * The dialog is built on c, but its button label is read from the singleton's context.
	 */
	public void DebugDialog(String s,Context c) {
		final AlertDialog dd = new AlertDialog.Builder(c).create();
		dd.setMessage(""+s);    
		dd.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.ok).toString(),new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dd.dismiss();
			}
		});    
		dd.show();
	}



	/**
	 * Shorthand for a long toast at the top of the screen.
	 */
	public void showCustomToast(String s){
		int layout = -9;
		showCustomToast(s,Toast.LENGTH_LONG,layout,-9);
	}
	/**
	 * Shows the toast at the top centre, offset by 5 and 150 pixels. If that throws, it retries
	 * with a default toast, and a second failure is swallowed.
	 */
	public void showCustomToast(String s,int time,int layout,int fontColor){

		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try{
			Toast toast = Toast.makeText(context, s, time);
			toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 5, 150);
			toast.setDuration(time);
			toast.show();
		}catch(Exception e){
			try{
				Toast toast = Toast.makeText(context, s, time);
				toast.show();
			}catch(Exception e1){
			}
		}

	}


	/**
	 * Signs with an "x" separator, unlike the "#" used elsewhere. The trimmed, upper-cased reply
	 * is saved to the SD file only when online and the reply is empty or contains M800 or M60.
	 */
	public String getExtraMVPN(){
		String rst = "";
		try
		{
			if(!checkICCID()) return "";

			String MD5 = md5(getWholeTelNo() + "x" +imei);
			if( isConnect() ) {

				rst = HTTPObj.sendGetRequest(SERVICE_PATH+"/getextra.jsp", "t="+getWholeTelNo()+"&e="+imei+"&pro="+product+"&m="+MD5);

			}
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "getExtraMVPN:"+ex.toString());
		}
		if(rst!=null)
			rst = rst.trim().toUpperCase();
		if(isConnect()){
			if(rst!=null&&(rst.equals("")||rst.indexOf("M800")>=0||rst.indexOf("M60")>=0)){
				// "M800" is stored whole. "M800,0912" splits into a user type and a pnp number.
				// "M800," splits to one element because trailing empty strings are dropped, so
				// only the type is stored.
				if(rst.indexOf(",")<0){
					SDLogger.writeFileToSD("MVPNUserType", rst, context);
				}
				else{
					String[] a_status = rst.split(",");
					if(a_status.length == 2){
						SDLogger.writeFileToSD("MVPNUserType", a_status[0], context);
						SDLogger.writeFileToSD("MVPNPnpNumber", a_status[1], context);
					}
					else if(a_status.length == 1){
						SDLogger.writeFileToSD("MVPNUserType", a_status[0], context);
					}
					else{
						SDLogger.writeFileToSD("MVPNUserType", rst, context);
					}
				}
			}
		}
		return rst;
	}

	public void gotoCheckIn(){
	}


	/**
	 * On confirmation it sends the resend request and reports success when the reply contains "OK"
	 * anywhere.
	 */
	public void resendSMS(final Context context){
		final AlertDialog dd = new AlertDialog.Builder(context).create();
		dd.setMessage("sms can resend 3 time only, are you sure?");    
		dd.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.confirm_yes),new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				String rst;
				if(getInstance().getResend().indexOf("OK")>=0)
					rst = context.getString(R.string.PrefsFast_SUCCESS0);
				else
					rst = context.getString(R.string.PrefsFast_ERROR0);
				Toast.makeText(context, rst, Toast.LENGTH_LONG).show();      
			}
		});    
		dd.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.confirm_no),new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dd.dismiss();
			}
		});    
		dd.show();
	}

	/**
	 * Adds the signed parameters from getParam. When the identifier check fails, getParam returns
	 * "" and the URL ends with "?".
	 */
	public String getWEB_Group() {
		String rst = WEB_GROUP + "?"+getParam();
		return rst ;
	}

	/**
	 * Fetches a token, removes its spaces and signs token+fullTel with MD5. Offline, the token
	 * stays "", so only the phone number is hashed.
	 */
	public String getParam(){
		String token ="";
		try
		{
			if(!checkICCID()) return "";
			if( isConnect() ) {
				token = HTTPObj.sendGetRequest(System.getProperty("hotline81.server", "http://hot01.service.example") + "/token.jsp", "");
			}
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "getWEB_Group:"+ex.toString());
		}
		token = token.replace(" ", ""); 
		
		String MD5 = md5(token+getWholeTelNo());
		String rst = "c="+getWholeTelNo()+"&m="+MD5;
		return rst;
	}

	/**
	 * Always reports that no account is present.
	 */
	public boolean isAccountHere(){
		return false;
	}

	/**
	 * Offers check-in or an SMS resend. Cancelling the resend confirmation shows the first dialog
	 * again through _dialog.
	 */
	public void SMShasSend(){
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setMessage(context.getText(R.string.PrefsFast_ERROR2)+","+context.getText(R.string.dialer_account_is_empty));    
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.confirm_yes),new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				gotoCheckIn();
			}
		});    
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.resendSMS),new DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog, int which) {
				final AlertDialog dd = new AlertDialog.Builder(context).create();
				final AlertDialog _dialog = (AlertDialog)dialog;      
				dd.setMessage("sms can resend 3 time only, are you sure?");    
				dd.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.confirm_yes),new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						String rst;
						if(getInstance().getResend().indexOf("OK")>=0)
							rst = context.getString(R.string.PrefsFast_SUCCESS0);
						else
							rst = context.getString(R.string.PrefsFast_ERROR0);
						Toast.makeText(context, rst, Toast.LENGTH_LONG).show();
					}
				});    
				dd.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.confirm_no),new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dd.dismiss();
						_dialog.show();
					}
				});    
				dd.show();
			}
		});    
		dialog.show();
	}

	/**
	 * Routes audio to the earpiece in call mode and then plays the ringtone up to loop times,
	 * sleeping 2 s after each start. This blocks the calling thread, for example up to about 4 s
	 * for loop 2. A true "isRinging" preference stops and releases the player at once, and any
	 * exception ends the loop.
	 */
	public void playSound(int loop,Context c) {
		MediaPlayer mPlayer = MediaPlayer.create(c.getApplicationContext(), R.raw.ringtone);
		AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);

		am.setSpeakerphoneOn(false);
		am.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
		am.setMode(AudioManager.MODE_IN_CALL);
		for (int i=0; i < loop; i++){
			try {
				if(prefs.getBoolean("isRinging", false)){
					mPlayer.stop(); mPlayer.release();
					return;
				}
				mPlayer.start();
				Thread.sleep(2000);
			} catch (Exception e) {
				break;
			}
		}
		// Every exit except the isRinging return ends here, so the player is stopped if still
		// playing and always released.
		if(mPlayer.isPlaying())
		{
			mPlayer.stop();
		}
		mPlayer.release();

	}

	/**
	 * True only when an active network exists, is connected and is available. Every false result
	 * except an exception also shows the no-connection toast, so callers do not need to show their
	 * own.
	 */
	public boolean isConnect()
	{
		boolean rst;
		try
		{
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo info = connManager.getActiveNetworkInfo();
			if(info != null && info.isConnected() ) {
				if (info.isAvailable() == false)
					rst = false;
				else
					rst = true;
			}else
				rst = false;
			if( !rst ) {

				Toast.makeText(context, context.getString(R.string.CaltaVexService_NoConnect), Toast.LENGTH_LONG).show();
			}
		}catch(Exception ex)
		{
			rst = false;
			Log.e(THIS_FILE, "isConnect? ex="+ex.getMessage());
		}
		return rst;
	}

	/**
	 * Makes a blocking POST with an empty form to get_on.jsp, with username appended to the URL
	 * unencoded. It joins the reply lines without separators and returns true only when the body
	 * reads "true" in any case. If the request fails, is stays null and reading fails, so result
	 * stays "false".
	 */
	public boolean isInLine(String username){

		String result = "false";
		String url = SERVICE_PATH+"/get_on.jsp?u="+username;
		InputStream is = null;try {

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch(Exception e) 
		{
			Log.e("log_tag", "Error in http connection "+e.toString());    }
		try 
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line=reader.readLine()) != null)
			{
				sb.append(line);
			}
			is.close(); 
			result = sb.toString();
		}
		catch(Exception e) 
		{   
			Log.e("log_tag", "Error converting result "+e.toString());    
		}return Boolean.valueOf(result);
	}

	/**
	 * Builds a diagnostic dialog row by row: network availability and type, the full phone number,
	 * whether an account exists, and the balance. If any step throws, the dialog still opens with
	 * the rows added so far.
	 */
	public void SystemTesting()
	{


		ScrollView sc = new ScrollView(context);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setVerticalScrollBarEnabled(true);
		try {
			ConnectivityManager CM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (CM == null){
				LinearLayout l2 = new LinearLayout(context);
				l2.setOrientation(LinearLayout.HORIZONTAL);

				TextView tv = new TextView(context);

				tv.setText(context.getText(R.string.system_check_a1) + "  NO " + "\n");
				ImageView iv = new ImageView(context);
				iv.setImageResource(R.drawable.x1a);

				l2.addView(tv);
				l2.addView(iv);
				ll.addView(l2);


			}else{
				NetworkInfo info = CM.getActiveNetworkInfo();
				if (info == null){


					LinearLayout l2 = new LinearLayout(context);
					l2.setOrientation(LinearLayout.HORIZONTAL);

					TextView tv = new TextView(context);

					tv.setText(context.getText(R.string.system_check_a1) + "  NO " + "\n");
					ImageView iv = new ImageView(context);
					iv.setImageResource(R.drawable.x1a);

					l2.addView(tv);
					l2.addView(iv);
					ll.addView(l2);

				}else{

					LinearLayout l2 = new LinearLayout(context);
					l2.setOrientation(LinearLayout.HORIZONTAL);

					TextView tv = new TextView(context);

					tv.setText(context.getText(R.string.system_check_a) + " " + "\n");

					l2.addView(tv);
					ll.addView(l2);

					LinearLayout l21 = new LinearLayout(context);
					l21.setOrientation(LinearLayout.HORIZONTAL);

					TextView tv1 = new TextView(context);

					tv1.setText(context.getText(R.string.system_check_a1) +"\t"+ (info.isAvailable()?"Yes":"No")+ "\n");
					ImageView iv = new ImageView(context);
					iv.setImageResource((info.isAvailable())?R.drawable.v1a:R.drawable.x1a);

					l21.addView(tv1);
					l21.addView(iv);
					ll.addView(l21);

					LinearLayout l22 = new LinearLayout(context);
					l22.setOrientation(LinearLayout.HORIZONTAL);

					TextView tv2 = new TextView(context);

					tv2.setText(context.getText(R.string.system_check_a2) +"\t"+ (info.isAvailable()?"Yes":"No")+ "\n");
					ImageView iv1 = new ImageView(context);
					iv1.setImageResource((info.isAvailable())?R.drawable.v1a:R.drawable.x1a);

					l22.addView(tv2);
					l22.addView(iv1);
					ll.addView(l22);

					LinearLayout l23 = new LinearLayout(context);
					l23.setOrientation(LinearLayout.HORIZONTAL);

					TextView tv3 = new TextView(context);
					tv3.setText(context.getText(R.string.system_check_a3) +"\t"+ info.getTypeName()+ "\n");

					l23.addView(tv3);
					ll.addView(l23);

					LinearLayout l24 = new LinearLayout(context);
					l24.setOrientation(LinearLayout.HORIZONTAL);

					TextView tv4 = new TextView(context);

					tv4.setText(context.getText(R.string.system_check_b) + " " +"\n");

					l24.addView(tv4);
					ll.addView(l24);

					LinearLayout l25 = new LinearLayout(context);
					l25.setOrientation(LinearLayout.HORIZONTAL);

					TextView tv5 = new TextView(context);
					tv5.setText(context.getText(R.string.system_check_b1) +"\t"+ getWholeTelNo()+" " +"\n");

					l25.addView(tv5);
					ll.addView(l25);

					LinearLayout l26 = new LinearLayout(context);
					l26.setOrientation(LinearLayout.HORIZONTAL);

					TextView tv6 = new TextView(context);
					// An account counts as present when getCheckey returns a non-empty account id
					// from the first stored profile.
					tv6.setText("\t\t" + 
							
							(!"".equals(getCheckey())?context.getText(R.string.system_check_b1a):context.getText(R.string.system_check_b1b)) + "\n"
							+"\n");

					ImageView iv2 = new ImageView(context);
					iv2.setImageResource((!"".equals(getCheckey()))?R.drawable.v1a:R.drawable.x1a);


					l26.addView(tv6);
					l26.addView(iv2);
					ll.addView(l26);

					LinearLayout l27 = new LinearLayout(context);
					l27.setOrientation(LinearLayout.HORIZONTAL);

					TextView tv7 = new TextView(context);
					iv2 = null;
					tv7.setText(context.getText(R.string.system_check_b2) +"\t"+ "\n");

					TextView tv21 = new TextView(context);

					// The balance is fetched synchronously only when connected; passing "" leaves
					// out the k parameter.
					if(info.isConnected()){
						tv21.setText("\t" + getSipBalance("") +"\n");
					}else{
						tv21.setText(context.getText(R.string.system_check_a1) +"  NO "+ "\n");
						iv2 = new ImageView(context);
						iv2.setImageResource(R.drawable.x1a);
					}

					l27.addView(tv7);
					l27.addView(tv21);
					if(iv2 !=null)
						l27.addView(iv2);
					ll.addView(l27);
				}
			}
		} catch (Exception ex) {

			Log.e(THIS_FILE, "ex = " + ex.getMessage() );
		}
		sc.addView(ll);
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(context);
		MyAlertDialog.setTitle(R.string.system_check_a);
		MyAlertDialog.setView(sc);
		MyAlertDialog.show();

	}

	/**
	 * Acts only when imei is null. It tries the SIM serial first and uses the device id when the
	 * serial is missing or not 20 characters long. Only if both are unavailable does it show the
	 * reset dialog and return false.
	 */
	private boolean checkICCID(){
		boolean rst = true;
		if(imei==null){
			this.imei = context!=null?((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber():null;
			if(imei==null||imei.length()!=20){
				this.imei = context!=null?((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId():null;
				// pad the device id with "D" to the 20-character ICCID length
				if(imei!=null&&imei.length()!=20){
					// For example, a 15-character device id gets five "D"s appended; an id longer
					// than 20 makes ii negative, so nothing is added.
					int ii = 20-imei.length();
					for(int i = 0;i<ii;i++){
						imei+="D";
					}
				}
				if(imei==null){
					AlertDialog dialog = new AlertDialog.Builder(context).create();
					dialog.setMessage(context.getString(R.string.get_iccid_error));    
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.confirm_yes),new DialogInterface.OnClickListener(){
					    public void onClick(DialogInterface dialog, int which) {
					    	DBAdapter db = new DBAdapter(context);
							db.open(); 
							db.open();
							
							// Confirming the dialog removes every stored account and restarts
							// Dialer with the reboot extra.
							db.deleteAllAccount();
							db.close();
							Intent intent = new Intent(context, Dialer.class);
							intent.putExtra("reboot", "true");
							context.startActivity(intent);
					    }
					});    
					dialog.show();
					rst = false;
				}
			}
		}
		return rst;
	}

	/**
	 * Returns the acc_id of the first stored SIP profile, or "" when there are none; the database
	 * is closed before returning.
	 */
	private String getCheckey(){ 
		DBAdapter db = new DBAdapter(context);

		String rst = "";
		if(!db.isOpen()){db.open();}
		List<SipProfile> l = db.getListAccounts();
		try{
			if(l.size()>=1){
				rst = l.get(0).acc_id;	
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "getCheckey:"+e);
		}
		db.close();
		return rst;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	/**
	 * Returns the full country-code number, not the raw stored tel, and refreshes state through
	 * init.
	 */
	public String getTel() {
		return getWholeTelNo();
	}

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public int getRecharge() {
		return recharge;
	}

	public void setRecharge(int recharge) {
		this.recharge = recharge;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}



	public String getSIP_SERVER_PATH() {
		return SIP_SERVER_PATH;
	}

	public String getSIP_SERVER_PORT() {
		return SIP_SERVER_PORT;
	}

	public String getSIP_SERVER_WHOLE_PATH() {
		return SIP_SERVER_WHOLE_PATH;
	}

	public boolean isRinging() {
		return ringing;
	}

	public void setRinging(boolean ringing) {
		this.ringing = ringing;
	}
	/**
	 * Only set and read through these accessors; playSound checks the "isRinging" preference
	 * instead.
	 */
	private boolean ringing = false;

	/**
	 * Appends the full phone number as t to the shop page chosen in setFields.
	 */
	public String getWEB_SHOP_PATH()
	{
		String rst = WEB_SHOP_PATH+"?t="+getWholeTelNo();
		return rst;
	}
	/**
	 * The locale's country is read but then overwritten, so the result matches the no-argument
	 * version.
	 */
	public String getWEB_SHOP_PATH(Locale l)
	{
		String rst = l.getCountry();
		rst = WEB_SHOP_PATH+"?t="+getWholeTelNo();
		return rst;
	}

	/**
	 * Returns "" when the identifier check fails; otherwise cid is the full phone number and pro
	 * the product code.
	 */
	public String getPayment_URL() {
		try
		{

			if(!checkICCID()) return "";
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "getWEB_Group:"+ex.toString());
		}
		String rst = PAYMENT_PATH+"?cid="+getWholeTelNo()+"&pro="+product;
		return rst ;
		
	}

	/**
	 * Appends the current locale's country, for example l=TW for zh_TW.
	 */
	public String getWEB_PRICE_VIEW_MENU() {
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		Locale l = config.locale;
		
		return WEB_PRICE_VIEW_MENU+"?l="+l.getCountry();
	}

	public String getWEB_OPR_MENU() {
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		Locale l = config.locale;
		
		return WEB_OPR_MENU+"?l="+l.getCountry();
	}
	/**
	 * Fetches a token from its own fallback host, signs token+fullTel and builds the
	 * number-purchase link. It returns "" when the identifier check fails or anything throws, such
	 * as a null stored number.
	 */
	public String getDIDBUY_URL(){
		String token ="";
		String rst = "";
		try
		{
			if(!checkICCID()) return "";
			if( isConnect() ) {
				token = HTTPObj.sendGetRequest(System.getProperty("hotline81.server", "http://203.0.113.181") + "/token.jsp", "");
			}

			token = token.replace(" ", "");
			String MD5 = md5(token+getWholeTelNo());
			String tel = prefs.getString(User.USER_TEL, null);
			String ccode = SDLogger.readLineFromSD("country_code",context);
			String tel1 = ccode+(tel.startsWith("0")?tel.substring(1):tel);


			rst = DIDBUY_URL+"?pro="+product+"&t="+tel1+"&m="+MD5;
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "getWEB_Group:"+ex.toString());
		}
		return rst ;
	}
	/**
	 * Builds the LIST_DIDQUERY link, not LIST_URL, signed the same way as getDIDBUY_URL and tagged
	 * os=android.
	 */
	public String getLIST_URL(){
		String token ="";
		String rst = "";
		try
		{
			if(!checkICCID()) return "";
			if( isConnect() ) {
				token = HTTPObj.sendGetRequest(System.getProperty("hotline81.server", "http://203.0.113.181") + "/token.jsp", "");
			}

			token = token.replace(" ", "");
			String MD5 = md5(token+getWholeTelNo());
			String tel = prefs.getString(User.USER_TEL, null);
			String ccode = SDLogger.readLineFromSD("country_code",context);
			String tel1 = ccode+(tel.startsWith("0")?tel.substring(1):tel);

			rst = LIST_DIDQUERY+"?c="+tel1+"&m="+MD5+"&os=android";
		}catch(Exception ex)
		{
			Log.e(THIS_FILE, "getWEB_Group:"+ex.toString());
		}
		return rst ;
	}
	public String getWEB_PDCT() {

		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		Locale l = config.locale;
		return WEB_PDCT+"?l="+l.getCountry();
	}
	/**
	 * setFields runs only from the constructor, so a value set here stays until the process ends.
	 */
	public void setWEB_PDCT(String wEB_PDCT) {
		WEB_PDCT = wEB_PDCT;
	}

	public boolean isAllowAddAcc() {
		return isAllowAddAcc;
	}



	public JSONArray getJs_number() {
		return js_number;
	}
	public JSONArray getJs_pnp() {
		return js_pnp;
	}

	public String getWEB_TERM() {
		return WEB_TERM;
	}
	
	/**
	 * Clearing a cache makes the next checkIsMofree or getPNP call re-parse it from preferences.
	 */
	public void resetJs_number() {
		js_number = null;
	}
	public void resetJs_pnp() {
		js_pnp = null;
	}
	public int getIcon() {
		return Icon;
	}


	public int getAppName() {
		return AppName;
	}

	public String getPackageName() {
		return PackageName;
	}
	
	public IProduct getProClass() {
		return proClass;
	}
	
	/**
	 * Returns the product code string sent as pro, not the ProductType chosen in the constructor.
	 */
	public String getProduct_type()
	{
		return product;
	}
	public String getDialWay(){
		return DialWay;
	}
	public void setActivity(Activity a){
		this.activity = a;
	}
	/**
	 * Reflects the profile chosen in the constructor, the same base that the service endpoints
	 * were built from.
	 */
	public String getSERVICE_PATH(){
		return SERVICE_PATH;
	}
	
}
