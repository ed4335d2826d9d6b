/*
 * Shows a screen that offers to share a feed post through the Facebook SDK as a step toward free
 * credit. The cancel button closes the screen. The share button publishes through the feed dialog
 * when a session is open, and otherwise starts Login. On a successful share, the returned post_id
 * is saved in the default SharedPreferences under FB_SHARE_POST_ID. onResume reads that key to
 * hide the ll_deallercode section, and getSipPeer2 sends it to the server as "fb". A handler on
 * message 0 posts SIM and phone data to a server API, then on an "ok" reply calls getSipPeer2 and
 * closes the screen.
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.caltavex.obj.CaltaVexService;
import com.caltavex.obj.SDLogger;
import com.example.hotline81_pwc.fb.Login;
import com.example.hotline81_pwc.model.ASK;
import com.example.hotline81_pwc.model.logic.Connect;
import com.example.hotline81_pwc.model.logic.IConnect;
import com.example.hotline81_pwc.model.persistence.pojo.User;
import com.example.hotline81_pwc.model.util.Md5;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.loopj.android.http.RequestParams;

import org.galnotia.R;

public class OpenActivityFB extends Activity {
	private static final String THIS_FILE = "OpenActivityFB";
	final private CaltaVexService dss = CaltaVexService.getInstance();
	/**
	 * These three message texts are static, so all instances share them, and publishOnFacebook
	 * overwrites them on every call before it builds the dialog.
	 */
	static String success = "完成分享，請在Hotline81專頁按讚，立即獲得100元!";
	static String fail = "提醒您，您的贈點動作未完成，無法贈送免費點數 ，請再試一次加入Hotline81粉絲團並分享，取得免費點數，謝謝!!";
	static String ok = "前往專頁";
	private Button bt_cancel;
	private Context context;
	private SharedPreferences prefs;
	private Button fb_like_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_account_fb);

		context = OpenActivityFB.this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		bt_cancel = (Button) this.findViewById(R.id.bt_cancel);
		ll_deallercode = (LinearLayout) this.findViewById(R.id.ll_deallercode);
		fb_like_button = (Button) findViewById(R.id.FBLikeButton);

		bt_cancel.setOnClickListener(listener);

		fb_like_button.setOnClickListener(listener);

		// Reuse the active session, or restore it from the cache
		session = Session.getActiveSession();
		// The cache may hold no session, so session can stay null; the share button then falls
		// through to FBlogin.
		if (session == null) {
			session = Session.openActiveSessionFromCache(this);
		}

	}

	private LinearLayout ll_deallercode;

	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Views are matched by identity against the fields set in onCreate.
			if (v == bt_cancel) {
				finish();
				return;
			} else if (v == fb_like_button) {
				// A session that exists but is not opened also goes to login rather than to the
				// feed dialog.
				if (session != null && session.isOpened()) {
					publishOnFacebook(session, context, true);
				} else {
					FBlogin();
				}
				return;
			}
		}
	};

	private Session session;
	/**
	 * Static so the completion listener can reach and dismiss the dialog; each call replaces the
	 * previous reference.
	 */
	static WebDialog feedDialog = null;

	/**
	 * context2 must be an Activity, because every outcome casts it to Activity and finishes it.
	 * trueOpenUrl picks the message set and decides whether confirming the success alert opens the
	 * fan page.
	 */
	public static void publishOnFacebook(Session session2, Context context2,
			boolean trueOpenUrl) {

		String name = "Hotline81";
		String caption = "Hotline81會員互打每分鐘１元";
		String description = "不像一般VOIP網路電話app (ex, Skype/Viber/Line),Hotline81採用回播電話(Call-back)技術，…";
		String picture = "http://203.0.113.10/fb_post.png";
		String link = "https://www.facebook.com/notes/example-page/example-note/100000000000001";
		// With false, the texts become the short "shared" and "not shared" pair and the button
		// reads "ok", and no page is opened after sharing.
		if (!trueOpenUrl) {
			success = "分享完成!";
			fail = "並未分享!";
			ok = "ok";
		} else {
			success = "完成分享，請在Hotline81專頁按讚，立即獲得100元!";
			fail = "提醒您，您的贈點動作未完成，無法贈送免費點數 ，請再試一次加入Hotline81粉絲團並分享，取得免費點數，謝謝!!";
			ok = "前往專頁";
		}

		// Publish the post using the Feed Dialog
		Bundle parameters = new Bundle();
		// These keys are the feed dialog's post fields; the dialog shows them as the post's title,
		// caption, body, link target and image.
		parameters.putString("name", name);
		parameters.putString("caption", caption);
		parameters.putString("description", description);
		parameters.putString("link", link);
		parameters.putString("picture", picture);

		// Any exception while building or showing the dialog is caught below and reported as a
		// not-logged-in alert that includes the exception text.
		try {

			// Show the Feed Dialog
			feedDialog = new WebDialog.FeedDialogBuilder(context2, session2,
					parameters)
					.setOnCompleteListener(new WebDialog.OnCompleteListener() {

						@Override
						public void onComplete(Bundle values,
								FacebookException error) {
							// On a dialog error, the fail text is shown, the stack trace, message
							// and class are logged, and the activity closes.
							if (error != null) {
								Toast.makeText(context2, fail, Toast.LENGTH_LONG)
										.show();
								for (StackTraceElement ste : error
										.getStackTrace()) {
									Log.e(THIS_FILE, "FacebookException =>"
											+ ste.toString());
								}
								Log.e(THIS_FILE, "FacebookException ->"
										+ error.getMessage());
								Log.e(THIS_FILE, "FacebookException ->"
										+ error.getClass().getName());

								((Activity) context2).finish();
							} else {
								final String postId = values
										.getString("post_id");
								// A null post_id without an error means the dialog closed without
								// posting, which is handled like a failure.
								if (postId != null) {

									SharedPreferences prefs = PreferenceManager
											.getDefaultSharedPreferences(context2);
									// commit() writes synchronously, so onResume and getSipPeer2
									// see the id right away.
									prefs.edit()
											.putString("FB_SHARE_POST_ID",
													postId).commit();

									AlertDialog dialog = new AlertDialog.Builder(
											context2).create();
									dialog.setMessage(success);
									dialog.setButton(AlertDialog.BUTTON_POSITIVE, ok,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													// The app URI is tried first; startActivity throws
													// when no app handles it, and the catch falls back
													// to the web address of the same page.
													if (trueOpenUrl) {
														try {
															// 先嘗試用Facebook App開啟粉絲專頁
															Intent intents = new Intent(
																	android.content.Intent.ACTION_VIEW,
																	Uri.parse("fb://profile/100000000000000"));
															context2.startActivity(intents);
														} catch (Exception e) {
															// No Facebook App installed, so open
															// the web version of the fan page
															context2.startActivity(new Intent(
																	android.content.Intent.ACTION_VIEW,
																	Uri.parse("https://www.facebook.com/100000000000000")));
														}
													}

													((Activity) context2)
															.finish();
												}
											});
									dialog.show();

								} else {
									// User clicked the Cancel button
									Toast.makeText(context2, fail,
											Toast.LENGTH_LONG).show();
									((Activity) context2).finish();

								}
							}

							// Runs after every outcome, so the feed dialog never stays up behind
							// the alert or toast.
							if ((feedDialog != null) && feedDialog.isShowing()) {
								feedDialog.dismiss();
							}

						}

					}).build();

			feedDialog.show();

		} catch (Exception e) {
			Log.e(THIS_FILE, "e->" + e.toString());
			AlertDialog.Builder builder = new AlertDialog.Builder(context2);
			builder.setTitle("您尚未登入Facebook! msg:[" + e.toString() + "]")
					.setCancelable(false)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// do nothing..
								}
							});
			builder.show();
		}
	}

	/**
	 * Opens Login as a separate activity on top of this one.
	 */
	private void FBlogin() {
		final Intent intent = new Intent(context, Login.class);
		context.startActivity(intent);
	}

	/**
	 * A back-key down event shows a toast and finishes the activity, and returns true without
	 * passing the event to super; all other events go to super.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean dispatch = true;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				Toast.makeText(this, "必須以手機號碼開通後才能撥號",
						Toast.LENGTH_LONG).show();
				finish();
				return dispatch;
			default:
				break;
			}
		}

		dispatch = super.dispatchKeyEvent(event);
		return dispatch;
	}

	/**
	 * Message 0 builds and sends the activation request; other what values are ignored.
	 */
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
					// Drops a leading zero and prefixes the country code read from storage; for
					// example, code 886 with a stored 0912345678 gives 886912345678. A missing
					// stored number throws here, the catch below logs it, and no request is sent.
					tel = COUNTRY_CODE
							+ (tel.startsWith("0") ? tel.substring(1) : tel);
					APP_VERSION = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionName;
					RequestParams apiParams = new RequestParams();
					apiParams.put("e", IMSI.trim());
					apiParams.put("t", tel);
					// The digest uses the untrimmed IMSI, while "e" carries the trimmed one.
					apiParams.put("m", Md5.md5(tel + "#" + IMSI));
					apiParams.put("v", APP_VERSION);
					apiParams.put("pro", "hinet81");
					
					Connect connect = new Connect(new IConnect() {

						@Override
						public void onSuccess(String string) {
							// Matching is a case-insensitive substring test; a reply containing
							// "reset" opens ResetActivity, and any other reply shows the
							// not-on-whitelist alert.
							if (string.toLowerCase().contains("ok")) {
								getSipPeer2();
								finish();
							} else {
								if (string.toLowerCase().contains("reset")) {
									startActivity(new Intent(OpenActivityFB.this,ResetActivity.class));
								} else {
									AlertDialog dialog = new AlertDialog.Builder(
											context).create();
									dialog.setMessage("您的號碼不在白名單中!!!");
									dialog.setButton(
											getText(R.string.ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											});
									dialog.show();
								}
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
					
					// The request URL comes from ASK.callAPIWithSequence with sequence 14; Connect
					// reports back through the IConnect callbacks above.
					String urlString = ASK.callAPIWithSequence(14);  
					Log.d("url","urlString = " + urlString);
					Log.d("url","apiParams = "+apiParams.toString());
					connect.link(urlString, apiParams);
				} catch (Exception e) {
					Log.e("OpenActivityFB", "getInfo 2:" + e.toString());
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sends the normalized number, the trimmed SIM serial, the device id, an empty password, the
	 * app version and the stored share post id to the sequence-15 API. A successful reply is
	 * ignored, and only failure produces a toast.
	 */
	private void getSipPeer2() {
		try {
			String IMSI, tel, DEVICEID, APP_VERSION, COUNTRY;
			String password = "";
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			IMSI = tm.getSimSerialNumber();
			tel = prefs.getString(User.USER_TEL, null);
			DEVICEID = tm.getDeviceId();
			COUNTRY = SDLogger.readLineFromSD("country_code", context);
			tel = COUNTRY + (tel.startsWith("0") ? tel.substring(1) : tel);
			APP_VERSION = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			String fbpid = prefs.getString("FB_SHARE_POST_ID", "");
			RequestParams apiParams = new RequestParams();
			apiParams.put("t", tel);
			apiParams.put("e", IMSI.trim());
			apiParams.put("d", DEVICEID);
			apiParams.put("p", password);
			apiParams.put("v", APP_VERSION);
			// "fb" is left out entirely when no post id has been stored.
			if (fbpid != null && !fbpid.equals("")) {
				apiParams.put("fb", fbpid);
			}
			apiParams.put("pro", "hinet81");
			
			Connect connect = new Connect(new IConnect() {
				@Override
				public void onSuccess(String string) {

				}

				@Override
				public void onFailure() {
					AlertDialog dialog = new AlertDialog.Builder(context)
							.create();
					dialog.setMessage("目前連結伺服器有問題，請檢查您的網路是否通暢…");
					dialog.setButton(getText(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					Toast.makeText(context, "目前連結伺服器有問題，請檢查您的網路是否通暢…",
							Toast.LENGTH_LONG).show();
				}
			});
			String urlString = ASK.callAPIWithSequence(15);  
			Log.d("url","urlString = " + urlString);
			Log.d("url","apiParams = "+apiParams.toString());
			connect.link(urlString, apiParams);
		} catch (Exception e) {
			Log.e(THIS_FILE, "getSipPeer2:" + e.toString());
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Hide the section once a share post id has been stored
		final String fbpid = prefs.getString("FB_SHARE_POST_ID", "");
		// The literal string "null" is also treated as absent, so the section stays visible in
		// that case.
		if ((fbpid != null) && !fbpid.equals("null") && !fbpid.equals("")) {
			ll_deallercode.setVisibility(View.GONE);
		} else {
			ll_deallercode.setVisibility(View.VISIBLE);
		}

	}
}
