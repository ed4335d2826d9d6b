/*
 * Wires a dial button and a call-log list. dial turns a single digit from 1 to 9 into its stored
 * speed-dial number, strips separators, and then calls back through CaltaVexService when it is
 * connected, or over the SIM after the user confirms. Every onResume rebuilds the log from
 * DBAdapter and resolves each number to a contact name through CallerInfo. Tapping a row opens
 * that entry's details in CustomizeLogsOut.
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.caltavex.obj.CaltaVexService;
import com.example.hotline81_pwc.model.CallerInfo;
import com.example.hotline81_pwc.model.persistence.pojo.User;
import com.example.hotline81_pwc.model.util.DBAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galnotia.R;

/**
 * Dials by callback the number typed in EditSipUri, and lists the calls CaltaVexService.insertLog
 * stored.
 */
public class Dialer extends Activity {
	private CaltaVexService dss = CaltaVexService.getInstance();
	private SharedPreferences prefs;
	private EditSipUri sipUri;
	private ListView lv_calllog;
	/**
	 * The list is rebuilt on each loadCallLog, and the adapter is built from it, so a row's
	 * position indexes the same entry.
	 */
	private List<Map<String, String>> logs = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		sipUri = (EditSipUri) findViewById(R.id.sip_uri);
		lv_calllog = (ListView) findViewById(R.id.lv_calllog);
		findViewById(R.id.bt_dial).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dial();
			}
		});
		lv_calllog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> log = logs.get(position);
				CustomizeLogsOut logsOut = new CustomizeLogsOut(Dialer.this);
				logsOut.setTv_contacts_name(log.get("name"));
				logsOut.setTv_number(log.get("number"));
				logsOut.setTv_time(log.get("time"));
				logsOut.setTv_duration(log.get("duration"));
				logsOut.show();
			}
		});
		// No phone number yet, or the accounts were wiped: activate first.
		if ("true".equals(getIntent().getStringExtra("reboot")) || prefs.getString(User.USER_TEL, null) == null) {
			startActivity(new Intent(this, OpenActivity.class));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadCallLog();
	}

	private void dial() {
		EditSipUri.ToCall toCall = sipUri.getValue();
		// A null value from EditSipUri counts as empty, so the toast below covers both cases.
		String number = toCall == null ? "" : toCall.getCallee();
		if (number.equals("")) {
			Toast.makeText(this, "請輸入電話號碼!!", Toast.LENGTH_LONG).show();
			return;
		}
		// A single digit dials the number stored in that speed-dial slot.
		String speed = prefs.getString("spd" + number, "");
		// Only a single digit from 1 to 9 with a filled slot is replaced. "3" with spd3 set to
		// "0287654321" dials that number, while "0" or "12" is dialed as typed.
		if (number.matches("[1-9]") && !speed.equals("")) {
			number = speed;
		}
		// Removes separators such as spaces and dashes, so "02-8765 4321" becomes "0287654321".
		final String _number = PhoneNumberUtils.stripSeparators(number);
		if (dss.isConnect()) {
			dss.BackCalling(_number, this);
		} else {
			// With no connection, the user is asked before the number goes out over the SIM; the
			// negative button only closes the dialog.
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setMessage("網路未連線，是否用sim卡撥出?");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dss.dialGSM(_number, Dialer.this);
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
		}
	}

	private void loadCallLog() {
		// A fresh list on each load keeps entries from repeating across resumes.
		logs = new ArrayList<Map<String, String>>();
		DBAdapter db = new DBAdapter(this);
		db.open();
		Cursor c = db.getCallLogs();
		while (c.moveToNext()) {
			String number = c.getString(c.getColumnIndex("number"));
			CallerInfo ci = CallerInfo.getCallerInfo(this, number);
			Map<String, String> log = new HashMap<String, String>();
			// Falls back to the raw number when no contact matches or the contact has no name.
			log.put("name", ci != null && ci.name != null ? ci.name : number);
			log.put("number", number);
			// The date column is read as epoch milliseconds. The duration is shown as a number
			// with 秒 appended, so 75 becomes "75秒".
			log.put("time", DateFormat.format("yyyy/MM/dd kk:mm", c.getLong(c.getColumnIndex("date"))).toString());
			log.put("duration", c.getLong(c.getColumnIndex("duration")) + "秒");
			logs.add(log);
		}
		c.close();
		db.close();
		// Rows show only the name and number; the time and duration appear only in the tapped
		// entry's dialog.
		lv_calllog.setAdapter(new SimpleAdapter(this, logs, android.R.layout.simple_list_item_2,
				new String[] { "name", "number" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}
}
