/*
 * Tests of the main tab screen. It runs with the TabShadows classes so that the tab and
 * activity-group framework code runs for real. One test checks that every tab's activity is
 * created and that the dialer ends up current. The other drives the options menu to open a screen
 * that has no tab.
 */
package org.galnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

import com.example.hotline81_pwc.MainActivity;
import com.example.hotline81_pwc.ui.Dialer;
import com.example.hotline81_pwc.ui.SettingActivity;
import com.telmelix.autoanswer.AutoAnswerPreferenceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/**
 * Without these shadows the embedded tab activities would not be created, so getActivity would
 * find no dialer or settings screen.
 */
@Config(shadows = { TabShadows.RealActivityGroup.class, TabShadows.RealTabActivity.class, TabShadows.RealTabHost.class,
		TabShadows.RealTabSpec.class, TabShadows.NoSandbox.class })
public class MainScreenTest extends AppTest {

	@Test
	public void splashCreatesEveryTabAndEndsOnTheDialer() {
		activated();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = main.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertEquals(0, tabs.getCurrentTab());
		assertTrue(main.getLocalActivityManager().getActivity("dialer") instanceof Dialer);
		assertTrue(main.getLocalActivityManager().getActivity("settings") instanceof SettingActivity);
		// The current tab's view holds the dial button, which confirms that tab 0 shows the
		// dialer's layout.
		assertTrue(tabs.getCurrentView().findViewById(R.id.bt_dial) != null);
	}

	@Test
	public void menuOpensTheScreensNoTabOpens() {
		activated();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(main);
		// The RoboMenu is filled by the activity itself, and position 6 is expected to be the
		// auto-answer entry.
		main.onCreateOptionsMenu(menu);
		assertEquals("自動接聽", menu.getItem(6).getTitle().toString());
		// One started intent is discarded first, so the next read returns the one started by the
		// menu item.
		nextActivity();
		main.onOptionsItemSelected(menu.getItem(6));
		assertEquals(AutoAnswerPreferenceActivity.class.getName(), nextActivity().getComponent().getClassName());
	}
}
