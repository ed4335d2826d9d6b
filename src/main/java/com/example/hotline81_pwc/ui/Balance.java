/*
 * Shows the user's remaining balance. On creation it opens a progress dialog and wires three
 * buttons. When the shared service reports a connection, it sends a request built from the SIM
 * serial, the stored phone number with its country code, and the app's version name. The response
 * handler reformats the number and, at or below the low-balance threshold, shows one of four
 * dialogs chosen by the service's auto_recharge result. Without a connection a fixed notice
 * replaces the balance, and the refresh button runs the same init path again.
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.caltavex.obj.CaltaVexService;
import com.caltavex.obj.SDLogger;
import com.example.hotline81_pwc.model.ASK;
import com.example.hotline81_pwc.model.logic.Connect;
import com.example.hotline81_pwc.model.logic.IConnect;
import com.example.hotline81_pwc.model.persistence.pojo.User;
import com.example.hotline81_pwc.model.util.Md5;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.galnotia.R;

public class Balance extends Activity implements View.OnClickListener {

	/**
	 * Read from CaltaVexService when the activity is created. It is compared with the rounded
	 * balance, not the raw reply: a reply of 10.04 becomes "10.0", so a threshold of 10 still
	 * triggers.
	 */
	private float LOW_BALANCE = CaltaVexService.LOW_BALANCE;
	private Context context;
	private SharedPreferences prefs;
	private TextView tv_balance;
	private ProgressDialog pd;
	
	/**
	 * Shared service instance that supplies both the connection check in init and the
	 * auto_recharge result used by alert.
	 */
	private CaltaVexService dss = CaltaVexService.getInstance();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		context = this;
    	// Shown before init so it covers the lookup; getBalance dismisses it once the request has
    	// been handed to link.
    	pd = new ProgressDialog(context);
    	pd.setMessage("餘額查詢中…");
    	pd.show();
		init();
	}
	
	/**
	 * Also runs from the refresh button, so each press finds the views again, re-registers the
	 * listeners and repeats the online or offline branch.
	 */
	private void init(){
		tv_balance = (TextView) findViewById(R.id.tv_balance);
		Button bt0 = (Button) findViewById(R.id.bt0);
		Button bt1 = (Button) findViewById(R.id.bt1);
		Button btcdr = (Button) findViewById(R.id.bt_lastcdr_view);
		bt0.setOnClickListener(this);
		bt1.setOnClickListener(this);
		btcdr.setOnClickListener(this);
		
		if (dss.isConnect()) {
			getBalance();
		} else {
			tv_balance.setTextSize(20);
			tv_balance.setText("[無網路狀態無法顯示餘額]");
		}
	}
	private void getBalance() {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String e = tm.getSimSerialNumber();
			String tel = prefs.getString(User.USER_TEL, null);
			String ccode = SDLogger.readLineFromSD("country_code", context);
			// Puts the country code read from storage in front of the number and drops one leading
			// zero, e.g. code "44" and "0123" give "44123".
			tel = ccode + (tel.startsWith("0") ? tel.substring(1) : tel);
			String api_callback_url = ASK.callAPIWithSequence(17);
			String versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;

			RequestParams ap = new RequestParams();
			ap.put("e", e.trim());
			// Hash of the normalised number, "#", and the untrimmed serial, while "e" itself is
			// sent trimmed.
			ap.put("m", Md5.md5(tel + "#" + e));
			ap.put("v", versionCode);
			ap.put("pro", "hinet81");

			Connect connect = new Connect(new IConnect() {
				public void onSuccess(String response) {
					String urlback_msg = response.trim();
					urlback_msg = urlback_msg.startsWith("[") ? urlback_msg
							.substring(1) : urlback_msg;//去除開頭的"["

					try {
						// The "#.0" format keeps one decimal with half-even rounding, a point in
						// every locale so it parses back, and no leading zero, e.g. 12.345 becomes
						// "12.3" and 0.5 becomes ".5".
						urlback_msg = new DecimalFormat("#.0", new DecimalFormatSymbols(Locale.US)).format(Float
								.parseFloat(urlback_msg));
						// Parses the formatted string again, so the threshold test sees the
						// one-decimal value.
						if (Float.parseFloat(urlback_msg) <= LOW_BALANCE) {
							alert();
						}
					} catch (Exception ex) {
						// Any non-numeric or empty reply ends up here, as does an exception thrown
						// inside alert, and the server-error text replaces the balance.
						urlback_msg = getText(R.string.Dialer_dial_server_error)
								.toString();
					}

					// Large text for a numeric balance, against size 20 for the offline notice.
					tv_balance.setTextSize(32);
					tv_balance.setText(urlback_msg);
				}

				// Reports the failure with a long toast; the balance text keeps whatever it showed
				// before.
				public void onFailure() {
					AlertDialog alert = new AlertDialog.Builder(context)
							.create();
					alert.setMessage("目前連結伺服器有問題，請檢查您的網路是否通暢…");
					alert.setButton(DialogInterface.BUTTON1, getText(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					Toast.makeText(context, "目前連結伺服器有問題，請檢查您的網路是否通暢…",
							Toast.LENGTH_LONG).show();
				}
			});

			Log.d("url", "urlString = " + api_callback_url);
			connect.link(api_callback_url, ap);
		} catch (Exception e0) {
			// Failures while building the request, such as no stored number, are only logged, and
			// the balance text stays unchanged.
			Log.e("Balance", "getBalance:" + e0.toString());
		}

		// Runs whether or not the request setup threw, so the progress dialog does not stay up
		// after an exception.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * The refresh button reruns init; the recharge button opens PrefsCheckIn with type "recharge";
	 * the record button opens LastCdrActivity with the stored "goOutNumber", or "" if none is
	 * stored.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.bt1) {
			init();
		} else if (v.getId() == R.id.bt0) {
			Intent intent = new Intent(this,
					PrefsCheckIn.class);
			intent.putExtra("type", "recharge");
			startActivity(intent);
		} else if (v.getId() == R.id.bt_lastcdr_view) {
			Intent intent = new Intent(this, LastCdrActivity.class);
			intent.putExtra("number", prefs.getString("goOutNumber", ""));
			startActivity(intent);
		}
	}

	/**
	 * Branches on the string from auto_recharge: "0" and "-1" each show a message with a button to
	 * the recharge page, "1" offers a reload, and any other text is shown as the message itself.
	 */
	private void alert() {
		String ar=dss.auto_recharge();
		Log.e("Balance","ar="+ar);
		if(ar.equals("0")){
			AlertDialog alert = new AlertDialog.Builder(this).create();
	        // LOW_BALANCE is a float, so it is printed with a decimal, e.g. 10 appears as "10.0".
	        alert.setMessage(getString(R.string.dialer_alert_a1) + LOW_BALANCE+getString(R.string.dialer_alert_a2));
	        alert.setButton(DialogInterface.BUTTON_POSITIVE,getText(R.string.ok).toString(), 
	        		new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	            			Intent intent = new Intent(Balance.this,
	            					PrefsCheckIn.class);
	            			intent.putExtra("type", "recharge");
	            			startActivity(intent);
	                    }
	        	});
	        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm_no), 
	        		new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	        	});
	        alert.show();
		}else if(ar.equals("-1")){
		    	AlertDialog alert = new AlertDialog.Builder(this).create();
		    	alert.setMessage(getString(R.string.dialer_alert_a3_1));
			   	alert.setButton(DialogInterface.BUTTON_POSITIVE, "前往自動儲值頁", 
			   			new DialogInterface.OnClickListener() {
			           		public void onClick(DialogInterface dialog, int which) {
			           			Intent intent = new Intent(Balance.this,
			           					PrefsCheckIn.class);
			           			intent.putExtra("type", "recharge");
			           			startActivity(intent);
			           		}
			        });
		        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm_no), 
		        		new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		        });
			   	alert.show();
			}else if(ar.equals("1")){
		    	AlertDialog alert = new AlertDialog.Builder(this).create();
			   	alert.setMessage(getString(R.string.dialer_alert_a3_2));
			   	alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
			   			new DialogInterface.OnClickListener() {
			           		public void onClick(DialogInterface dialog, int which) {
			           			finish();
			           			// Finishes this instance and starts a new one, which runs onCreate
			           			// again and fetches a fresh balance.
			           			startActivity(new Intent(Balance.this,Balance.class));
			           		}
			        });
			   	alert.show();
			}else{
			   	AlertDialog alert = new AlertDialog.Builder(this).create();
			   	alert.setMessage(ar);
			   	alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
			   			new DialogInterface.OnClickListener() {
			           		public void onClick(DialogInterface dialog, int which) {
			           		}
			        });
			   	alert.show();
			}	
	}
}
