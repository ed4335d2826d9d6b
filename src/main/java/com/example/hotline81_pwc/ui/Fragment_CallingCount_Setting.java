/*
 * Edits the settings that the charge screen reads: a plan-mode checkbox, spinners for plan price
 * and counting day, and two more checkboxes. Each change is committed at once to default shared
 * preferences under the public key constants. Turning plan mode on or off reruns initView, which
 * reloads the saved values and enables or disables the other controls. onResume also runs
 * initView, so the screen always starts from what is stored.
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.galnotia.R;

public class Fragment_CallingCount_Setting extends Activity {
	private Spinner sp_project_price, sp_day_of_month;
	private LinearLayout ll_isproject;
	private CheckBox cb_1, cb_2, cb_isproject;
	private SharedPreferences setting;
	private Context context;
	private String project_price = "", count_date = "";
	private boolean city_tran = false, dont_tran = false, is_project = false;
	/**
	 * The adapters are kept as fields because initView maps saved strings to spinner positions
	 * through them.
	 */
	private ArrayAdapter<String> adpt_1 = null, adpt_2 = null;

	/**
	 * These keys are shared with the charge screen, and their string values are what is stored, so
	 * renaming one leaves earlier saved values under the old key.
	 */
	public static String IS_PROJECT_TYPE = "preference_is_project_type";
	public static String PROJECT_PRICE = "preference_project_price";
	public static String COUNTING_DATE = "preference_day_of_month_counting";
	public static String CITY_TRANSFER = "preference_city_transfer";
	public static String DONT_TRANSFER = "preference_never_transfer";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callingcount_setting);
		
		context = this;
		setting = PreferenceManager.getDefaultSharedPreferences(this);
		
		sp_project_price = (Spinner) findViewById(R.id.sp_project_price);
		sp_day_of_month = (Spinner) findViewById(R.id.sp_day_of_month);
		cb_1 = (CheckBox) findViewById(R.id.cb_1);
		cb_2 = (CheckBox) findViewById(R.id.cb_2);
		cb_isproject = (CheckBox) findViewById(R.id.cb_isproject);
		ll_isproject = (LinearLayout) findViewById(R.id.ll_isproject);
		
		// sp集合
		adpt_1 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, new String[]{"183", "383", "583", "983", "1683"} );
		// The price list above must match the rate cases on the charge screen. Both lists must
		// hold the exact strings that get saved, since initView finds positions by string
		// equality.
		adpt_1.setDropDownViewResource(android.R.layout.simple_spinner_item);
		sp_project_price.setAdapter(adpt_1);
		adpt_2 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, new String[]{"1", "5", "15", "20", "25", "30"} );
		adpt_2.setDropDownViewResource(android.R.layout.simple_spinner_item);
		sp_day_of_month.setAdapter(adpt_2);
		
		// 設定button listener
		cb_1.setOnCheckedChangeListener(occl);
		// One listener serves all three checkboxes and tells them apart by identity.
		cb_2.setOnCheckedChangeListener(occl);
		cb_isproject.setOnCheckedChangeListener(occl);
		// 設定sp listener
		sp_project_price.setOnItemSelectedListener(oisl);
		sp_day_of_month.setOnItemSelectedListener(oisl);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		initView();
	}
	
	/**
	 * Reloads all five values with the charge screen's defaults and pushes them into the controls.
	 * Disabling leaves the spinner selections and the checked state of the two checkboxes as they
	 * are. Those two are set from storage only while plan mode is on.
	 */
	private void initView() {
		project_price = setting.getString(PROJECT_PRICE, "183");
		count_date = setting.getString(COUNTING_DATE, "1");
		city_tran = setting.getBoolean(CITY_TRANSFER, true);
		dont_tran = setting.getBoolean(DONT_TRANSFER, false);
		is_project = setting.getBoolean(IS_PROJECT_TYPE, false);
		
		// setChecked with an unchanged value fires no callback, so this call does not loop back
		// into occl.
		cb_isproject.setChecked(is_project);
		// The spinners show the saved values even while disabled, so their first selection
		// callback stores those values again rather than the first entries.
		sp_project_price.setSelection(adpt_1.getPosition(project_price));
		sp_day_of_month.setSelection(adpt_2.getPosition(count_date));
		if(is_project) {
			// 啟用
			sp_project_price.setEnabled(true);
			sp_day_of_month.setEnabled(true);
			// 啟用
			cb_1.setEnabled(true);
			cb_2.setEnabled(true);
			
			// 初始化
			cb_1.setChecked(city_tran);
			cb_2.setChecked(dont_tran);
		} else {
			// 不啟用
			sp_project_price.setEnabled(false);
			sp_day_of_month.setEnabled(false);
			// 不啟用
			cb_1.setEnabled(false);
			cb_2.setEnabled(false);
		}
	}
	
	/**
	 * Saves the changed box at once with commit, which writes synchronously. Only the plan-mode
	 * box reruns initView, so turning plan mode on also loads the other saved values into the
	 * controls.
	 */
	private CompoundButton.OnCheckedChangeListener occl = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(buttonView == cb_1) {
				city_tran = isChecked;
				setting.edit().putBoolean(CITY_TRANSFER, city_tran).commit();
			} else if(buttonView == cb_2) {
				dont_tran = isChecked;
				setting.edit().putBoolean(DONT_TRANSFER, dont_tran).commit();
			} else if(buttonView == cb_isproject) {
				is_project = isChecked;
				setting.edit().putBoolean(IS_PROJECT_TYPE, is_project).commit();
				initView();
			} 
		}
	};
	
	/**
	 * Shared by both spinners: it tells them apart by comparing the view just selected with each
	 * spinner's current selected view, then stores the chosen text under that spinner's key.
	 */
	private AdapterView.OnItemSelectedListener oisl = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
			String project_selected = parent.getSelectedItem().toString();
			if(selectedView == sp_project_price.getSelectedView()) {
				project_price = project_selected;
				setting.edit().putString(PROJECT_PRICE, project_price).commit();
			} else if(selectedView == sp_day_of_month.getSelectedView()) {
				count_date = project_selected;
				setting.edit().putString(COUNTING_DATE, count_date).commit();
			} 
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};
}
