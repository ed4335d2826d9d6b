/*
 * Builds a TabActivity whose four tabs each host their own activity through an Intent, and fills
 * the options menu from two parallel arrays. The menu item id is the array index, so the id alone
 * picks the screen class that onOptionsItemSelected starts. tabHost is assigned before the first
 * addTab call because addTab uses it.
 */
package com.example.hotline81_pwc;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.example.hotline81_pwc.ui.Balance;
import com.example.hotline81_pwc.ui.CaseActivity;
import com.example.hotline81_pwc.ui.ContactsActivity;
import com.example.hotline81_pwc.ui.Dialer;
import com.example.hotline81_pwc.ui.FacebookClass;
import com.example.hotline81_pwc.ui.Fragment_CallingCount;
import com.example.hotline81_pwc.ui.Fragment_CallingCount_Setting;
import com.example.hotline81_pwc.ui.MeetmeActivity;
import com.example.hotline81_pwc.ui.SettingActivity;
import com.example.hotline81_pwc.ui.Speeddial;
import com.example.hotline81_pwc.ui.Splash;
import com.telmelix.autoanswer.AutoAnswerPreferenceActivity;

import org.galnotia.R;

/**
 * The main screen after log-in: four tabs, and an options menu for the screens no tab opens.
 */
public class MainActivity extends TabActivity {
	/**
	 * Parallel to MENU_SCREENS: entry i of each array belongs to the same menu item, so both
	 * arrays must keep the same length and the same order.
	 */
	private static final String[] MENU_TITLES = { "餘額查詢", "會議室", "快速撥號", "通話費試算", "試算設定", "Facebook 分享", "自動接聽" };
	private static final Class<?>[] MENU_SCREENS = { Balance.class, MeetmeActivity.class, Speeddial.class,
			Fragment_CallingCount.class, Fragment_CallingCount_Setting.class, FacebookClass.class,
			AutoAnswerPreferenceActivity.class };
	private TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		tabHost = getTabHost();
		addTab("dialer", "撥號", Dialer.class);
		addTab("contacts", "聯絡人", ContactsActivity.class);
		addTab("cases", "案件", CaseActivity.class);
		addTab("settings", "設定", SettingActivity.class);
		// Splash steps through the tabs so each one is created, and ends on the dialer.
		new Splash(this, tabHost);
	}

	/**
	 * The tag names the tab inside the TabHost, and the label is its visible text. The content is
	 * an Intent, so each tab runs its screen as an embedded activity.
	 */
	private void addTab(String tag, String label, Class<?> screen) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(label).setContent(new Intent(this, screen)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both the id and the order are i, so the titles appear in array order and the id indexes
		// MENU_SCREENS directly; for example "快速撥號" gets id 2 and opens Speeddial.
		for (int i = 0; i < MENU_TITLES.length; i++)
			menu.add(Menu.NONE, i, i, MENU_TITLES[i]);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only ids 0 to 6 come from onCreateOptionsMenu; any other id would throw
		// ArrayIndexOutOfBoundsException here.
		startActivity(new Intent(this, MENU_SCREENS[item.getItemId()]));
		return true;
	}
}
