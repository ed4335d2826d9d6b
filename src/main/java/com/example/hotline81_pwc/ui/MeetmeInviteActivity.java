/*
 * Lets the user invite up to eight phone numbers into a conference room and sends them to a server
 * API. The eight fields can be filled by hand, from single contact picks or from a group picker.
 * On submit, the screen checks that at least one field is filled. When no room number is known, it
 * first builds a time-based room id and creates the room through API 92, and only sends the
 * invitation through API 93 after an OK reply. The current room number lives in confno: it is read
 * from the launching Intent or from preferences, and written back to preferences once a new room
 * is created.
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
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.caltavex.obj.SDLogger;
import com.example.hotline81_pwc.model.ASK;
import com.example.hotline81_pwc.model.logic.Connect;
import com.example.hotline81_pwc.model.logic.IConnect;
import com.example.hotline81_pwc.model.persistence.pojo.User;
import com.loopj.android.http.RequestParams;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.galnotia.R;

public class MeetmeInviteActivity extends Activity {
	private SharedPreferences prefs;
	private Context context;
	private Button bt_invite_submit, bt_invite_cancel;
	private Button bt_phone0;
	private Button bt_phone1, bt_phone2, bt_phone3, bt_phone4, bt_phone5,
			bt_phone6, bt_phone7, bt_phone8;
	private EditText et_phone1, et_phone2, et_phone3, et_phone4, et_phone5,
			et_phone6, et_phone7, et_phone8;
	/**
	 * Room number the invitation targets; an empty value means no room has been created yet, which
	 * makes submit go through room creation first.
	 */
	private String confno = "";
	private TextView tv_roomNo;
	/**
	 * Id built by addRoomAndCall, adopted as confno only after the server accepts it.
	 */
	private String roomId = "";

	private ProgressDialog pd;
	/**
	 * Replaced by each API request; the callbacks of the latest request act on this activity's
	 * views and dialogs.
	 */
	private Connect connect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meetme_invite);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		context = this;

		// 會議室編號: 優先取自 Intent, 否則取自偏好設定
		try {
			Intent i = getIntent();
			// getExtras returns null when the Intent carries no extras, so this throws and the
			// catch falls back to the stored room number, which defaults to an empty string.
			confno = i.getExtras().getString("confno");
		} catch (Exception e) {
			confno = prefs.getString("confno", "");
		}

		bt_invite_submit = (Button) findViewById(R.id.bt_invite_submit);
		bt_invite_cancel = (Button) findViewById(R.id.bt_invite_cancel);
		bt_phone0 = (Button) findViewById(R.id.bt_phone0);
		bt_phone1 = (Button) findViewById(R.id.bt_phone1);
		bt_phone2 = (Button) findViewById(R.id.bt_phone2);
		bt_phone3 = (Button) findViewById(R.id.bt_phone3);
		bt_phone4 = (Button) findViewById(R.id.bt_phone4);
		bt_phone5 = (Button) findViewById(R.id.bt_phone5);
		bt_phone6 = (Button) findViewById(R.id.bt_phone6);
		bt_phone7 = (Button) findViewById(R.id.bt_phone7);
		bt_phone8 = (Button) findViewById(R.id.bt_phone8);

		et_phone1 = (EditText) findViewById(R.id.et_phone1);
		et_phone2 = (EditText) findViewById(R.id.et_phone2);
		et_phone3 = (EditText) findViewById(R.id.et_phone3);
		et_phone4 = (EditText) findViewById(R.id.et_phone4);
		et_phone5 = (EditText) findViewById(R.id.et_phone5);
		et_phone6 = (EditText) findViewById(R.id.et_phone6);
		et_phone7 = (EditText) findViewById(R.id.et_phone7);
		et_phone8 = (EditText) findViewById(R.id.et_phone8);

		tv_roomNo = (TextView) findViewById(R.id.tv_roomNo);
		tv_roomNo.setText(confno);

		// 送出邀請, 若是沒有輸入電話號碼 會跳出警告
		bt_invite_submit.setOnClickListener(clickListener);
		// 取消按鍵
		bt_invite_cancel.setOnClickListener(clickListener);
		// 選擇群組
		bt_phone0.setOnClickListener(clickListener);
		// Listen the list and Get the phone number
		bt_phone1.setOnClickListener(clickListener);
		bt_phone2.setOnClickListener(clickListener);
		bt_phone3.setOnClickListener(clickListener);
		bt_phone4.setOnClickListener(clickListener);
		bt_phone5.setOnClickListener(clickListener);
		bt_phone6.setOnClickListener(clickListener);
		bt_phone7.setOnClickListener(clickListener);
		bt_phone8.setOnClickListener(clickListener);
	}

	/**
	 * The request codes 1 to 8 passed here come back in onActivityResult to choose which field
	 * receives the number.
	 */
	private void PickContact(int PICK_CONTACT) {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, PICK_CONTACT);
	}

	// 選擇群組
	private void PickGroupContact() {
		// Request code 0 is reserved for the group picker, and onActivityResult routes it to
		// getGroupContactInfo.
		Intent intent = new Intent(context, GroupPicker.class);
		startActivityForResult(intent, 0);
	}

	// API 93 加入會議
	private void call() {
		RequestParams apiParams = new RequestParams();
		// Builds the caller id: one leading 0 of the stored number is dropped and the line read
		// under country_code is put in front, so 44 and 07123 give 447123.
		String tel = prefs.getString(User.USER_TEL, null);
		String ccode = SDLogger.readLineFromSD(
				"country_code", context);
		tel = ccode + (tel.startsWith("0") ? tel.substring(1) : tel);
		apiParams.put("callerid", tel);
		// Each field is sent as-is, even when empty, with every plus sign replaced by 002, so
		// +4471 becomes 0024471.
		apiParams.put("invite_num1",
				et_phone1.getText().toString().replace("+", "002"));
		apiParams.put("invite_num2",
				et_phone2.getText().toString().replace("+", "002"));
		apiParams.put("invite_num3",
				et_phone3.getText().toString().replace("+", "002"));
		apiParams.put("invite_num4",
				et_phone4.getText().toString().replace("+", "002"));
		apiParams.put("invite_num5",
				et_phone5.getText().toString().replace("+", "002"));
		apiParams.put("invite_num6",
				et_phone6.getText().toString().replace("+", "002"));
		apiParams.put("invite_num7",
				et_phone7.getText().toString().replace("+", "002"));
		apiParams.put("invite_num8",
				et_phone8.getText().toString().replace("+", "002"));
		apiParams.put("action", "quickcall");
		// The room number goes in data; when reached from requestAPI92 it is the id the server
		// just accepted.
		apiParams.put("data", confno);
		requestAPI93(apiParams);
	}

	private void requestAPI93(RequestParams apiParams) {
		connect = new Connect(new IConnect() {
			@Override
			public void onSuccess(String content) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// The reply text is shown as the dialog title, and confirming it opens
				// MeetmeUserActivity with the same room number.
				builder.setTitle("" + content)
						.setCancelable(false)
						.setPositiveButton(R.string.sure,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										if (pd != null && pd.isShowing())
											pd.dismiss();
										Intent conf_user = new Intent(context, MeetmeUserActivity.class);
										conf_user.putExtra("confno", confno);
										context.startActivity(conf_user);
									}
								}).show();
				// Runs right after show(), so the progress dialog closes without waiting for the
				// user to confirm.
				if (pd != null && pd.isShowing())
					pd.dismiss();
			}

			@Override
			public void onFailure() {
				// A connection failure only informs the user; the room number and fields are kept,
				// so submit can be retried.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("\u9023\u7d50\u4f3a\u670d\u5668\u5931\u6557!")
						.setCancelable(false)
						.setPositiveButton(R.string.sure,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										if (pd != null && pd.isShowing())
											pd.dismiss();
									}
								}).show();
				if (pd != null && pd.isShowing())
					pd.dismiss();
			}
		});

		// The endpoint URL comes from ASK for sequence 93, and the full query string is logged
		// before the request is sent.
		String urlString = ASK.callAPIWithSequence(93);
		Log.d("url", (urlString + "?" + apiParams.toString()));
		connect.link(urlString, apiParams);
	}

	// API 92 add會議室
	private void addRoomAndCall() {
		// All values are read from one Calendar instance, so the room id and the schedule fields
		// describe the same moment.
		Calendar c = Calendar.getInstance();
		int syear = c.get(Calendar.YEAR);
		int smonth = c.get(Calendar.MONTH) + 1;
		int sday = c.get(Calendar.DAY_OF_MONTH);
		int shour = c.get(Calendar.HOUR_OF_DAY);
		int sminute = c.get(Calendar.MINUTE);
		// The room id is the year followed by padded month, day, hour, minute, second and
		// millisecond. Since pad only ensures two digits, millisecond 5 adds 05 while 123 adds
		// 123, so the id length varies by one.
		roomId = syear + pad(smonth) + pad(sday) + pad(shour) + pad(sminute)
				+ pad(c.get(Calendar.SECOND)) + pad(c.get(Calendar.MILLISECOND));

		RequestParams apiParams = new RequestParams();
		apiParams.put("add", "add");
		apiParams.put("current_page",
				"0");
		apiParams.put("confDesc", roomId);
		// The room id serves as both the description and the room number.
		apiParams.put("confOwner", "Admin");
		apiParams.put("roomNo", roomId);
		// Each room gets its own four-digit passwords.
		SecureRandom random = new SecureRandom();
		// 1000 plus nextInt(9000) lies between 1000 and 9999, so each password always has four
		// digits.
		apiParams.put("silPass", String.valueOf(1000 + random.nextInt(9000)));
		apiParams.put("nopass", "");
		apiParams.put("roomPass", String.valueOf(1000 + random.nextInt(9000)));
		apiParams.put("year", ""+syear);
		apiParams.put("month", ""+pad(smonth));
		apiParams.put("day", ""+pad(sday));
		apiParams.put("Hour", ""+pad(shour));
		apiParams.put("Min", ""+pad(sminute));
		// The duration is fixed at one hour with ten users, and the start time is now, each part
		// padded to two digits.
		apiParams.put("ConfHour", "01");
		apiParams.put("ConfMin", "00");
		apiParams.put("recur", "");
		apiParams.put("maxUser", "10");
		apiParams.put("bookId", "");
		apiParams.put("dateReq", "");
		requestAPI92(apiParams);
	}
	private void requestAPI92(RequestParams apiParams) {
		connect = new Connect(new IConnect() {
			@Override
			public void onSuccess(String content) {
				// Only the exact reply OK counts as success. The new id then becomes confno, is
				// shown, is saved under the confno key that onCreate falls back to, and the
				// invitation is sent.
				if (content.equals("OK")) {
					confno = roomId;
					tv_roomNo.setText(confno);
					prefs.edit().putString("confno", confno).commit();
					call();
				} else {
					// Any other reply is treated as a creation failure. The not unique message is
					// replaced by a fixed text, other replies are shown verbatim, and confno is
					// left unchanged.
					if (content.contains("Your conference is not unique")) {
						content = "[\u6703\u8b70\u5ba4\u5df2\u5b58\u5728!]";
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle(
							"\u6703\u8b70\u5ba4\u65b0\u589e\u5931\u6557! " + content
									+ " \u8acb\u91cd\u65b0\u767c\u8d77\u6703\u8b70!")
							.setCancelable(false)
							.setPositiveButton(R.string.sure,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											if (pd != null && pd.isShowing())
												pd.dismiss();
										}
									}).show();
				}
			}

			@Override
			public void onFailure() {
				// A connection failure leaves confno unchanged and only shows an alert.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("\u9023\u7d50\u4f3a\u670d\u5668\u5931\u6557!")
						.setCancelable(false)
						.setPositiveButton(R.string.sure,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										if (pd != null && pd.isShowing())
											pd.dismiss();
									}
								}).show();
				if (pd != null && pd.isShowing())
					pd.dismiss();
			}

		});

		String urlString = ASK.callAPIWithSequence(92);
		Log.d("url", (urlString + "?" + apiParams.toString()));
		connect.link(urlString, apiParams);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				addRoomAndCall();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * One listener serves all ten buttons, dispatching on the view id.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_phone0:
				PickGroupContact();
				break;
			/* 連絡人清單 */
			case R.id.bt_phone1:
				PickContact(1);
				break;
			case R.id.bt_phone2:
				PickContact(2);
				break;
			case R.id.bt_phone3:
				PickContact(3);
				break;
			case R.id.bt_phone4:
				PickContact(4);
				break;
			case R.id.bt_phone5:
				PickContact(5);
				break;
			case R.id.bt_phone6:
				PickContact(6);
				break;
			case R.id.bt_phone7:
				PickContact(7);
				break;
			case R.id.bt_phone8:
				PickContact(8);
				break;
			/* 連絡人清單 end */
			// 送出邀請按鈕
			case R.id.bt_invite_submit:
				// At least one of the eight fields must be non-empty; a field holding only spaces
				// still counts as input.
				if (!et_phone1.getText().toString().equals("")
						|| !et_phone2.getText().toString().equals("")
						|| !et_phone3.getText().toString().equals("")
						|| !et_phone4.getText().toString().equals("")
						|| !et_phone5.getText().toString().equals("")
						|| !et_phone6.getText().toString().equals("")
						|| !et_phone7.getText().toString().equals("")
						|| !et_phone8.getText().toString().equals("")) {
					// 空字串表示尚未建立會議室
					if (confno.equals("")) {
						// With no room yet, the room is created first, and the invitation is sent
						// from the API 92 success callback.
						addRoomAndCall();
					} else {
						call();
					}
				} else {
					new AlertDialog.Builder(context)
							.setTitle("\u8acb\u8f38\u5165\u96fb\u8a71\u865f\u78bc!!")
							.setCancelable(false)
							.setPositiveButton(R.string.sure,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {

										}
									}).show();
				}
				break;
			// 取消的按鍵的動作
			case R.id.bt_invite_cancel:
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Cancelled picks are ignored, so the fields keep their previous text.
		if (resultCode == Activity.RESULT_OK) {
			switch (reqCode) {
			case 0:
				getGroupContactInfo(data);
				break;
			case 1:
				getContactInfo(data, et_phone1);
				break;
			case 2:
				getContactInfo(data, et_phone2);
				break;
			case 3:
				getContactInfo(data, et_phone3);
				break;
			case 4:
				getContactInfo(data, et_phone4);
				break;
			case 5:
				getContactInfo(data, et_phone5);
				break;
			case 6:
				getContactInfo(data, et_phone6);
				break;
			case 7:
				getContactInfo(data, et_phone7);
				break;
			case 8:
				getContactInfo(data, et_phone8);
				break;
			}
		}
	}

	private void getGroupContactInfo(Intent data) {

		// The group picker returns its selected id in the _ID extra, which getContacts matches
		// against DATA1.
		String groupid = data.getExtras().getString("_ID");
		Cursor groupCursor = getContacts(groupid);

		if (groupCursor != null) {
			if (groupCursor.moveToFirst()) {
				// Eight slots, one per field; slots left unfilled stay empty and clear their field
				// in set2EditText.
				String number[] = { "", "", "", "", "", "", "", "" };
				int i = 0;
				do {
					long contactId = groupCursor.getLong(groupCursor
							.getColumnIndex(Data.CONTACT_ID));
					Cursor cursor = getContentResolver().query(
							Phone.CONTENT_URI,
							new String[] { Phone.NUMBER },
							Phone.CONTACT_ID + "=" + contactId, null, null);

					if (cursor.moveToFirst()) {
						int numberColumatIndex = cursor
								.getColumnIndex(Phone.NUMBER);
						do {
							// Numbers are collected in contact display-name order, taking each
							// contact's numbers in turn. Anything past the eighth is skipped,
							// while the loops still run to the end.
							if (i < 8) {
								number[i] = cursor.getString(numberColumatIndex);
								i++;
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
				} while (groupCursor.moveToNext());

				set2EditText(number);
			}
			groupCursor.close();
		}
	}

	private Cursor getContacts(String groupID) {
		Uri uri = Data.CONTENT_URI;

		String[] projection = new String[] { Data._ID, Data.CONTACT_ID,
				Data.DISPLAY_NAME };
		String selection = null;
		String[] selectionArgs = null;
		// With no group id the selection stays null and every data row is returned.
		if (groupID != null && !"".equals(groupID)) {
			selection = Data.DATA1 + " = ?";
			selectionArgs = new String[] { groupID };
		}
		String sortOrder = Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC ";

		Cursor query = getContentResolver().query(uri, projection, selection,
				selectionArgs, sortOrder);
		MatrixCursor result = new MatrixCursor(projection);
		// A contact can have several matching data rows, so only the first row per contact id, in
		// display-name order, is kept. The rows are copied into a MatrixCursor so the source query
		// can be closed before returning.
		Set<Long> seen = new HashSet<Long>();
		while (query.moveToNext()) {
			long raw = query.getLong(1); // contact_id
			if (!seen.contains(raw)) {
				seen.add(raw);
				result.addRow(new Object[] { query.getLong(0), // id
						query.getLong(1), // contact_id
						query.getString(2), });// display_name
			}
		}
		query.close();
		return result;
	}

	/**
	 * Expects at least eight entries; stripSeparators removes formatting characters, and an empty
	 * entry clears its field.
	 */
	private void set2EditText(String number[]) {
		et_phone1.setText(PhoneNumberUtils.stripSeparators(number[0]));
		et_phone2.setText(PhoneNumberUtils.stripSeparators(number[1]));
		et_phone3.setText(PhoneNumberUtils.stripSeparators(number[2]));
		et_phone4.setText(PhoneNumberUtils.stripSeparators(number[3]));
		et_phone5.setText(PhoneNumberUtils.stripSeparators(number[4]));
		et_phone6.setText(PhoneNumberUtils.stripSeparators(number[5]));
		et_phone7.setText(PhoneNumberUtils.stripSeparators(number[6]));
		et_phone8.setText(PhoneNumberUtils.stripSeparators(number[7]));
	}

	protected void getContactInfo(Intent intent, EditText etTmp) {
		Uri contactData = intent.getData();
		Cursor cursor = getContentResolver().query(contactData, null, null,
				null, null);
		String phoneNumber = "";
		// For each row of the picked contact whose HAS_PHONE_NUMBER is 1, all phone rows are read.
		// Each one overwrites phoneNumber, so the last number read wins.
		while (cursor.moveToNext()) {
			String contactId = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			String hasNumber = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
			if (hasNumber.equalsIgnoreCase("1"))
				hasNumber = "true";
			else
				hasNumber = "false";
			if (Boolean.parseBoolean(hasNumber)) {
				Cursor phones = getContentResolver().query(Phone.CONTENT_URI,
						null,
						Phone.CONTACT_ID + " = " + contactId, null, null);
				while (phones.moveToNext()) {
					phoneNumber = phones.getString(phones
							.getColumnIndex(Phone.NUMBER));
				}
				phones.close();
			}
		}
		cursor.close();
		// If no number was found, the field is set to empty, replacing whatever it held.
		etTmp.setText(PhoneNumberUtils.stripSeparators(phoneNumber));
	}

	/**
	 * Left-pads values below ten with one zero: 7 gives 07, while 10 and 123 are unchanged.
	 */
	private static String pad(int c) {
		return (c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c));
	}
}
