/*
 * Runs the sign-in screen. It restores the saved account, password and toggle states from shared
 * preferences and checks connectivity; when online, a timer ticks every two seconds so a stored
 * auto-login switch can submit without a tap. A login goes through the handler as message 0, which
 * posts id, password and the current coordinates via Connect. A parsed user is stored in
 * HipowerApplication.user and in preferences before MainActivity starts. The lat and lon fields
 * are refreshed from Util, with location updates registered in onResume and removed in onPause.
 */
package com.example.hotline81_pwc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.hotline81_pwc.model.ASK;
import com.example.hotline81_pwc.model.HipowerApplication;
import com.example.hotline81_pwc.model.logic.Connect;
import com.example.hotline81_pwc.model.logic.IConnect;
import com.example.hotline81_pwc.model.persistence.pojo.BaseResponseInfo;
import com.example.hotline81_pwc.model.persistence.pojo.Status;
import com.example.hotline81_pwc.model.persistence.pojo.User;
import com.example.hotline81_pwc.model.util.Util;
import com.example.hotline81_pwc.ui.Dialer;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.galnotia.R;

public class LoginActivity extends Activity implements LocationListener {

	private Activity context;
	private SharedPreferences settings;
	/**
	 * These preference keys for the two toggles are written only in setUser, after a successful
	 * login, so flipping a toggle without logging in is not kept for the next launch.
	 */
	private final static String AUTO_REGISTER = "isAutoRegister";
	private final static String REMEMBER_USER = "isRememberUser";
	private final static String TAG = "LoginActivity";
	/**
	 * These defaults apply when no stored value exists: auto-login off, remember on.
	 */
	private boolean isAuto = false, isRemember = true;
	/**
	 * The coordinates are held as strings because they are sent directly as request parameters;
	 * they stay "0" until getGPS returns a two-element array.
	 */
	private String lat = "0", lon = "0";
	
	// 元件
	private ImageView iv_login, iv_quit, iv_auto, iv_remember;
	private EditText et_account, et_password;
	private LocationManager lm;

	/**
	 * Each toggle picks its image from the old flag value and then flips the flag, so the image
	 * always shows the new state.
	 */
	private View.OnClickListener onclicklistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v == iv_quit)
				getOutAndAlert();
			else if (v == iv_login)
				LoginClick();
			else if (v == iv_auto) {
				if (isAuto)
					iv_auto.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
				else
					iv_auto.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));

				isAuto = !isAuto;
			} else if (v == iv_remember) {
				if (isRemember)
					iv_remember.setImageDrawable(getResources().getDrawable(R.drawable.check_none));
				else
					iv_remember.setImageDrawable(getResources().getDrawable(R.drawable.check_select));

				isRemember = !isRemember;
			}
		}
	};
	/**
	 * A single timer serves the activity's whole life; once cancelled, a java.util.Timer cannot
	 * schedule again.
	 */
	private final Timer timer = new Timer();
	private TimerTask task;
	private ProgressDialog pd;
	private Connect connect;

	/**
	 * The handler is created on the main thread, so every message runs there. Message 9 comes from
	 * timer ticks and 0 from LoginClick; any other value only dismisses the progress dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 9:
				// Ticks are ignored while auto-login is off, but the timer keeps running, so
				// switching the toggle on later triggers a login on the next tick.
				if (isAuto) {
					LoginClick();
					// Cancelling right after the first auto attempt prevents repeated logins every
					// two seconds.
					timer.cancel();
				}
				break;
			case 0:
				Login();
				break;
			default:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		context = this;

		settings = context.getSharedPreferences(User.SHAREPREFERENCE_NAME, 0);

		setContentView(R.layout.login2);
		
		initLM();

		// 取得元件
		iv_quit = (ImageView) findViewById(R.id.iv_quit);
		iv_login = (ImageView) findViewById(R.id.iv_login);
		iv_auto = (ImageView) findViewById(R.id.imageView3);
		iv_remember = (ImageView) findViewById(R.id.imageView4);
		et_account = (EditText) findViewById(R.id.et_account);
		et_password = (EditText) findViewById(R.id.et_password);

		iv_quit.setOnClickListener(onclicklistener);
		iv_login.setOnClickListener(onclicklistener);
		iv_auto.setOnClickListener(onclicklistener);
		iv_remember.setOnClickListener(onclicklistener);

		// Stored flags override the field defaults, which serve only as fallbacks.
		isAuto = Boolean.valueOf(settings.getBoolean(AUTO_REGISTER, isAuto));
		isRemember = Boolean.valueOf(settings.getBoolean(REMEMBER_USER, isRemember));

		initAppMember();
		initCheckBox();

		// When offline, isConnect shows an alert, and this activity then opens Dialer and
		// finishes.
		if (isConnect()) {
			task = new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(9);
				}
			};
			// The first tick comes 2000 ms after creation, then one follows every 2000 ms.
			timer.schedule(task, 2000, 2000);
		} else {
			this.startActivity(new Intent(context, Dialer.class));
			finish();
		}
	}

	/**
	 * Preloads the global user from stored ids, each defaulting to an empty string, so
	 * HipowerApplication.user is set even before a login, and prefills both input fields.
	 */
	public void initAppMember() {
		SharedPreferences settings = getSharedPreferences(User.SHAREPREFERENCE_NAME, 0);

		User user = new User();
		user.setCadd(settings.getString(User.CADD, ""));
		user.setCid(settings.getString(User.CID, ""));
		user.setUid(settings.getString(User.UID, ""));

		HipowerApplication.user = user;

		et_account.setText(settings.getString(User.USER_ID, ""));
		et_password.setText(settings.getString(User.USER_PWD, ""));
	}

	private void initLM() {
		if (lm == null)
			lm = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		
		// A result of any length other than two leaves the previous coordinates in place.
		double[] g = Util.getInstance(this.context).getGPS();
		if (g.length == 2) {
			lat = "" + g[0];
			lon = "" + g[1];
		}
	}
	
	private void initCheckBox() {
		if (isRemember)
			iv_remember.setImageDrawable(getResources().getDrawable(R.drawable.check_select));
		else
			iv_remember.setImageDrawable(getResources().getDrawable(R.drawable.check_none));

		if (isAuto)
			iv_auto.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
		else
			iv_auto.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
	}

	/**
	 * Both fields must be non-empty. The credentials are saved or the password removed according
	 * to the remember flag, and the progress dialog is reused when it already exists. The request
	 * itself is deferred through message 0.
	 */
	private void LoginClick() {
		if (!et_account.getText().toString().equals("") && !et_password.getText().toString().equals("")) {

			if (isRemember) {
				if (settings == null)
					Log.e(TAG, "1. settins == null");
				else
					settings.edit().putString(User.USER_ID, et_account.getText().toString())
							.putString(User.USER_PWD, et_password.getText().toString()).commit();
			} else {
				// Only the password is removed; the account stays, so the next launch prefills the
				// account alone.
				settings.edit().remove(User.USER_PWD).commit();
			}

			if (pd == null)
				pd = ProgressDialog.show(context, "登入中", "請稍候…");
			else
				pd.show();

			// Login runs on a later pass of the main looper rather than inside this click handler.
			handler.sendEmptyMessage(0);
		} else {
			new AlertDialog.Builder(context).setTitle("帳號及密碼皆不可為空白!").setCancelable(false)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					}).show();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Home and Back presses are consumed on key down and both open the exit confirmation
		// instead of the default action.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HOME:
				getOutAndAlert();
				return true;
			case KeyEvent.KEYCODE_BACK:
				getOutAndAlert();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private void getOutAndAlert() {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage("請問您確定要離開嗎?");
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.show();
	}

	/**
	 * The password is not written here; it was saved earlier in LoginClick if remember was on.
	 * Both toggle states are persisted only at this point.
	 */
	private void setUser(User user) {
		HipowerApplication.user = user;

		if (pd != null && pd.isShowing())
			pd.dismiss();

		settings.edit().putString(User.USER_ID, et_account.getText().toString()).putString(User.CADD, user.getCadd())
				.putString(User.CID, user.getCid()).putString(User.UID, user.getUid())
				.putBoolean(AUTO_REGISTER, isAuto).putBoolean(REMEMBER_USER, isRemember).commit();

		this.startActivity(new Intent(context, MainActivity.class));
		finish();
	}

	/**
	 * The request carries id, pwd, lat and lon. On success the callback parses the response; on
	 * failure it shows an alert whose button dismisses the progress dialog.
	 */
	private void Login() {
		RequestParams apiParams = new RequestParams();
		apiParams.put("id", et_account.getText().toString());
		apiParams.put("pwd", et_password.getText().toString());
		apiParams.put("lat", lat);
		apiParams.put("lon", lon);
		connect = new Connect(new IConnect() {

			@Override
			public void onSuccess(String content) {
				Gson gson = new Gson();

				if (pd != null && pd.isShowing())
					pd.dismiss();

				String msg = "";
				try {
					// If the JSON parses but has no user, an alert shows the parsed object. A
					// parse exception shows an alert with the exception text instead.
					UserList user_list = gson.fromJson(content, UserList.class);
					if (user_list != null && user_list.user != null)
						setUser(user_list.user);
					else {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("user_list=" + user_list).setCancelable(false)
								.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										pd.dismiss();
									}
								}).show();
					}

				} catch (Exception ex) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(msg + "登入發生問題：ex==" + ex.toString()).setCancelable(false)
							.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									pd.dismiss();
								}
							}).show();
				}
			}

			@Override
			public void onFailure() {

				new AlertDialog.Builder(context).setTitle("伺服器連結失敗!").setCancelable(false)
						.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (pd.isShowing())
									pd.dismiss();
							}
						}).show();
			}
		});

		String urlString = ASK.callAPIWithSequence(0);
		Log.d("url", "urlString = " + urlString);
		this.connect.link(urlString, apiParams);
	}

	/**
	 * Returns true only when an active network exists and reports both connected and available.
	 * When the result is false, an alert whose button finishes the activity is shown. An exception
	 * is logged and false is returned.
	 */
	public boolean isConnect() {
		boolean result = false;
		try {
			ConnectivityManager connManager = (ConnectivityManager) this.context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getActiveNetworkInfo();

			if (info != null && info.isConnected())
				if (info.isAvailable())
					result = true;
				else
					result = false;
			else
				result = false;

			if (!result) {
				new AlertDialog.Builder(context).setTitle("網路未連線!").setCancelable(false)
						.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}).show();
			}
		} catch (Exception ex) {
			Log.e("MainActivity", "isConnect? ex=" + ex.getMessage());
		}
		return result;
	}

	/**
	 * Gson target for the login response, mapping its status and user fields.
	 */
	class UserList extends BaseResponseInfo {
		public Status status;
		public User user;

		public Status getStatus() {
			return status;
		}

		public void setStatus(Status s) {
			this.status = s;
		}

		public User getUser() {
			return user;
		}

		public void setUser(User u) {
			this.user = u;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// The passed location is not used; the coordinates are read from Util again.
		double[] g = Util.getInstance(this.context).getGPS();
		if (g.length == 2) {
			lat = "" + g[0];
			lon = "" +g[1];
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		initLM();
		
		// Registration is gated by Util.getGPSService. The empty Criteria lets getBestProvider
		// choose any enabled provider.
		if (Util.getGPSService) {
			Criteria criteria = new Criteria(); //資訊提供者選取標準
			String bestProvider = lm.getBestProvider(criteria,true);
		    // 1000*60*15 = 900000 ms, so updates come at most every 15 minutes or after 1 metre of
		    // movement.
		    lm.requestLocationUpdates(bestProvider, 1000*60*15, 1,this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further message-9 ticks once the activity is destroyed.
		timer.cancel();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		initLM();
		
		// Removal uses the same flag as registration in onResume, so updates are only removed when
		// they were requested.
		if (Util.getGPSService)
			lm.removeUpdates(this);
	}
}
