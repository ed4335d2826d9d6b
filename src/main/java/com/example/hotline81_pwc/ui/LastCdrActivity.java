/*
 * Shows the latest call record for the number passed in the number intent extra, in a small window
 * near the top-left corner. onCreate binds the views, loads preferences and a Facebook session,
 * then calls getLastCDR to send a request. On success the record is read from the shared
 * CaltaVexService instance and the close and share buttons are wired. On failure a dialog and a
 * toast report a connection problem.
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.caltavex.obj.CaltaVexService;
import com.caltavex.obj.SDLogger;
import com.example.hotline81_pwc.fb.Login;
import com.example.hotline81_pwc.model.ASK;
import com.example.hotline81_pwc.model.logic.Connect;
import com.example.hotline81_pwc.model.logic.IConnect;
import com.example.hotline81_pwc.model.persistence.pojo.User;
import com.example.hotline81_pwc.model.util.Md5;
import com.example.hotline81_pwc.model.util.StringUtil;
import com.facebook.Session;
import com.facebook.SessionState;
import com.loopj.android.http.RequestParams;

import org.galnotia.R;

public class LastCdrActivity extends Activity {
	private static String THIS_FILE = "LastCdrActivity";
	/**
	 * This is the shared singleton; the record shown comes from it rather than from the response
	 * body.
	 */
	private CaltaVexService dss = CaltaVexService.getInstance(); 
	private SharedPreferences prefs;
	private Session session;
	private TextView tv_cdr_stime, tv_cdr_etime, tv_cdr_sessiontime, tv_cdr_sessionbill;
	private Button bt_cdr_dismiss, bt_share_quality;
	private Context context;
	
	private String number = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.last_cdr);
		context = this;
		
		number = getIntent().getStringExtra("number");
		
		initField();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Uses the active session if there is one, otherwise tries the cached one; it can still be
		// null, which the share button checks.
		session = Session.getActiveSession();
		if (session == null) {
			session = Session.openActiveSessionFromCache(LastCdrActivity.this);
		}
		getLastCDR();
	}
	
	/**
	 * Builds the request: e is the SIM serial, t is the stored phone number with a leading 0
	 * swapped for the stored country code, m is the MD5 of t, '#' and the serial, and did is the
	 * shown number. For example, tel 0123 with code 99 gives t 99123. Any exception while building
	 * or sending is only logged under the Balance tag, and the views keep their layout text.
	 */
	private void getLastCDR() {
		try {
			
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getSimSerialNumber();
			String tel = prefs.getString(User.USER_TEL, null);
			String ccode = SDLogger.readLineFromSD("country_code", context);
			String tel1 = ccode + (tel.startsWith("0") ? tel.substring(1) : tel);
			
			String versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;

			RequestParams apiParams = new RequestParams();
			apiParams.put("e", imei.trim());
			apiParams.put("m", Md5.md5(tel1+ "#" + imei));
			apiParams.put("t", tel1);
			apiParams.put("did",number);
			apiParams.put("pro","hinet81");
			
			Connect connect = new Connect(new IConnect() {
				@Override
				public void onSuccess(String data) {
					// The response body is not shown. The fields come from dss.getLastCdr(number)
					// as comma-separated start, end, seconds and charge, with ".0" stripped from
					// the times. A record with fewer than the four fields shows dashes.
					data = data.trim();
					String[] aLastCdr = dss.getLastCdr(number).split(",");
					if(aLastCdr.length > 3){
						tv_cdr_stime.setText(aLastCdr[0].replace(".0", ""));
						tv_cdr_etime.setText(aLastCdr[1].replace(".0", ""));
						tv_cdr_sessiontime.setText(aLastCdr[2] + "秒" );
						tv_cdr_sessionbill.setText(StringUtil.FormatPoint2(aLastCdr[3]) + "元");
					}else{
						tv_cdr_stime.setText("--");
						tv_cdr_etime.setText("--");
						tv_cdr_sessiontime.setText("--");
						tv_cdr_sessionbill.setText("--");
					}
					// Both buttons are wired only here, so they respond only after a successful
					// reply.
					bt_cdr_dismiss.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
					bt_share_quality.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// An open session publishes straight away; otherwise Login starts with
							// isFirst false, and this window stays open.
							if (session != null && session.isOpened()) {
								OpenActivity.publishOnFacebook(session, context, false);
							} else {
								Intent ii = new Intent(context, Login.class);
								ii.putExtra("isFirst", false);
								context.startActivity(ii);
							}
						}
					});
				}
				
				@Override
				public void onFailure() {
					// The OK button's listener is empty, and AlertDialog buttons close the dialog
					// themselves, so OK just dismisses it. The same message also appears as a long
					// toast.
					AlertDialog alertDialog = new AlertDialog.Builder(
							LastCdrActivity.this.context)
							.create();
					alertDialog.setMessage("目前連結伺服器有問題，請檢查您的網路是否通暢…");
					alertDialog.setButton(Dialog.BUTTON_POSITIVE,
							getText(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					alertDialog.show();
					Toast.makeText(
							LastCdrActivity.this.context,
							"目前連結伺服器有問題，請檢查您的網路是否通暢…",
							Toast.LENGTH_LONG)
							.show();
				}

			});
			// The endpoint comes from ASK by sequence number and is logged before the request goes
			// out with the parameters.
			String urlString = ASK.callAPIWithSequence(18);
			Log.d("url", "urlString = " + urlString);
			connect.link(urlString, apiParams);
			
		} catch (Exception ex) {
			Log.e("Balance", "getBalance:" + ex.toString());
		}

	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
		} else if (state.isClosed()) {
		}
	}
	
	private void setWebView(String myURL)
	{
		try {
			Dialog mWebViewDialog = new Dialog(LastCdrActivity.this);
			mWebViewDialog.setContentView(R.layout.fb);

			WebView myBrowser = (WebView) mWebViewDialog
					.findViewById(R.id.mybrowser);
			
			WebSettings websettings = myBrowser.getSettings(); 
			websettings.setAppCacheEnabled(true); 
			websettings.setSupportZoom(true); 
			websettings.setBuiltInZoomControls(true); 
			websettings.setJavaScriptEnabled(true); 
			websettings.setJavaScriptCanOpenWindowsAutomatically(true);
			myBrowser.loadUrl(myURL);

			mWebViewDialog.show();
		} catch (Exception ex) {
		}
	}
	
	private void initField(){
		tv_cdr_stime = (TextView) findViewById(R.id.tv_cdr_stime);
		tv_cdr_etime = (TextView) findViewById(R.id.tv_cdr_etime);
		tv_cdr_sessiontime = (TextView) findViewById(R.id.tv_cdr_sessiontime);
		tv_cdr_sessionbill = (TextView) findViewById(R.id.tv_cdr_sessionbill);
		bt_cdr_dismiss = (Button) findViewById(R.id.bt_cdr_dismiss);
		bt_share_quality = (Button) findViewById(R.id.share_quality);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs once the decor view is attached and has window layout params. Gravity LEFT|TOP
		// makes x and y offsets of 10 pixels from the top-left corner, instead of the default
		// placement.
		View top = this.getWindow().getDecorView();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) top.getLayoutParams();

		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.x = 10;
		lp.y = 10;
		getWindowManager().updateViewLayout(top, lp);
	}
}
