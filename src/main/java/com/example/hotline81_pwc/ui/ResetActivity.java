/*
 * Shows a screen that takes the last six digits of an ID number and sends them, together with the
 * SIM serial and the normalized phone number, to a reset API. OpenActivityFB opens this screen
 * when the server's reply contains "reset". A click with non-empty input sends message 0 to the
 * handler, which builds the request on the main thread. The Connect callback either finishes the
 * activity when the reply contains "OK" or shows an alert.
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.caltavex.obj.CaltaVexService;
import com.caltavex.obj.SDLogger;
import com.example.hotline81_pwc.fb.Login;
import com.example.hotline81_pwc.model.ASK;
import com.example.hotline81_pwc.model.logic.Connect;
import com.example.hotline81_pwc.model.logic.IConnect;
import com.example.hotline81_pwc.model.persistence.pojo.User;
import com.example.hotline81_pwc.model.util.Md5;
import com.loopj.android.http.RequestParams;

import org.galnotia.R;

public class ResetActivity extends Activity {

	private static final String THIS_FILE = "OpenActivity";
	final private CaltaVexService dss = CaltaVexService.getInstance();

	private Button bt_open, fb_like_button;
	private Context context;
	private EditText et_tel;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_account);

		context = ResetActivity.this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		et_tel = (EditText) this.findViewById(R.id.et_tel);
		bt_open = (Button) this.findViewById(R.id.bt_open);

		bt_open.setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == bt_open) {
				// Only an empty field is rejected; the text is neither trimmed nor checked for
				// length or digits.
				if (et_tel.getText().toString().equals("")) {
					AlertDialog dialog = new AlertDialog.Builder(context)
							.create();
					dialog.setMessage("請先輸入您的身份證後6碼!");
					dialog.setButton(getText(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					dialog.show();
					return;

				} else {
					// The request is built in the handler; the same work could run directly here,
					// since the handler is bound to the main looper.
					handler.sendEmptyMessage(0);
				}
			} else if (v == fb_like_button) {
				startActivity(new Intent(ResetActivity.this, Login.class));
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				try {
					String IMSI, tel, COUNTRY_CODE, APP_VERSION;
					TelephonyManager tm = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					IMSI = tm.getSimSerialNumber();
					tel = prefs.getString(User.USER_TEL, null);
					COUNTRY_CODE = SDLogger.readLineFromSD("country_code",
							context);
					// Same normalization as OpenActivityFB: a leading zero is dropped and the
					// stored country code is prefixed. A missing stored number throws, and the
					// exception is only logged.
					tel = COUNTRY_CODE
							+ (tel.startsWith("0") ? tel.substring(1) : tel);
					APP_VERSION = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionName;
					RequestParams apiParams = new RequestParams();
					apiParams.put("t", tel);
					apiParams.put("e", IMSI.trim());
					apiParams.put("pro", "hinet81");
					apiParams.put("v", APP_VERSION);
					// The digest formula matches the one used by OpenActivityFB's activation
					// request, namely the MD5 of the number, "#" and the untrimmed SIM serial.
					apiParams.put("m", Md5.md5(tel + "#" + IMSI));
					// "i" carries the typed digits exactly as entered.
					apiParams.put("i", et_tel.getText().toString());
					
					Connect connect = new Connect(new IConnect() {

						@Override
						public void onSuccess(String string) {
							// Case-insensitive substring test. On success the activity finishes,
							// which returns to the screen beneath it.
							if (string.toUpperCase().contains("OK")) {
								finish();
							} else {
								AlertDialog dialog = new AlertDialog.Builder(
										context).create();
								dialog.setMessage("重設失敗，請檢查您的身份證後6碼是否輸入正確!");
								dialog.setButton(getText(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
								dialog.show();
							}
						}

						@Override
						public void onFailure() {
							AlertDialog dialog = new AlertDialog.Builder(
									context).create();
							dialog.setMessage("目前連結伺服器有問題，請檢查您的網路是否通暢…");
							dialog.setButton(getText(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							Toast.makeText(context,
									"目前連結伺服器有問題，請檢查您的網路是否通暢…", Toast.LENGTH_LONG)
									.show();
						}
					});
					
					// Sequence 13 selects this request's URL through ASK.callAPIWithSequence.
					String urlString = ASK.callAPIWithSequence(13);  
					Log.d("url","urlString = " + urlString);
					Log.d("url","apiParams = "+apiParams.toString());
					connect.link(urlString, apiParams);
				} catch (Exception e) {
					Log.e("OpenActivity", "getInfo 2:" + e.toString());
				}
				break;

			default:
				break;
			}
		}
	};

}
