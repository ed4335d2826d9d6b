/*
 * Runs the phone-number activation screen and an optional Facebook share. Tapping the open button
 * saves the typed number to preferences and posts message 0 to the handler. The handler sends the
 * SIM serial, the number with its country code and a hash to API 14. An ok reply leads to
 * getSipPeer2, which requests an account from API 15, stores it as the only account and opens
 * OpenActivityFB. The share button either publishes through a Facebook feed dialog or opens Login.
 * A saved post id is shared through the default preferences with onResume and getSipPeer2.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.caltavex.obj.CaltaVexService;
import com.caltavex.obj.SDLogger;
import com.example.hotline81_pwc.fb.Login;
import com.example.hotline81_pwc.model.ASK;
import com.example.hotline81_pwc.model.logic.Connect;
import com.example.hotline81_pwc.model.logic.IConnect;
import com.example.hotline81_pwc.model.persistence.pojo.User;
import com.example.hotline81_pwc.model.util.DBAdapter;
import com.example.hotline81_pwc.model.util.Md5;
import com.example.hotline81_pwc.model.util.SipProfile;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.loopj.android.http.RequestParams;

import org.galnotia.R;

public class OpenActivity extends Activity {
	private static final String THIS_FILE = "OpenActivity";
	private Button bt_open;
	private LinearLayout ll_deallercode;
	private EditText et_tel;
	private Button fb_like_button;
	private SharedPreferences prefs;
	private CaltaVexService dss = CaltaVexService.getInstance();
	private Context context;

	/**
	 * Dialog texts read by the publishOnFacebook completion listener; publishOnFacebook overwrites
	 * them on every call, so the listener shows whichever texts the latest call set.
	 */
	static String success = "完成分享，請在Hotline81專頁按讚，立即獲得100元!";
	static String fail = "提醒您，您的贈點動作未完成，無法贈送免費點數 ，請再試一次加入Hotline81粉絲團並分享，取得免費點數，謝謝!!";
	static String ok = "前往專頁";

	/**
	 * Static so the completion listener can dismiss the dialog that the same call built and
	 * showed.
	 */
	static WebDialog feedDialog = null;
	private Session session;

	/**
	 * Routes both buttons: the open button starts activation, and the share button publishes only
	 * when the session from onCreate is open, otherwise it launches Login.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v == bt_open){

				// commit writes synchronously, so the handler is sure to read this number back
				// from preferences.
				prefs.edit().putString(User.USER_TEL, et_tel.getText().toString()).putString("country_code", "886").commit();

				handler.sendEmptyMessage(0);


			}else if(v == fb_like_button){

				if(session != null && session.isOpened()){


					publishOnFacebook(session, context, true);

				}else{

					FBlogin();
				}
			}
		}
	};
	/**
	 * Handles only message 0; it builds the activation request from the stored number and SIM data
	 * and hands it to Connect, whose callbacks decide the next screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:	

				try{
					// asks the server whether this number may be activated
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					// A null SIM serial, or a null stored number, throws at uuid.trim() or
					// tel.startsWith below, and the catch at the end only logs it.
					String uuid = tm.getSimSerialNumber();
					String tel = prefs.getString(User.USER_TEL, null);


					// The country code is read through SDLogger here, not from the country_code
					// preference saved on click.
					String ccode = SDLogger.readLineFromSD("country_code",context);
					// A leading 0 is dropped before the code is prefixed: with tel "0912345678"
					// and ccode "886", id becomes "886912345678".
					String id = ccode + (tel.startsWith("0") ? tel.substring(1) : tel);

					String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

					RequestParams rp = new RequestParams();
					rp.put("e",uuid.trim());
					rp.put("t",id);

					// The m parameter is Md5.md5 over id, "#" and the untrimmed SIM serial, while
					// e carries the trimmed serial.
					rp.put("m",Md5.md5(id + "#" + uuid));
					rp.put("v",v);
					rp.put("pro", "hinet81");

					Connect con = new Connect(new IConnect() {

						@Override
						public void onFailure() {
							AlertDialog dialog = new AlertDialog.Builder(context).create(); 
							dialog.setMessage("目前連結伺服器有問題，請檢查您的網路是否通暢…"); 
							dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							});
							Toast.makeText(context, "目前連結伺服器有問題，請檢查您的網路是否通暢…", Toast.LENGTH_LONG).show();
						}

						@Override
						public void onSuccess(String content) {

							// The reply is matched case-insensitively by substring, and "ok" is
							// tested first: a reply holding both "ok" and "reset" takes the
							// account path, and any other reply shows the whitelist dialog.
							if(content.toLowerCase().contains("ok")){

								getSipPeer2();
								// The activity finishes right after getSipPeer2 sends its request,
								// so the account reply is handled after this screen has closed.
								finish();
							}else if(content.toLowerCase().contains("reset")){
								startActivity(new Intent(OpenActivity.this, ResetActivity.class));

							}else{
								AlertDialog dialog = new AlertDialog.Builder(context).create();
								dialog.setMessage("您的號碼不在白名單中!!!");
								dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								});
								dialog.show();
							}


						}

					});



					String u = ASK.callAPIWithSequence(14);							
					Log.d("url", "urlString = " + u);
					Log.d("url", "apiParams = " + rp.toString());

					con.link(u, rp);									
				}catch(Exception ex){
					Log.e(THIS_FILE, "getInfo 2:" + ex.toString());
				}
				return;
			}
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.open_account);
		context = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		et_tel = (EditText)findViewById(R.id.et_tel);
		bt_open = (Button)findViewById(R.id.bt_open);
		ll_deallercode = (LinearLayout)findViewById(R.id.ll_deallercode);
	
		fb_like_button = (Button)findViewById(R.id.FBLikeButton);
		bt_open.setOnClickListener(listener);
		fb_like_button.setOnClickListener(listener);

		session = Session.getActiveSession();
		if(session == null){
			session = Session.openActiveSessionFromCache(this);
		}

	}


	/**
	 * Static and given a Context that the callbacks cast to Activity, so context must be an
	 * Activity. isFirst picks the dialog texts and whether the success button opens the page.
	 */
	public static void publishOnFacebook(final Session session, final Context context, final boolean isFirst){
		String name = "Hotline81";
		String caption = "Hotline81會員互打每分鐘１元";
		String desc = "不像一般VOIP網路電話app (ex, Skype/Viber/Line),Hotline81採用回撥電話(Call-back)技術，…";
		String img = "http://203.0.113.10/fb_post.png";
		String link = "https://www.facebook.com/notes/example-page/example-note/100000000000001";

		if(!isFirst){
			success = "分享完成!";
			fail = "並未分享!";
			ok = "ok";
		}else{

			success = "完成分享，請在Hotline81專頁按讚，立即獲得100元!";
			fail = "提醒您，您的贈點動作未完成，無法贈送免費點數 ，請再試一次加入Hotline81粉絲團並分享，取得免費點數，謝謝!!";
			ok = "前往專頁";
		} 


		Bundle postParams = new Bundle(); 
		postParams.putString("name", name); 
		postParams.putString("caption", caption); 
		postParams.putString("description", desc); 
		postParams.putString("link", link); 
		postParams.putString("picture", img); 



		WebDialog.OnCompleteListener listener = new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {

				// Every outcome except a confirmed post finishes the activity: an error or a
				// missing post_id shows the fail text first.
				if (error != null) {
					Toast.makeText(context, fail, Toast.LENGTH_LONG).show();
					StackTraceElement[] ste = error.getStackTrace();
					for(StackTraceElement _ste : ste){
						Log.e(THIS_FILE, "FacebookException =>" + _ste.toString());
					}     
					Log.e(THIS_FILE, "FacebookException ->" + error.getMessage()); 
					Log.e(THIS_FILE, "FacebookException ->" + error.getClass().getName());

					((Activity)context).finish();
				} else { 
					final String postId = values.getString("post_id"); 
					if (postId != null) { 

						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

						// This saved id is what onResume uses to hide ll_deallercode and what
						// getSipPeer2 sends as fb.
						prefs.edit().putString("FB_SHARE_POST_ID", postId).commit();

						AlertDialog dialog = new AlertDialog.Builder(context).create(); 
						dialog.setMessage(success); 
						dialog.setButton(DialogInterface.BUTTON_POSITIVE, ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(isFirst){

									// The profile link is tried first; if starting it throws, the
									// same page is opened as a web URL.
									try{
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000000"));
										context.startActivity(intent);
									}catch (Exception e) {
										context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/100000000000000")));
									}		

								}
								((Activity)context).finish();
							}

						});
						dialog.show();

					} else {
						Toast.makeText(context, fail, Toast.LENGTH_LONG).show();
						((Activity)context).finish();

					}
				} 

				// Runs after every outcome so the feed dialog does not stay on screen after the
				// result dialog or toast.
				if(feedDialog != null && feedDialog.isShowing()){
					feedDialog.dismiss();
				}

			}

		};
		try{


			WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(context, session, postParams); 
			builder.setOnCompleteListener(listener); 
			feedDialog = builder.build(); 
			feedDialog.show();
		}catch(Exception ex){
			// A build or show failure is reported as not being logged in to Facebook, with the
			// exception text in the title.
			Log.e(THIS_FILE, "e->" + ex.toString());

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);

			// set title
			alertDialogBuilder.setTitle("您尚未登入Facebook! msg:[" + ex.toString() + "]").setCancelable(false).setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {


				}
			});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}

	}


	private void FBlogin() {
		Intent intent=new Intent(context,Login.class);
		context.startActivity(intent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of Back is consumed: it shows the toast and finishes the activity.
		// Other keys and all key-ups go to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:

				Toast.makeText(OpenActivity.this,"必須以手機號碼開通後才能撥號", Toast.LENGTH_LONG).show();
				finish();
				return true;

			}

		}
		return super.dispatchKeyEvent(event);
	}



	/**
	 * Requests the account for the activated number, sending the device id, an empty p, the
	 * version and, when one is saved, the share post id. Failures before the request is sent are
	 * only logged.
	 */
	private void getSipPeer2(){

		try{

			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String uuid = tm.getSimSerialNumber();
			String tel = prefs.getString(User.USER_TEL, null);

			String token = tm.getDeviceId();
			String pw = "";

			String ccode = SDLogger.readLineFromSD("country_code",context);

			String id = ccode + (tel.startsWith("0") ? tel.substring(1) : tel);

			String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			String fb = prefs.getString("FB_SHARE_POST_ID", "");

			RequestParams rp = new RequestParams();
			rp.put("t",id);
			rp.put("e",uuid.trim());
			rp.put("d",token);
			rp.put("p",pw);
			rp.put("v",v);
			// fb is left out when no post id has been saved, because the preference defaults to an
			// empty string.
			if(fb != null && !fb.equals("")){
				rp.put("fb",fb);
			}
			rp.put("pro", "hinet81");

			Connect con = new Connect(new IConnect() {

				@Override
				public void onSuccess(String content) {
					// the account getsippeer2 answers replaces the stored one
					SipProfile account = new SipProfile();
					account.acc_id = content.trim();
					DBAdapter db = new DBAdapter(context);
					db.open();
					// Deleting before inserting leaves exactly one stored account, whose acc_id is
					// the trimmed reply body.
					db.deleteAllAccount();
					db.insertAccount(account);
					db.close();

					Intent i = new Intent(OpenActivity.this,OpenActivityFB.class);

					startActivity(i);	   		




				}

				@Override
				public void onFailure() {

					AlertDialog dialog = new AlertDialog.Builder(context).create(); 
					dialog.setMessage("目前連結伺服器有問題，請檢查您的網路是否通暢…"); 
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					Toast.makeText(context, "目前連結伺服器有問題，請檢查您的網路是否通暢…", Toast.LENGTH_LONG).show();

				}
			});

			String u = ASK.callAPIWithSequence(15);							
			Log.d("url", "urlString = " + u);
			Log.d("url", "apiParams = " + rp.toString());

			con.link(u, rp);					


		}catch(Exception ex){
			Log.e(THIS_FILE, "getSipPeer2:" + ex.toString());
		}


	}
	@Override
	protected void onResume() {

		super.onResume();
		String fb = prefs.getString("FB_SHARE_POST_ID", "");
		// The literal string "null" counts as no post id, as does an empty string, so the section
		// stays visible.
		if(fb!= null && !fb.equals("null") && !fb.equals("")){

			ll_deallercode.setVisibility(View.GONE);
		}else{
			ll_deallercode.setVisibility(View.VISIBLE);
		}

	}
}
