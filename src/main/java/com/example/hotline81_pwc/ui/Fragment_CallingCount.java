/*
 * Estimates call charges for the current billing period from the device call log, but only while
 * the plan mode saved by the settings screen is on. On each resume it reads the plan and counting
 * day from default shared preferences and picks the rates for that plan. It then sums outgoing
 * call seconds since the period start into three groups. Finally it turns those sums into amounts
 * and minutes and shows them in the text views.
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.widget.TextView;

import java.util.Date;

import org.galnotia.R;

public class Fragment_CallingCount extends Activity {
	private TextView tv_project, tv_duration, tv_inner, tv_outter, tv_incity, tv_other;
	private SharedPreferences setting;
	private Context context;
	private String project_price = "", count_date = "";
	private boolean city_tran = false, dont_tran = false, is_project = false;
	/**
	 * These hold the results of count(): inner, outter and incity hold rounded amounts, while
	 * other holds rounded minutes; incity and other first collect raw seconds before conversion.
	 */
	private int inner = 0, outter = 0, incity = 0, other = 0;
	
	/**
	 * These are the rates for the 183 plan, and initBase replaces them only for one of the five
	 * known plans.
	 */
	private float innerP = 0.08f, outterP = 0.1393f, incityP = 0.1349f;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callingcount);
		
		context = this;
		setting = PreferenceManager.getDefaultSharedPreferences(this);
		
		tv_project = (TextView) findViewById(R.id.tv_project);
		tv_duration = (TextView) findViewById(R.id.tv_duration);
		tv_inner = (TextView) findViewById(R.id.tv_inner);
		tv_outter = (TextView) findViewById(R.id.tv_outter);
		tv_incity = (TextView) findViewById(R.id.tv_incity);
		tv_other = (TextView) findViewById(R.id.tv_other);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The flag is read again on every resume, so a change on the settings screen shows on
		// return; with it off, the views keep whatever they already showed.
		is_project = setting.getBoolean(Fragment_CallingCount_Setting.IS_PROJECT_TYPE, false);
		if(is_project) {
			initBase();
			count();
			tv_inner.setText(inner+"元");
			tv_outter.setText(outter+"元");
			tv_incity.setText(incity+"元");
			tv_other.setText(other+"分鐘");
		}
	}
	
	/**
	 * Loads the plan settings with the same defaults the settings screen uses, then sets the three
	 * rates by plan. Any plan outside the five cases keeps the rates already held, which start as
	 * the 183 ones.
	 */
	private void initBase() {
		project_price = setting.getString(Fragment_CallingCount_Setting.PROJECT_PRICE, "183");
		count_date = setting.getString(Fragment_CallingCount_Setting.COUNTING_DATE, "1");
		city_tran = setting.getBoolean(Fragment_CallingCount_Setting.CITY_TRANSFER, true);
		dont_tran = setting.getBoolean(Fragment_CallingCount_Setting.DONT_TRANSFER, false);
		
		tv_project.setText(project_price+"型方案");
		
		switch(Integer.valueOf(project_price)) {
		case 183: innerP = 0.08f; outterP = 0.1393f; incityP = 0.1349f; break;
		case 383: innerP = 0.07f; outterP = 0.1304f; incityP = 0.1217f; break;
		case 583: innerP = 0.06f; outterP = 0.1087f; incityP = 0.1018f; break;
		case 983: innerP = 0.04f; outterP = 0.1f; incityP = 0.0869f; break;
		case 1683: innerP = 0.03f; outterP = 0.0914f; incityP = 0.0782f; break;
		}
	}
	
	/**
	 * Scans the call log and keeps only outgoing calls later than the period start. Numbers
	 * starting with 09 add to the mobile total, numbers starting with + add to other, and all the
	 * rest add to incity. It also writes the period text, and it must run after initBase, which
	 * sets the rates.
	 */
	private void count() {
		String phNumber = "";
		String type = "";
		String time = "";
		Date callDayTime;
		String duration = "";
		int dircode;

		// A query with no projection, filter or sort returns every column of every call-log row,
		// so all filtering happens in the loop below.
		Cursor managedCursor = context.getContentResolver()
				.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		
		int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
		int dtype = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
		int ddate = managedCursor.getColumnIndex(CallLog.Calls.DATE);
		int dduration = managedCursor.getColumnIndex(CallLog.Calls.DURATION);
		
		int total_mobile = 0;
		// The totals start from zero on every resume.
		incity = 0;
		other = 0;
		
		// 判斷是否為本月
		Date now = new Date();
		Date compareDate = new Date();
		// Period start: on or before the counting day it is that day of last month, otherwise that
		// day of this month. With count_date 15, today the 10th gives last month's 15th and today
		// the 20th gives this month's 15th. A day past the end of last month gives its last day,
		// so 30 in March gives February's last day. The time of day stays the current time.
		if(now.getDate() <= Integer.valueOf(count_date)) {
			// Day 1 is set first so the month change cannot overflow: on March 30, setMonth alone
			// would give February 30, which rolls into March. A month of -1 in January rolls back
			// to December of the previous year.
			compareDate.setDate(1);
			compareDate.setMonth(now.getMonth()-1);
			// Day 0 of the following month is the last day of the target month.
			compareDate.setDate(Math.min(Integer.valueOf(count_date),
					new Date(compareDate.getYear(), compareDate.getMonth() + 1, 0).getDate()));
		} else {
			compareDate.setDate(Integer.valueOf(count_date));
		}
		// The period text drops the year when both ends share it and writes 本月 when they share the
		// month. This gives 本月15日～20日 inside one month and 2月15日～3月10日 across two months.
		boolean isSameYear = now.getYear() == compareDate.getYear() ? true : false;
		boolean isSameMonth = now.getMonth() == compareDate.getMonth() ? true : false;
		
		String textDuration = "";
		textDuration += isSameYear ? "" : (compareDate.getYear()+1900)+"年";
		textDuration += isSameMonth ? "本月" : (compareDate.getMonth()+1)+"月";
		textDuration += compareDate.getDate()+"日";
		textDuration += "～";
		textDuration += isSameYear ? "" : (now.getYear()+1900)+"年";
		textDuration += isSameMonth ? "" : (now.getMonth()+1)+"月";
		textDuration += now.getDate()+"日";
		tv_duration.setText(textDuration);
		
		while (managedCursor.moveToNext()) {
			phNumber = managedCursor.getString(number);
			type = managedCursor.getString(dtype);
			time = managedCursor.getString(ddate);
			// Per CallLog.Calls, DATE is milliseconds since the epoch and DURATION is seconds;
			// both are read as strings and parsed.
			callDayTime = new Date(Long.valueOf(time));
			duration = managedCursor.getString(dduration);
			dircode = Integer.parseInt(type);
			switch (dircode) {
			case CallLog.Calls.OUTGOING_TYPE:
				// after() is strict, and compareDate carries the current time of day, so a call on
				// the start day counts only if it began later in the day than now.
				if(callDayTime.after(compareDate)) {
					if(phNumber.startsWith("09")) {
						total_mobile += Integer.valueOf(duration);
					} else if(phNumber.startsWith("+")) {
						other += Integer.valueOf(duration);
					} else {
						incity += Integer.valueOf(duration);
					}
				}
				break;

			default: break;
			}
		}
		
		// For example, 500 seconds at the 183 incity rate of 0.1349 give 67.45, which rounds to
		// 67; 125 seconds of other give 2.08 minutes, which rounds to 2.
		incity = Math.round(incity*incityP);
		other = Math.round(other/60f);
		// 計算月租
		inner = (int) Math.round(total_mobile*0.6*innerP);
		// Together with the line above, mobile seconds are split 60/40 between the innerP and
		// outterP rates: 1000 seconds on the 183 plan give round(48) = 48 and round(55.72) = 56.
		outter = (int) Math.round(total_mobile*0.4*outterP);
		managedCursor.close();
	}
}
