/*
 * Robolectric tests of the balance screen against the stub operator server. Each test puts a
 * balance on the server for the member, builds the screen, and waits for the balance view to fill.
 * It then checks the shown text, the dialog that follows, and the activity started next. The
 * helper open keeps the balance view in the field shown so that later waits and assertions read
 * the same view.
 */
package org.galnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.hotline81_pwc.fb.Login;
import com.example.hotline81_pwc.ui.Balance;
import com.example.hotline81_pwc.ui.LastCdrActivity;
import com.example.hotline81_pwc.ui.PrefsCheckIn;
import com.example.hotline81_pwc.ui.WebViewActivity;

import org.galnotia.stubs.OperatorServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class BalanceTest extends AppTest {
	private TextView shown;

	/**
	 * The balance goes onto the server after activation and before the activity is built, because
	 * the wait just after setup returns only once a value has appeared in the view.
	 */
	private Balance open(double balance) {
		activated();
		server.member(PHONE).balance = balance;
		Balance b = Robolectric.buildActivity(Balance.class).setup().get();
		shown = b.findViewById(R.id.tv_balance);
		// Any text at all ends the wait, so callers compare the exact value only after this
		// returns.
		await(() -> shown.getText().length() > 0);
		return b;
	}

	@Test
	public void balanceIsShownAndRefreshed() {
		Balance b = open(500);
		assertEquals("500.0", shown.getText().toString());
		assertFalse(dialogMessage().contains("低於"));
		// Changing the server value and then pressing refresh shows a second fetch; 321.25 comes
		// back with one decimal as 321.2.
		server.member(PHONE).balance = 321.25;
		b.findViewById(R.id.bt1).performClick();
		await(() -> shown.getText().toString().equals("321.2"));
	}

	@Test
	public void lowBalanceOffersARechargeAsAutoRechargeAnswers() {
		open(80);
		assertEquals("您的餘額已低於100.0元，請儘快儲值", dialogMessage());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent recharge = nextActivity();
		assertEquals(PrefsCheckIn.class.getName(), recharge.getComponent().getClassName());
		assertEquals("recharge", recharge.getStringExtra("type"));
	}

	@Test
	public void warningStartsAtTheLimitAfterRoundingToOneDecimal() {
		// 100.04 is shown as 100.0, which is exactly the limit in the warning, so the warning
		// still appears; 100.1 stays above the limit and gets none.
		open(100.04);
		assertEquals("100.0", shown.getText().toString());
		assertTrue(dialogMessage().startsWith("您的餘額已低於"));
		// The first dialog is cleared so that the second check reads only the dialog from the
		// second open.
		ShadowAlertDialog.reset();
		open(100.1);
		assertEquals("100.1", shown.getText().toString());
		assertFalse(dialogMessage().contains("低於"));
	}

	@Test
	public void autoRechargeDoneSaysSo() {
		activated();
		// With the auto-recharge flag set to "1", a balance of 50 under the limit brings the
		// completion message instead of the recharge offer.
		server.setAutoRecharge(PHONE, "1");
		open(50);
		assertEquals("已為您自動儲值完成", dialogMessage());
	}

	@Test
	public void offlineSaysNoBalance() {
		activated();
		offline();
		Balance b = Robolectric.buildActivity(Balance.class).setup().get();
		assertEquals("[無網路狀態無法顯示餘額]", ((TextView) b.findViewById(R.id.tv_balance)).getText().toString());
	}

	@Test
	public void rechargeButtonOpensTheRechargePage() {
		Balance b = open(500);
		b.findViewById(R.id.bt0).performClick();
		// The recharge screen finishes right away and forwards to a web page whose URL carries the
		// member's number as parameter t.
		PrefsCheckIn p = Robolectric.buildActivity(PrefsCheckIn.class, nextActivity()).setup().get();
		assertTrue(p.isFinishing());
		Intent page = nextActivity();
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		assertEquals(server.url() + "/paypal_hinet81/recharge_hotline81_tw.jsp?t=886912345678",
				shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void lastCallButtonShowsTheLastCallAndShareLogsIntoFacebook() {
		Balance b = open(500);
		// The call is seeded with 65 seconds and a charge of 1.5, and the last screen shows them
		// as 65 seconds and 1.50 with two decimals.
		OperatorServer.Call call = new OperatorServer.Call();
		call.caller = PHONE;
		call.callee = "886987654321";
		call.start = 1765843200000L;
		call.end = call.start + 65000;
		call.seconds = 65;
		call.charge = 1.5;
		server.calls.add(call);
		// The goOutNumber preference is the number the last-call button passes on in the "number"
		// extra.
		prefs.edit().putString("goOutNumber", "886987654321").commit();
		b.findViewById(R.id.bt_lastcdr_view).performClick();
		Intent i = nextActivity();
		assertEquals("886987654321", i.getStringExtra("number"));
		LastCdrActivity last = Robolectric.buildActivity(LastCdrActivity.class, i).setup().get();
		TextView bill = last.findViewById(R.id.tv_cdr_sessionbill);
		await(() -> bill.getText().length() > 0);
		assertEquals("65秒", ((TextView) last.findViewById(R.id.tv_cdr_sessiontime)).getText().toString());
		assertEquals("1.50元", bill.getText().toString());
		assertFalse(((TextView) last.findViewById(R.id.tv_cdr_stime)).getText().toString().endsWith(".0"));
		// Sharing from the last-call screen opens the Facebook login with isFirst false; the
		// default true in the read shows that the extra is really sent.
		last.findViewById(R.id.share_quality).performClick();
		Intent fb = nextActivity();
		assertEquals(Login.class.getName(), fb.getComponent().getClassName());
		assertFalse(fb.getBooleanExtra("isFirst", true));
	}
}
