/*
 * Sets up the settings screen: a toggle that switches call recording on or off on the server, and
 * buttons that open the accounts list, web pages, the invite screen, or a contact update. The
 * toggle's change listener calls getFlag, which sends a "set" request through Connect and reports
 * the reply in a dialog. The contact update runs getINNet on a worker thread. getINNet takes
 * batches of mobile numbers from getSimContacts, asks the server which numbers match, and stores
 * the matches in the shared preference "ingroup". The static prefs and pd fields are shared
 * between the screen and the static update methods.
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.caltavex.obj.CaltaVexService;
import com.caltavex.obj.SDLogger;
import com.example.hotline81_pwc.model.ASK;
import com.example.hotline81_pwc.model.logic.Connect;
import com.example.hotline81_pwc.model.logic.IConnect;
import com.example.hotline81_pwc.model.persistence.pojo.User;
import com.example.hotline81_pwc.model.util.Md5;
import com.loopj.android.http.RequestParams;

import org.galnotia.R;

public class SettingActivity extends Activity {
	private Button bt_account,bt_info,bt_update,bt_didbuy ,bt_cdrqry;
	private ToggleButton toggleButton1;
	private Context context;
	/**
	 * Static so the static getINNet can reach it; onCreate sets it, and getINNet loads the default
	 * preferences itself if it is still null.
	 */
	static SharedPreferences prefs;
	/**
	 * This is shared by the toggle request and the contact update, and each dismisses it only if
	 * it is showing. Each new screen makes its own, as a dialog lives on its screen's window.
	 */
	private static ProgressDialog pd = null;
	/**
	 * Singleton whose service path is the base of the info page URL.
	 */
	private CaltaVexService dss = CaltaVexService.getInstance();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		pd = null;
		this.context = this;
		ToggleButton toggleButton1 = (ToggleButton)findViewById(R.id.toggleButton1);
		// The recording switch defaults to off when no choice has been saved yet.
		boolean isOpenRecord = prefs.getBoolean("IsOpenRecording", false);
		toggleButton1.setChecked(isOpenRecord);
		if(toggleButton1.isChecked()){
			toggleButton1.setBackgroundResource(R.drawable.record_open);
			toggleButton1.setTextColor(Color.parseColor("#F62817"));
		}else{
			toggleButton1.setBackgroundResource(R.drawable.record_close);
			toggleButton1.setTextColor(Color.parseColor("#C0C0C0"));
		}


		// The listener is attached only after setChecked has restored the saved state, so opening
		// the screen sends no request to the server.
		toggleButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isOpen) {
				if(pd==null){
					pd = new ProgressDialog(context);
				}
				if(isOpen){
					arg0.setBackgroundResource(R.drawable.record_open);
					arg0.setTextColor(Color.parseColor("#F62817"));
				}else{
					arg0.setBackgroundResource(R.drawable.record_close);
					arg0.setTextColor(Color.parseColor("#C0C0C0"));
				}
				
				getFlag(isOpen);
				// The choice is stored as soon as the request is started; neither callback in
				// getFlag touches prefs, so the saved value does not depend on the server's reply.
				prefs.edit().putBoolean("IsOpenRecording", isOpen).commit();
			}
		});
		
		bt_account = (Button)findViewById(R.id.bt_account);
		bt_info = (Button)findViewById(R.id.bt_info);
		bt_update = (Button)findViewById(R.id.bt_update);
		bt_didbuy = (Button)findViewById(R.id.bt_didbuy);
		bt_cdrqry= (Button)findViewById(R.id.bt_cdrqry);
		bt_account.setOnClickListener(listener);
		bt_info.setOnClickListener(listener);
		bt_update.setOnClickListener(listener);
		bt_didbuy.setOnClickListener(listener);
		bt_cdrqry.setOnClickListener(listener);

	}
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Buttons are told apart by comparing the clicked view with the fields filled in
			// onCreate.
			if (v == bt_account) {
				context.startActivity(new Intent(SettingActivity.this,AccountsList.class));
			} else if (v == bt_info) { 
				String url = dss.getSERVICE_PATH() + "/hinet81/hinet81charge.htm";
				Intent info_intent = new Intent(SettingActivity.this,WebViewActivity.class);
				info_intent.putExtra("url", url);
				startActivity(info_intent);
			} else if (v == bt_update) { 
				AlertDialog dialog = new AlertDialog.Builder(context).create();
				dialog.setTitle("更新聯絡人");
				dialog.setMessage("依據您通訊錄的數量，可能需要花費一些時間，確定更新嗎?");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.ok), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(pd==null){
							pd = new ProgressDialog(context);
							pd.setMessage("更新聯絡人中…");
						}
						pd.show();
						// getINNet reads the whole contacts table and loops over every batch, so
						// it runs off the main thread while the progress dialog shows.
						new Thread(){public void run(){getINNet(context);}}.start();
					}
				});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE,getText(R.string.cancel),new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
				dialog.show();
			}else if (v == bt_didbuy) { 
				Intent info_intent = new Intent(SettingActivity.this,WebViewActivity.class);
				info_intent.putExtra("url", "didbuy");
				startActivity(info_intent);
			}else if (v == bt_cdrqry) { 
				Intent info_intent = new Intent(SettingActivity.this,MeetmeInviteActivity.class);
				startActivity(info_intent);
			}
		}
	};
	
	/**
	 * Builds the recording on/off request from the stored phone number, the SIM serial and the app
	 * version name, then passes it to Connect with the API address for sequence 19.
	 */
	private void getFlag(final boolean onOff) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getSimSerialNumber();
			String tel = prefs.getString(User.USER_TEL, null);
			String ccode = SDLogger.readLineFromSD("country_code",context);
			// The country code replaces one leading zero, e.g. ccode "886" and tel "0912345678"
			// give "886912345678"; a number without a leading zero is appended unchanged.
			String tel1 = ccode + (tel.startsWith("0") ? tel.substring(1):tel);
			String versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			RequestParams apiParams = new RequestParams();
			apiParams.put("t", tel1);
			apiParams.put("e", imei.trim());
			apiParams.put("pro", "hinet81");
			apiParams.put("v", versionCode);
			// The digest joins the full number and the serial with "#".
			apiParams.put("m", Md5.md5(tel1 + "#" +imei));
			apiParams.put("a", "set");
			apiParams.put("n", onOff ? "1" : "0");
			apiParams.put("i", "0");
			Connect connect = new Connect(new IConnect() {
				@Override
				public void onSuccess(String result) {
					String msg = "";
					String s = result.trim();
					// Any reply containing "ok" in any letter case counts as success, e.g.
					// "result:OK" or "ok"; any other reply is shown to the user in the failure
					// title.
					if (s.toUpperCase().indexOf("OK")>= 0) {
						if(onOff){
							msg = "錄音已開啟";
						}else{
							msg = "錄音已關閉";
						}
					} else {
						msg = "伺服器回傳設定失敗 :" + s;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(msg).setCancelable(false).setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id){}
					}).show();
					if(pd!=null&&pd.isShowing())
						pd.dismiss();
				}
				@Override
				public void onFailure() {
					AlertDialog dialog = new AlertDialog.Builder(context).create();
					dialog.setMessage("目前連結伺服器有問題，請檢查您的網路是否通暢…");
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.ok), new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					});
					Toast.makeText(context, "目前連結伺服器有問題，請檢查您的網路是否通暢…", Toast.LENGTH_LONG).show();
					if(pd!=null&&pd.isShowing())
						pd.dismiss();
				}
			});
			String urlString = ASK.callAPIWithSequence(19);
			Log.d("url", "urlString = " + urlString);
			Log.d("url", "apiParams = " + apiParams.toString());
			connect.link(urlString, apiParams);
		} catch (Exception ex) {
			Log.e("Flag", "getFlag:" + ex.toString());
		}
	}
	
	/**
	 * Static so the worker thread can call it with only a Context; each non-empty batch from
	 * getSimContacts becomes one request to the API for sequence 12, with the batch sent in
	 * parameter "u".
	 */
	public static void getINNet(final Context context) {
		Log.i("SettingActivity","getINNet" + context);
		String[] simcontactsArr = getSimContacts(context);
		// "ingroup" is cleared before each update, so the matches of this update replace the list.
		if(prefs==null){
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		prefs.edit().putString("ingroup", "").commit();
		// Slots of the batch array can be null or empty, for example when there are no mobile
		// contacts, and those are skipped without a request.
		for(final String simcontacts : simcontactsArr){
			if(simcontacts==null||simcontacts.equals("")){
				continue;
			}
			try {
				RequestParams apiParams = new RequestParams();
				apiParams.put("pro", "hinet81");
				apiParams.put("u", simcontacts);
				Connect connect = new Connect(new IConnect() {
					@Override
					public void onSuccess(String result) {
						if(result!=null){
							String s = result.trim();
							StringBuffer save_number = new StringBuffer();
							// The reply is read by position against the batch, e.g. batch
							// "886911111111,886922222222" and reply "N,Y" add only "886922222222".
							String[] sim_arr = simcontacts.split(",");
							String[] rst_arr= s.split(",");
							int ii = rst_arr.length;
							for(int i=0;i<ii;i++){
								if(rst_arr[i].equals("Y")){
									save_number.append((save_number.length()==0?"":",") + sim_arr[i]);
								}
							}
							String ingroup = prefs.getString("ingroup", "");
							// Matches from every batch are appended to the stored "ingroup" list,
							// separated by commas, with no empty entries.
							prefs.edit().putString("ingroup", ingroup + (ingroup.equals("")||save_number.length()==0?"":",") + save_number.toString()).commit();
						}
					}
					@Override
					public void onFailure() {
						AlertDialog dialog = new AlertDialog.Builder(context).create();
						dialog.setMessage("目前連結伺服器有問題，請檢查您的網路是否通暢…");
						dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						});
						Toast.makeText(context, "目前連結伺服器有問題，請檢查您的網路是否通暢…", Toast.LENGTH_LONG).show();
					}
				});
				String urlString = ASK.callAPIWithSequence(12);
				Log.d("url", "urlString = " + urlString);
				Log.d("url", "apiParams = " + apiParams.toString());
				connect.link(urlString, apiParams);
			} catch (Exception ex) {
				Log.e("Flag", "getFlag:" + ex.toString());
			}
		}
		// This runs once the loop has handed every batch to Connect.link, not from the callbacks,
		// so it does not wait for their replies.
		if(pd!=null&&pd.isShowing())
			pd.dismiss();
	}
	
	/**
	 * Reads every phone row, ordered by display name, keeps only mobile numbers, puts them in the
	 * 886 form, and splits them into comma-joined batches.
	 */
	public static String[] getSimContacts(Context context) {
		StringBuffer sb = new StringBuffer();
		try {
			final Cursor cursorSim = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,"display_name ASC");
			// If the query fails, the exception is caught and the builder stays empty.
			while (cursorSim.moveToNext()) {
				int type = cursorSim.getInt(cursorSim.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				if(type==ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE){
					String m_simphoneNo = cursorSim.getString(cursorSim.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					m_simphoneNo = PhoneNumberUtils.stripSeparators(m_simphoneNo);
					// Both local and "+" forms become the same digits, e.g. "+886912345678" and
					// "0912-345-678" both end as "886912345678".
					if(m_simphoneNo.startsWith("+8869")) m_simphoneNo = m_simphoneNo.substring(1);
					if(!m_simphoneNo.startsWith("8869")&&m_simphoneNo.startsWith("09")) m_simphoneNo = "886" + m_simphoneNo.substring(1);
					// No comma follows the last row; if the last rows are not mobile, a trailing
					// comma stays, and split drops the empty entry it would make.
					if(!cursorSim.isLast()) {
						m_simphoneNo += ",";
					}
					sb.append(m_simphoneNo);
				}
			}
			cursorSim.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Group the numbers into comma-separated batches for the lookup requests
		String[] _rstStr = sb.toString().split(",");
		// The array has room for ceil(n/10) batches, e.g. 25 numbers give 3.
		int length = _rstStr.length/10;
		if(_rstStr.length%10>0) {
			++length;
		}
		String[] rstStrArr = new String[length];
		String _insertStr = "";
		int index = 0;
		for(int i=0,ii=_rstStr.length;i<ii;i++){
			_insertStr += _insertStr.equals("") ? ( _rstStr[i]) : ("," + _rstStr[i]);
			// A batch is cut at index 10, 20, 30 and so on, and at the last number, so the first
			// batch holds up to eleven numbers and later ones up to ten; for 25 numbers the
			// batches hold 11, 10 and 4, and for 21 numbers only two are filled, leaving the last
			// slot null.
			if((i!=0&&i%10==0)||(i==ii-1)){
				rstStrArr[index] = _insertStr;
				index++;
				_insertStr = "";
			}
		}
		return rstStrArr;
	}

}
