/*
 * Lets the user assign phone numbers to speed-dial slots 1 to 9, which are kept in the default
 * SharedPreferences under the keys "spd1" to "spd9". onCreate fills each EditText from its stored
 * key and routes all ten buttons to one click listener. A slot button opens the system contact
 * picker, using the slot digit as the request code. onActivityResult maps that code back to the
 * slot's EditText, and getContactInfo looks up the contact's phone number, strips separators,
 * saves it at once and shows it. The OK button saves the non-empty fields and closes the screen.
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.galnotia.R;

public class Speeddial extends Activity {
	/**
	 * Each bt_spdN opens the contact picker for the slot with the same digit; bt_spd_ok saves the
	 * fields and finishes.
	 */
	private Button bt_spd_ok, bt_spd1, bt_spd2, bt_spd3, bt_spd4, bt_spd5,
			bt_spd6, bt_spd7, bt_spd8, bt_spd9;
	/**
	 * Each et_spdN shows and edits the number stored under the preference key "spdN".
	 */
	private EditText et_spd1, et_spd2, et_spd3, et_spd4, et_spd5, et_spd6,
			et_spd7, et_spd8, et_spd9;
	/**
	 * Holds the saved numbers; it is set in onCreate before any listener is attached, so every
	 * click path can use it.
	 */
	private SharedPreferences prefs;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speeddial);
		context = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Button
		bt_spd_ok = (Button) findViewById(R.id.bt_spd_ok);
		bt_spd1 = (Button) findViewById(R.id.bt_spd1);
		bt_spd2 = (Button) findViewById(R.id.bt_spd2);
		bt_spd3 = (Button) findViewById(R.id.bt_spd3);
		bt_spd4 = (Button) findViewById(R.id.bt_spd4);
		bt_spd5 = (Button) findViewById(R.id.bt_spd5);
		bt_spd6 = (Button) findViewById(R.id.bt_spd6);
		bt_spd7 = (Button) findViewById(R.id.bt_spd7);
		bt_spd8 = (Button) findViewById(R.id.bt_spd8);
		bt_spd9 = (Button) findViewById(R.id.bt_spd9);

		// EditText
		et_spd1 = (EditText) findViewById(R.id.et_spd1);
		et_spd2 = (EditText) findViewById(R.id.et_spd2);
		et_spd3 = (EditText) findViewById(R.id.et_spd3);
		et_spd4 = (EditText) findViewById(R.id.et_spd4);
		et_spd5 = (EditText) findViewById(R.id.et_spd5);
		et_spd6 = (EditText) findViewById(R.id.et_spd6);
		et_spd7 = (EditText) findViewById(R.id.et_spd7);
		et_spd8 = (EditText) findViewById(R.id.et_spd8);
		et_spd9 = (EditText) findViewById(R.id.et_spd9);

		// Check existing preference
		if (prefs.getString("spd1", null) != null) {
			et_spd1.setText(prefs.getString("spd1", null));
		}
		if (prefs.getString("spd2", null) != null) {
			et_spd2.setText(prefs.getString("spd2", null));
		}
		if (prefs.getString("spd3", null) != null) {
			et_spd3.setText(prefs.getString("spd3", null));
		}
		if (prefs.getString("spd4", null) != null) {
			et_spd4.setText(prefs.getString("spd4", null));
		}
		if (prefs.getString("spd5", null) != null) {
			et_spd5.setText(prefs.getString("spd5", null));
		}
		if (prefs.getString("spd6", null) != null) {
			et_spd6.setText(prefs.getString("spd6", null));
		}
		if (prefs.getString("spd7", null) != null) {
			et_spd7.setText(prefs.getString("spd7", null));
		}
		if (prefs.getString("spd8", null) != null) {
			et_spd8.setText(prefs.getString("spd8", null));
		}
		if (prefs.getString("spd9", null) != null) {
			et_spd9.setText(prefs.getString("spd9", null));
		}

		// Set listener
		bt_spd_ok.setOnClickListener(clickListener);
		bt_spd1.setOnClickListener(clickListener);
		bt_spd2.setOnClickListener(clickListener);
		bt_spd3.setOnClickListener(clickListener);
		bt_spd4.setOnClickListener(clickListener);
		bt_spd5.setOnClickListener(clickListener);
		bt_spd6.setOnClickListener(clickListener);
		bt_spd7.setOnClickListener(clickListener);
		bt_spd8.setOnClickListener(clickListener);
		bt_spd9.setOnClickListener(clickListener);
	}

	// ==== Listener ===================================

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			// ==== For bt_spd ====
			case R.id.bt_spd1: {
				// The slot digit becomes the request code, which onActivityResult uses to choose
				// the EditText and getContactInfo uses to build the key, e.g. 4 gives et_spd4 and
				// "spd4".
				PickContact(1);
				break;
			}
			case R.id.bt_spd2: {
				PickContact(2);
				break;
			}
			case R.id.bt_spd3: {
				PickContact(3);
				break;
			}
			case R.id.bt_spd4: {
				PickContact(4);
				break;
			}
			case R.id.bt_spd5: {
				PickContact(5);
				break;
			}
			case R.id.bt_spd6: {
				PickContact(6);
				break;
			}
			case R.id.bt_spd7: {
				PickContact(7);
				break;
			}
			case R.id.bt_spd8: {
				PickContact(8);
				break;
			}
			case R.id.bt_spd9: {
				PickContact(9);
				break;
			}
			case R.id.bt_spd_ok: {
				// Only non-empty fields are written, so clearing a field keeps its earlier saved
				// number; each write is committed synchronously before finish closes the screen.
				if (!et_spd1.getText().toString().equals(""))
					prefs.edit().putString("spd1", et_spd1.getText().toString())
							.commit();
				if (!et_spd2.getText().toString().equals(""))
					prefs.edit().putString("spd2", et_spd2.getText().toString())
							.commit();
				if (!et_spd3.getText().toString().equals(""))
					prefs.edit().putString("spd3", et_spd3.getText().toString())
							.commit();
				if (!et_spd4.getText().toString().equals(""))
					prefs.edit().putString("spd4", et_spd4.getText().toString())
							.commit();
				if (!et_spd5.getText().toString().equals(""))
					prefs.edit().putString("spd5", et_spd5.getText().toString())
							.commit();
				if (!et_spd6.getText().toString().equals(""))
					prefs.edit().putString("spd6", et_spd6.getText().toString())
							.commit();
				if (!et_spd7.getText().toString().equals(""))
					prefs.edit().putString("spd7", et_spd7.getText().toString())
							.commit();
				if (!et_spd8.getText().toString().equals(""))
					prefs.edit().putString("spd8", et_spd8.getText().toString())
							.commit();
				if (!et_spd9.getText().toString().equals(""))
					prefs.edit().putString("spd9", et_spd9.getText().toString())
							.commit();
				finish();
				break;
			}
			default:
				break;
			}
		}
	};

	// ==== contacts ===========================================

	private void PickContact(int PICK_CONTACT) {
		// ACTION_PICK on the contacts URI returns the chosen contact's URI as the data of the
		// result intent.
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, PICK_CONTACT);
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// A cancelled pick changes nothing, and request codes outside 1 to 9 are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (reqCode) {
			case 1:
				getContactInfo(data, et_spd1, reqCode);
				break;
			case 2:
				getContactInfo(data, et_spd2, reqCode);
				break;
			case 3:
				getContactInfo(data, et_spd3, reqCode);
				break;
			case 4:
				getContactInfo(data, et_spd4, reqCode);
				break;
			case 5:
				getContactInfo(data, et_spd5, reqCode);
				break;
			case 6:
				getContactInfo(data, et_spd6, reqCode);
				break;
			case 7:
				getContactInfo(data, et_spd7, reqCode);
				break;
			case 8:
				getContactInfo(data, et_spd8, reqCode);
				break;
			case 9:
				getContactInfo(data, et_spd9, reqCode);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Queries the picked contact and, when it has a phone, every phone row with that contact id;
	 * each row overwrites phoneNumber, so the last row returned wins. The result is saved under
	 * "spd" plus code right away, e.g. code 3 writes "spd3", without waiting for the OK button.
	 */
	protected void getContactInfo(Intent data, EditText etTmp, int code) {
		String phoneNumber = "";
		Uri contactData = data.getData();
		Cursor cursor = getContentResolver().query(contactData, null, null,
				null, null);
		while (cursor.moveToNext()) {
			String contactId = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			// HAS_PHONE_NUMBER is read as a string and counts as true only when it equals "1"; any
			// other value skips the phone lookup.
			boolean hasPhone = Boolean
					.parseBoolean(cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
							.equalsIgnoreCase("1") ? "true" : "false");

			if (hasPhone) {
				Cursor phones = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = " + contactId, null, null);
				while (phones.moveToNext()) {
					phoneNumber = phones
							.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				}
				phones.close();
			}

		}
		cursor.close();
		// Separators are removed, e.g. "(02) 1234-5678" becomes "0212345678".
		String tmpNo = PhoneNumberUtils.stripSeparators(phoneNumber);
		// If no phone row was found, phoneNumber is still empty, and that empty value replaces any
		// earlier number for the slot.
		prefs.edit().putString("spd" + code, tmpNo).commit();

		etTmp.setText(tmpNo);
	}
}
