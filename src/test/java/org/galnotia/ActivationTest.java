/*
 * Robolectric tests of activation, the stored-account list and the reset flow, run against the
 * OperatorServer that AppTest prepares. activate types a number into OpenActivity and presses its
 * button. Each test then polls the main looper for the next started screen or a dialog and checks
 * the SIM stored on the server and the prefs the app wrote. reset marks the phone as activated,
 * binds its number to another SIM, and submits an ID tail on ResetActivity.
 */
package org.galnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.hotline81_pwc.ui.AccountsList;
import com.example.hotline81_pwc.ui.Dialer;
import com.example.hotline81_pwc.ui.OpenActivity;
import com.example.hotline81_pwc.ui.OpenActivityFB;
import com.example.hotline81_pwc.ui.ResetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ActivationTest extends AppTest {

	private void activate(String number) {
		OpenActivity a = Robolectric.buildActivity(OpenActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_tel)).setText(number);
		a.findViewById(R.id.bt_open).performClick();
	}

	/**
	 * Peeks at the next started activity. If that is a different screen, it consumes it so the
	 * next poll sees the one after. It returns true only on a match, which lets await skip screens
	 * in between.
	 */
	private boolean started(Class<? extends Activity> screen) {
		android.content.Intent i = shadowOf(app).peekNextStartedActivity();
		if (i != null && !i.getComponent().getClassName().equals(screen.getName()))
			nextActivity();
		return i != null && i.getComponent().getClassName().equals(screen.getName());
	}

	@Test
	public void dialerWithoutAPhoneNumberAsksForActivation() {
		Robolectric.buildActivity(Dialer.class).setup();
		assertEquals(OpenActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void whitelistedNumberIsBoundAndItsAccountStored() {
		// The server keys the member as PHONE, which is this number with 886 in place of its
		// leading 0.
		activate("0912345678");
		await(() -> started(OpenActivityFB.class));
		assertEquals(SIM, server.member(PHONE).sim);
		assertEquals("886", prefs.getString("country_code", null));
		AccountsList accounts = Robolectric.buildActivity(AccountsList.class).setup().get();
		ListView list = accounts.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("10001", list.getAdapter().getItem(0));
		nextActivity();
		// Activating the same number again must not add a duplicate account, so the list stays at
		// one.
		activate("0912345678");
		await(() -> started(OpenActivityFB.class));
		accounts = Robolectric.buildActivity(AccountsList.class).setup().get();
		assertEquals(1, accounts.getListView().getAdapter().getCount());
	}

	@Test
	public void numberBoundToAnotherSimGoesToReset() {
		// A different SIM already bound to PHONE sends activation to ResetActivity instead of
		// OpenActivityFB.
		server.member(PHONE).sim = "89886920000000000999";
		activate("0912345678");
		await(() -> started(ResetActivity.class));
	}

	@Test
	public void numberOffTheWhitelistIsRefused() {
		activate("0933000111");
		awaitDialog();
		assertEquals("您的號碼不在白名單中!!!", dialogMessage());
		// A refused number leaves no SIM bound on the server.
		assertNull(server.member("886933000111").sim);
	}

	@Test
	public void noAccountsSaysSo() {
		AccountsList accounts = Robolectric.buildActivity(AccountsList.class).setup().get();
		TextView empty = (TextView) accounts.getListView().getEmptyView();
		assertEquals("尚無帳號", empty.getText().toString());
		assertEquals(0, accounts.getListView().getAdapter().getCount());
	}

	private ResetActivity reset(String idTail) {
		activated();
		server.member(PHONE).sim = "89886920000000000999";
		ResetActivity a = Robolectric.buildActivity(ResetActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_tel)).setText(idTail);
		a.findViewById(R.id.bt_open).performClick();
		return a;
	}

	@Test
	public void resetWithTheIdNumberUnbindsAndCloses() {
		// The test treats "456789" as the matching ID tail; success clears the binding and
		// finishes the screen.
		ResetActivity a = reset("456789");
		await(a::isFinishing);
		assertNull(server.member(PHONE).sim);
	}

	@Test
	public void resetWithAWrongIdNumberIsRefused() {
		ResetActivity a = reset("000000");
		awaitDialog();
		assertTrue(dialogMessage().startsWith("重設失敗"));
		// On refusal, the other SIM stays bound.
		assertEquals("89886920000000000999", server.member(PHONE).sim);
	}

	@Test
	public void resetWithoutAnIdNumberAsksForIt() {
		// Empty input shows its prompt during the click itself, so no awaitDialog is needed.
		reset("");
		assertEquals("請先輸入您的身份證後6碼!", dialogMessage());
	}
}
