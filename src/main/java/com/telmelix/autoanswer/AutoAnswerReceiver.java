/*
 * Reacts to phone-state broadcasts to auto-answer calls, show a caller popup and check the account
 * balance. On ringing with auto-answer enabled, it filters the caller by the contacts setting,
 * then starts AutoAnswerIntentService and turns auto-answer off, so each enable answers one call.
 * On ringing from one of two fixed numbers, it wakes and unlocks the screen, asks a server for a
 * number, resolves it to a contact name and re-shows a custom toast until handler message 1
 * cancels it. On idle, it clears the session preferences, opens LastCdrActivity for a stored
 * outgoing number and, when the service is connected, fetches the balance.
 */
package com.telmelix.autoanswer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.caltavex.obj.CaltaVexService;
import com.caltavex.obj.SDLogger;
import com.example.hotline81_pwc.model.ASK;
import com.example.hotline81_pwc.model.logic.Connect;
import com.example.hotline81_pwc.model.logic.IConnect;
import com.example.hotline81_pwc.model.persistence.pojo.User;
import com.example.hotline81_pwc.model.util.Md5;
import com.example.hotline81_pwc.ui.Balance;
import com.example.hotline81_pwc.ui.LastCdrActivity;
import com.example.hotline81_pwc.ui.PrefsCheckIn;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.galnotia.R;

//監控打進的來電，並利用Service把電話接聽起來。

public class AutoAnswerReceiver extends BroadcastReceiver {
	/**
	 * Set by onReceive before any helper runs; the helpers, the dialogs and the server callbacks
	 * all use this context.
	 */
	private Context context;
	private SharedPreferences prefs;
	private CaltaVexService dss = CaltaVexService.getInstance();

	/**
	 * Threshold copied when the receiver is created; balances at or below it open the balance
	 * screen.
	 */
	private float LOW_BALANCE = CaltaVexService.LOW_BALANCE;
	private static Toast toast;
	private Timer timer;
	/**
	 * Holds the ringing number first, then the contact name or number resolved from the server
	 * reply, which becomes the popup text.
	 */
	private String InlineNumber = "";
	private TimerTask task;
	// Static like toast: the broadcast that ends the popup reaches a new receiver instance.
	private static PowerManager.WakeLock wakelock;
	private static KeyguardManager.KeyguardLock keyguardLock;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
		String phone_state = intent.getStringExtra("state");
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		// Read once for the vibration and session-start steps; the answering branch further down
		// reads the preference again.
		boolean _isEnabled = prefs.getBoolean("enabled", false);

		if(phone_state != null) {
			
			//內向電話來電
			if(phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING) && _isEnabled) {
				Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(new long[2], -1);
				vibrator.cancel();
			}
			
			//RINGING
			if(phone_state.equals("RINGING")) {
				if(_isEnabled) {
					// Stamps when an enabled ringing session began; IDLE resets it to 0.
					prefs.edit().putLong("calling_session_start", System.currentTimeMillis()).commit();
				}
				// The literal comes first in equals, so a null incoming number simply fails the
				// test.
				if("0900000001".equals(number) || "700000".equals(number)){
					InlineNumber=number;
					showInlineCallerID(context); //顯示Inline者電話名
				}
				
			}
			
			//OFFHOOK
			if(phone_state.equals("OFFHOOK")) {
				// Going off-hook ends the caller popup through the handler's cancel case.
				handler.sendEmptyMessage(1);
				
			}
			
			//IDLE
			if(phone_state.equals("IDLE")) {
				prefs.edit().putLong("calling_session_start", 0).commit();
				prefs.edit().putString("calling_session_number", null).commit();
				prefs.edit().putBoolean("gift_enabled", false).commit();
				// isRinging is only set after this receiver has started the answering service. So
				// the last-call screen opens only for those calls, and only when a non-empty
				// goOutNumber was stored.
				if(prefs.getBoolean("isRinging", false)) {
					prefs.edit().putBoolean("isRinging", false).commit();
					String goOutNumber = prefs.getString("goOutNumber","");
					
					if(goOutNumber!=null && !goOutNumber.equals("")) {
						showLastCdr(goOutNumber, context); //呼叫Activity去顯示快顯
						prefs.edit().putString("goOutNumber","").commit();
					}
				}
				// The balance request runs only while the service reports a connection.
				if(dss.isConnect()) {
					getBalance(); //取得帳戶餘額
				}
				handler.sendEmptyMessage(1);
				
			}
		
			if(phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING) && prefs.getBoolean("enabled", false)) {
				// With no_second_call on, a call that rings while the audio mode is already
				// in-call is left alone.
				if(prefs.getBoolean("no_second_call", false)) {
					AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
					if(am.getMode() == AudioManager.MODE_IN_CALL) {
						return;
					}
				}
				
				String which_contacts = prefs.getString("which_contacts", "all");
								
				if(!which_contacts.equals("all")){
					// isStarred gives -1 for no matching contact, 0 for unstarred and 1 for
					// starred, and && binds tighter than ||. Example: "contacts" with an unknown
					// caller gives -1 < 0 and returns; "starred" with an unstarred contact gives 0
					// < 1 and returns.
					int is_starred = isStarred(context, number);
					
					if(which_contacts.equals("contacts") && is_starred < 0 || which_contacts.equals("starred") && is_starred < 1) {
						return;
					}
				}
				
				// Clearing "enabled" after starting the service makes auto-answer one-shot.
				// isRinging tells the IDLE branch that this call was answered here.
				context.startService(new Intent(context, AutoAnswerIntentService.class));
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("gift_enabled", false);
				editor.putBoolean("enabled", false);
				editor.putBoolean("isRinging", true); //通知接聽成功
				editor.commit();
			}
		}
	}
	
	private void lightScreen(){
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);   
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. The lock sits in a
		// static field so that the cancel case can release it later.
		wakelock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.SCREEN_DIM_WAKE_LOCK, "bright");
		wakelock.acquire();
	}
	
	private void unlock_keyquard(){
        // 解除螢幕鎖
        KeyguardManager mKeyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE); 
		// Kept static, like the wake lock, so the cancel case can re-enable the keyguard.
		keyguardLock = mKeyguardManager.newKeyguardLock("keyquardLock"); 
        keyguardLock.disableKeyguard();  
    }
		
	//== ####### 來電自動顯示 inline者電話號碼 ####### == 															
	private void showInlineCallerID(final Context context) { 

		//若螢幕關閉中，則把螢幕打開，並且解鎖 
			lightScreen();
			unlock_keyquard();
			
		if(prefs==null){
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		
		// Builds the own number as country code plus the stored tel without its leading zero: code
		// "886" and tel "0123" give "886123". A missing tel throws a NullPointerException, which
		// the catch below only logs.
		try {
			String tel = prefs.getString(User.USER_TEL, null);
			String ccode = SDLogger.readLineFromSD("country_code", context);
			String phone = ccode + ((tel.startsWith("0")) ? tel.substring(1): tel);
	        RequestParams params = new RequestParams();
	        
			params.put("t", phone);
			params.put("pro", "hinet81");

			Connect connect = new Connect(new IConnect() {
		    		@Override
		    		public void onSuccess(String rst) {				
		    			
		    			//伺服器有回傳號碼時才顯示
		    			if (rst != null && !rst.equals("") ) { 
		    				// The reply is trimmed and its spaces removed, and a leading "886"
		    				// becomes "0": "886 123" becomes "886123", then "0123". This lets the
		    				// number match contacts stored in local form.
		    				String phone = rst.trim().replace(" ", "");
		    				if (phone.startsWith("886")) { //把 886 開頭的號碼 改回 0
		    					phone = "0" + phone.substring(3);
		    				}
		    				
		    				String hname = getNameOfNumber(phone,context);
		    				if(!hname.equals("--")){
		    					InlineNumber=hname;	    			
			    				dss.insertLog(phone, context, System.currentTimeMillis()); //[log]	
				    			toast = showCustomToast_4Inline(InlineNumber + "來電", toast);
	
				    			// The first message shows the toast at once. The first task
				    			// re-shows it every second from 3 s on, since a long toast fades
				    			// by itself. The second task sends the cancel after 60 s; both
				    			// tasks share one timer.
				    			handler.sendEmptyMessage(0); 
				        		
				        		timer = new Timer();
				        		task =new TimerTask(){
				        		@Override
				        		    public void run() {
				        		       handler.sendEmptyMessage(0);
				        		    }
				        		};
				        		timer.schedule(task, 3000, 1000);
				        		timer.schedule(new TimerTask(){ 		  
				        		    @Override  
				        		    public void run() { 
				        		    	handler.sendEmptyMessage(1);
				        		    }  
				        		},60000,1000); //60秒後執行
		    				}
		    			}		    					
		    		}
		    		@Override
		    		public void onFailure() {
		    			// At this point InlineNumber still holds the raw ringing number, so that
		    			// is what gets logged.
		    			dss.insertLog(InlineNumber, context, System.currentTimeMillis()); //[log]	
		    			Toast.makeText(context, "目前連結伺服器有問題，請檢查您的網路是否通暢…", Toast.LENGTH_LONG).show();
		    		}
			});
			// The endpoint comes from ASK by its sequence number; the caller-lookup request uses 9
			// and the balance request 17.
			String urlString = ASK.callAPIWithSequence(9);
	   		Log.d("url","urlString = " + urlString);
	   		Log.d("url","apiParams = " + params.toString());
			connect.link(urlString, params); //Send Request
		} catch (Exception ex) {
			Log.e("AutoAnswerReceiver","ex="+ex.toString());
		}
    };

  //傳入顯示字串 顯示自訂界面的快顯，點選後關閉
  public Toast showCustomToast_4Inline(String text,Toast toast) {
		// 获取 LayoutInflater 对象
		LayoutInflater inflater = (LayoutInflater) 
		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// If inflating or filling the layout throws, the empty catch leaves this plain text toast
		// as the result.
		Toast toast1 = Toast.makeText(context, text, Toast.LENGTH_LONG);
 
		try {
			View myView = inflater.inflate(R.layout.custom_toast2, null);
			TextView textView2 = (TextView) myView.findViewById(R.id.ct_text2);
			
			textView2.setText(text);
			
			// Touching the popup sends the cancel message. Returning false leaves the event
			// unconsumed.
			myView.setOnTouchListener(new View.OnTouchListener(){
				@Override
		        public boolean onTouch(View v, MotionEvent event) {
	    	    	 handler.sendEmptyMessage(1);
		            return false;
		        }
	    	});
			
			//顯示自訂快顯
			toast1 = Toast.makeText(context, text, Toast.LENGTH_LONG);
			toast1.setGravity(Gravity.CENTER, 0, 0);  //顯示位置
			toast1.setView(myView);
			toast1.setDuration(Toast.LENGTH_LONG); //顯示時間

		} catch(Exception e) {}
		return toast1;
  }

  private String getNameOfNumber(String toll, Context context) {
      String rstName = "";
      // Compares the stored number with spaces and dashes stripped against toll exactly, so a
      // contact saved as "012-3 45" matches "012345".
      Cursor c = context.getContentResolver().query( 
          ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
          new String[] { 
      		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME ,
      		ContactsContract.CommonDataKinds.Phone.NUMBER
      	}, 
      	"Replace(Replace("+ ContactsContract.CommonDataKinds.Phone.NUMBER +",' ',''),'-','') = ?",
          new String[] { 
      		toll
      	}, null); 
      if(c.moveToFirst()) { 
          do { 
        	  // Only the first matching row's display name is kept; the later rows are walked but
        	  // ignored.
        	  if(rstName.equals("")) {
        		  rstName = c.getString(0);
        	  }
          } while(c.moveToNext()); 
      } 
      c.close();
      // Without a match, the number itself is returned, so callers always get a non-empty string
      // for a non-empty toll.
      if (rstName.equals("")){ //若查無此人則顯示電話號碼
    	  rstName=toll;
      }	  
      return rstName;
  }

  @SuppressLint("HandlerLeak")
  private Handler handler = new Handler() {
		@Override  
		public void handleMessage(Message msg){ 
			super.handleMessage(msg);  
			switch (msg.what) {  
				case 0: //show.     
					if(toast != null) {
	            		toast.show();
					}  
				break;  
				// Cancels the shared toast, the timer and the repeating task, and gives back the
				// screen lock and the wake lock. It runs on OFFHOOK, on IDLE, after 60 s, and when
				// the popup is touched.
				case 1: //cancel 
		            if(toast != null) {
		            	toast.cancel();
		            	toast = null;
		            }
		            
		            if(timer != null) {
	            		timer.cancel();
	            		timer.purge(); 
	            		timer=null;
		            }
		            if(task != null) {  
	            		task.cancel();
	            		task = null;
		            }
		            if(keyguardLock != null) {
		            	keyguardLock.reenableKeyguard();
		            	keyguardLock = null;
		            }
		            // Checks isHeld before releasing, so a lock that is already released is left
		            // alone.
		            if(wakelock != null && wakelock.isHeld()) {
		            	wakelock.release();
		            }
		            Log.i("TimerTask","timer="+timer+",task="+task+",toast="+toast);
				break;
				default:
				break;  
			}      
		}
  };
  //== ####### 來電自動顯示Inline電話號碼 結束,以下是強制提出帳戶餘額快顯  
  
  private void alert(){
		// Branches on the auto-recharge code: "0" and "-1" offer a purchase that mentions the
		// low-balance threshold, "-1" with an extra lead-in text. "1" shows an info text only, and
		// any other string is shown as the message itself.
		String ar = dss.auto_recharge();
		if(ar.equals("0")){
			AlertDialog dialog = new AlertDialog.Builder(context).create();
			dialog.setMessage(context.getString(R.string.dialer_alert_a1)+ LOW_BALANCE + context.getString(R.string.dialer_alert_a2));
	        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "購入", new DialogInterface.OnClickListener() {
	        	@Override
				public void onClick(DialogInterface dialog, int which) {
	        		// Purchase opens PrefsCheckIn with type "recharge".
	        		Intent recharge = new Intent(context, PrefsCheckIn.class); //PrefsCheckIn
	        		recharge.putExtra("type", "recharge");
	        		context.startActivity(recharge);
	        	}
	        });
	        
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
	        });
			dialog.show();
		} else if(ar.equals("-1")){
			AlertDialog dialog = new AlertDialog.Builder(context).create();
			dialog.setMessage(context.getString(R.string.dialer_alert_a3_1) + context.getString(R.string.dialer_alert_a1) + LOW_BALANCE + context.getString(R.string.dialer_alert_a2));
	        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "購入", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
	        		Intent recharge = new Intent(context, PrefsCheckIn.class);
	        		recharge.putExtra("type", "recharge");
	        		context.startActivity(recharge);
	        	}
	        });
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
	        });
			dialog.show();
		} else if(ar.equals("1")){ 
			AlertDialog dialog = new AlertDialog.Builder(context).create();
			dialog.setMessage(context.getString(R.string.dialer_alert_a3_2));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
	        });
			dialog.show();
		} else {
			AlertDialog dialog = new AlertDialog.Builder(context).create();
			dialog.setMessage(ar);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
	        });
			dialog.show();
		}
	}
	
	private void getBalance() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 		
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getSimSerialNumber();
			String tel = prefs.getString(User.USER_TEL, null);
			String ccode = SDLogger.readLineFromSD("country_code", context);
			// Uses the same country-code rule as the caller lookup.
			String phone = ccode + ((tel.startsWith("0")) ? tel.substring(1) : tel);
			String versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	        RequestParams params = new RequestParams();
	        
			params.put("e", imei.trim());
			// m is the MD5 of the phone and the SIM serial joined by "#": "886123" and serial "S"
			// hash "886123#S".
			params.put("m", Md5.md5(phone+"#"+imei));
			params.put("v", versionCode);
			params.put("pro", "hinet81");

			Connect connect = new Connect(new IConnect() {
		    		@Override
		    		public void onSuccess(String rst) {
		    			// A single leading "[" is dropped, so "[12.34" parses. Any text that
		    			// parseFloat rejects lands in the catch, and no screen opens.
		    			String result = rst.trim();
		    			if(result.startsWith("[")) {
		    				result = result.substring(1);
		    			}
		    			try {
		    				DecimalFormat df = new DecimalFormat("#.0", new DecimalFormatSymbols(Locale.US));
		    				// Rounds to one decimal before the comparison: "12.34" gives 12.3. When
		    				// that is at or below LOW_BALANCE the balance screen opens, as a dialog
		    				// needs an activity's window, and warns there.
		    				float format_result = Float.parseFloat(df.format(Float.parseFloat(result)));
		    				if(format_result <= LOW_BALANCE) {
		    					Intent balance = new Intent(context, Balance.class);
		    					// NEW_TASK is required because a receiver's context is not an
		    					// activity.
		    					balance.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    					context.startActivity(balance);
		    				}
		    			} catch(Exception e) {
		    				context.getText(R.string.Dialer_dial_server_error).toString();	    					
		    			}
		    		}
		    		
		    		@Override
		    		public void onFailure() {
		    			AlertDialog dialog = new AlertDialog.Builder(context).create();
		    			dialog.setMessage("目前連結伺服器有問題，請檢查您的網路是否通暢…");
		    			dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), new DialogInterface.OnClickListener() {
		  		        	public void onClick(DialogInterface dialog, int which) {}
		  		         });
		    			// A failed request ends with this long toast.
		    			Toast.makeText(context, "目前連結伺服器有問題，請檢查您的網路是否通暢…", Toast.LENGTH_LONG).show();	
		    		}
			});
	        
			String urlString = ASK.callAPIWithSequence(17);
	    	Log.d("url","urlString = " + urlString);
			connect.link(urlString, params);
		} catch(Exception ex) {
			Log.e("Balance","getBalance:"+ ex.toString());
		}
	}	
	
	//== >>
	private void showLastCdr(String number,Context context) { 	
	    	// Starts LastCdrActivity as a launcher-style MAIN entry in a new task and passes the
	    	// number as the "number" extra.
	    	Intent iLastcdr = new Intent(context, LastCdrActivity.class);  
	    	iLastcdr.setAction("android.intent.action.MAIN");   
	    	iLastcdr.addCategory("android.intent.category.LAUNCHER");    
	    	iLastcdr.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
	    	iLastcdr.putExtra("number", number); 	
	    	context.startActivity(iLastcdr);  
	    };
	    
	    private int isStarred(Context context, String phoneNumber) {
	    	
			int starred = -1;
	    	// PhoneLookup matches the number the way the contacts provider normally does, so
	    	// formatting differences can still match.
	    	Cursor cur = context.getContentResolver().query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phoneNumber),
				new String[]{ContactsContract.Contacts.STARRED},
				null,
				null,
				null
			);
			
			// A null cursor or no matching row leaves -1, meaning "not a contact"; otherwise the
			// STARRED column gives 0 or 1.
			if (cur != null) {
			    if (cur.moveToFirst()) {
			            starred = cur.getInt(0);
			    }
			    cur.close();
			}
			
			return starred;
	    }

}
