/*
 * Opens the settings screen after activated() and contacts() and checks what its controls do. The
 * recording switch sets a server flag and a preference, update stores which contacts are members,
 * and the buttons open pages and screens. The web page resolves a named link, and the batching of
 * mobile numbers is checked through the static getSimContacts without a screen.
 */
package org.galnotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ToggleButton;

import com.example.hotline81_pwc.ui.AccountsList;
import com.example.hotline81_pwc.ui.MeetmeInviteActivity;
import com.example.hotline81_pwc.ui.SettingActivity;
import com.example.hotline81_pwc.ui.WebViewActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingTest extends AppTest {
	private SettingActivity open() {
		activated();
		contacts();
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@Test
	public void recordingSwitchSetsTheServerFlag() {
		// Each click is awaited through the title it shows, and only then are the server flag and
		// IsOpenRecording read.
		SettingActivity s = open();
		ToggleButton toggle = s.findViewById(R.id.toggleButton1);
		toggle.performClick();
		await(() -> titleShown("錄音已開啟"));
		assertTrue(server.member(PHONE).recording);
		assertTrue(prefs.getBoolean("IsOpenRecording", false));
		toggle.performClick();
		await(() -> titleShown("錄音已關閉"));
		assertTrue(!server.member(PHONE).recording);
	}

	@Test
	public void updateStoresWhichContactsAreMembers() {
		SettingActivity s = open();
		s.findViewById(R.id.bt_update).performClick();
		// Update asks first. After the positive button, the member numbers are stored as a comma
		// list under ingroup.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		await(() -> prefs.getString("ingroup", "").length() > 0);
		assertArrayEquals(new String[] { "886912345678", "886987654321" }, prefs.getString("ingroup", "").split(","));
		// a settings screen opened later shows its progress on its own window
		SettingActivity later = Robolectric.buildActivity(SettingActivity.class).setup().get();
		later.findViewById(R.id.bt_update).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// The newest progress dialog must wrap the second screen, not the first one opened.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(later, ((ContextWrapper) progress.getContext()).getBaseContext());
	}

	@Test
	public void buttonsOpenInfoPurchaseAccountsAndInvite() {
		SettingActivity s = open();
		s.findViewById(R.id.bt_info).performClick();
		assertEquals(server.url() + "/hinet81/hinet81charge.htm", nextActivity().getStringExtra("url"));
		// The purchase button passes the name didbuy, not a URL; WebViewActivity turns that name
		// into the service link, as the next test shows.
		s.findViewById(R.id.bt_didbuy).performClick();
		assertEquals("didbuy", nextActivity().getStringExtra("url"));
		s.findViewById(R.id.bt_account).performClick();
		assertEquals(AccountsList.class.getName(), nextActivity().getComponent().getClassName());
		s.findViewById(R.id.bt_cdrqry).performClick();
		assertEquals(MeetmeInviteActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void webPageLoadsTheUrlOrTheServiceLinkItNames() {
		activated();
		// A url extra of didbuy loads the purchase page for 886912345678, while any other value is
		// loaded as given.
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(app, WebViewActivity.class).putExtra("url", "didbuy")).setup().get();
		String url = shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.url() + "/set_did.aspx?pro=hinet81&t=886912345678&m="));
		w = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(app, WebViewActivity.class).putExtra("url", "http://127.0.0.1/x.htm")).setup().get();
		assertEquals("http://127.0.0.1/x.htm", shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void mobileNumbersAreNormalisedAndSentInBatches() {
		contacts();
		// All three mobile contacts fit in one batch, and each has its leading 0 swapped for 886.
		assertArrayEquals(new String[] { "886912345678,886987654321,886955111222" }, SettingActivity.getSimContacts(app));
		int before = FakeContacts.PHONES.size();
		try {
			// 22 more mobiles make 25 numbers, which at no more than 11 a batch need at least
			// three batches; null slots in the returned array are skipped.
			for (int i = 0; i < 22; i++)
				FakeContacts.PHONES.add(new Object[] { 500L + i, 50L + i, "Z" + i, String.format("09110000%02d", i), 2, "z", 0, 50L, null });
			Set<String> sent = new HashSet<String>();
			for (String batch : SettingActivity.getSimContacts(app)) {
				if (batch == null)
					continue;
				String[] numbers = batch.split(",");
				assertTrue(numbers.length <= 11);
				for (String n : numbers)
					assertTrue(n, sent.add(n) && n.startsWith("8869"));
			}
			assertEquals(25, sent.size());
		} finally {
			// PHONES is static and shared, so the added rows are removed even when an assertion
			// fails.
			while (FakeContacts.PHONES.size() > before)
				FakeContacts.PHONES.remove(before);
		}
	}
}
