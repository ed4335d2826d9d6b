/*
 * Tests of the login screen against the stub server. typeAndLogin fills both fields and presses
 * login on a fresh screen. The server's answer is stored in the userInfo preferences and starts
 * the main screen. The tests also cover the remember and auto-login switches, the timer the screen
 * stops on destroy, the offline jump to the dialer and the confirmation on quit.
 */
package org.galnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.example.hotline81_pwc.LoginActivity;
import com.example.hotline81_pwc.MainActivity;
import com.example.hotline81_pwc.ui.Dialer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;

public class LoginTest extends AppTest {

	private LoginActivity typeAndLogin(String id, String pwd) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_account)).setText(id);
		((EditText) a.findViewById(R.id.et_password)).setText(pwd);
		a.findViewById(R.id.iv_login).performClick();
		return a;
	}

	@Test
	public void loginStoresTheMemberAndOpensTheMainScreen() {
		LoginActivity a = typeAndLogin("agent01", "pass01");
		// A successful login finishes the screen and starts MainActivity. Cadd, Cid and Uid come
		// from the server reply for agent01.
		await(a::isFinishing);
		assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
		android.content.SharedPreferences user = app.getSharedPreferences("userInfo", 0);
		assertEquals("A001", user.getString("Cadd", null));
		assertEquals("C001", user.getString("Cid", null));
		assertEquals("U001", user.getString("Uid", null));
	}

	@Test
	public void anUncheckedRememberForgetsTheSavedPasswordAndTheScreenStopsItsTimer() {
		// Saved credentials fill the fields at setup. The imageView4 click clears the remember
		// switch, so the next screen keeps the account but shows an empty password.
		app.getSharedPreferences("userInfo", 0).edit().putString("UserId", "agent01").putString("UserPwd", "pass01").commit();
		org.robolectric.android.controller.ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity a = c.get();
		assertEquals("pass01", ((EditText) a.findViewById(R.id.et_password)).getText().toString());
		a.findViewById(R.id.imageView4).performClick();
		a.findViewById(R.id.iv_login).performClick();
		await(a::isFinishing);
		c.destroy();
		// The private timer field is read by reflection. After destroy it must be cancelled, and
		// java.util.Timer throws IllegalStateException when asked to schedule on a cancelled
		// timer.
		Timer timer = ReflectionHelpers.getField(a, "timer");
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 1));
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("agent01", ((EditText) again.findViewById(R.id.et_account)).getText().toString());
		assertEquals("", ((EditText) again.findViewById(R.id.et_password)).getText().toString());
	}

	@Test
	public void wrongPasswordShowsTheRefusal() {
		typeAndLogin("agent01", "nope");
		// The refusal comes back from the server, so the test waits for a dialog whose title holds
		// it.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogTitle().contains("帳號或密碼錯誤"));
	}

	@Test
	public void emptyFieldIsRefusedWithoutAsking() {
		// An empty password is refused on the screen itself. The member's lat on the server
		// staying null shows that no request was made.
		typeAndLogin("agent01", "");
		assertEquals("帳號及密碼皆不可為空白!", dialogTitle());
		assertTrue(server.member(PHONE).lat == null);
	}

	@Test
	public void switchesPersistAndAutoLoginLogsInByItself() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// imageView3 turns on auto login, which the isAutoRegister preference then confirms, along
		// with the remember switch.
		a.findViewById(R.id.imageView3).performClick();
		((EditText) a.findViewById(R.id.et_account)).setText("agent02");
		((EditText) a.findViewById(R.id.et_password)).setText("pass02");
		a.findViewById(R.id.iv_login).performClick();
		await(a::isFinishing);
		nextActivity();
		android.content.SharedPreferences user = app.getSharedPreferences("userInfo", 0);
		assertTrue(user.getBoolean("isAutoRegister", false));
		assertTrue(user.getBoolean("isRememberUser", false));
		// Clearing Cadd makes the next screen log in by itself with the saved account, which
		// restores A002 from the server.
		user.edit().putString("Cadd", "").commit();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("agent02", ((EditText) again.findViewById(R.id.et_account)).getText().toString());
		await(again::isFinishing);
		assertEquals("A002", user.getString("Cadd", null));
	}

	@Test
	public void offlineGoesStraightToTheDialer() {
		// When offline, setup alone starts the Dialer and finishes the login screen.
		offline();
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(Dialer.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void quitAsksFirst() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.iv_quit).performClick();
		assertEquals("請問您確定要離開嗎?", dialogMessage());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}
}
