/*
 * Tests the auto-answer path from a phone-state broadcast to an answered call, and also the
 * settings screen. phoneState hands the receiver a broadcast directly. answered takes the next
 * started service, checks that it is AutoAnswerIntentService, and runs it. CountingTelecom swaps
 * acceptRingingCall for a counter, so a test can see how many calls were answered. Other tests
 * check the rules that hold an answer back, what happens on IDLE after a call, and that settings
 * land in the prefs the receiver reads.
 */
package org.galnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.ListPreference;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.example.hotline81_pwc.model.util.DBAdapter;
import com.example.hotline81_pwc.ui.Balance;
import com.example.hotline81_pwc.ui.LastCdrActivity;
import com.telmelix.autoanswer.AutoAnswerIntentService;
import com.telmelix.autoanswer.AutoAnswerPreferenceActivity;
import com.telmelix.autoanswer.AutoAnswerReceiver;

import org.galnotia.stubs.OperatorServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * Applies the counting shadow to every TelecomManager in this class's tests.
 */
@Config(shadows = AutoAnswerTest.CountingTelecom.class)
public class AutoAnswerTest extends AppTest {

	@Implements(TelecomManager.class)
	public static class CountingTelecom extends ShadowTelecomManager {
		/**
		 * The counter is static, so it survives across TelecomManager instances and across tests;
		 * the test that counts resets it first.
		 */
		static int answered;

		@Implementation
		@Override
		protected void acceptRingingCall() {
			answered++;
		}
	}

	private void phoneState(String state, String number) {
		Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		// The receiver is called directly with the application context, so nothing goes through
		// the broadcast system.
		new AutoAnswerReceiver().onReceive(app, i);
	}

	private boolean answered() {
		// Consumes the started service; null means this ring started no answer.
		Intent service = shadowOf(app).getNextStartedService();
		if (service == null)
			return false;
		assertEquals(AutoAnswerIntentService.class.getName(), service.getComponent().getClassName());
		// Robolectric does not run a started IntentService by itself, so handleIntent runs
		// onHandleIntent here, which reaches the counting acceptRingingCall.
		Robolectric.buildIntentService(AutoAnswerIntentService.class, service).handleIntent();
		return true;
	}

	@Test
	public void ringingAfterACallbackIsAnsweredOnce() {
		activated();
		prefs.edit().putBoolean("enabled", true).commit();
		CountingTelecom.answered = 0;
		phoneState("RINGING", "0287654321");
		assertTrue(answered());
		assertEquals(1, CountingTelecom.answered);
		// The receiver switches auto answer off after one answer and sets isRinging, which is why
		// the repeat ring below starts no service.
		assertFalse(prefs.getBoolean("enabled", true));
		assertTrue(prefs.getBoolean("isRinging", false));
		phoneState("RINGING", "0287654321");
		assertFalse(answered());
	}

	@Test
	public void whichContactsAndSecondCallRulesHoldTheAnswer() {
		activated();
		contacts();
		prefs.edit().putBoolean("enabled", true).putString("which_contacts", "contacts").commit();
		// The test expects this number to fall outside the "contacts" rule, so nothing is
		// answered.
		phoneState("RINGING", "0211112222");
		assertFalse(answered());
		prefs.edit().putString("which_contacts", "starred").commit();
		// Under the "starred" rule this number is expected to be held back as well.
		phoneState("RINGING", "0987654321");
		assertFalse(answered());
		prefs.edit().putBoolean("no_second_call", true).commit();
		((AudioManager) app.getSystemService(AudioManager.class)).setMode(AudioManager.MODE_IN_CALL);
		phoneState("RINGING", "0955111222");
		assertFalse(answered());
		((AudioManager) app.getSystemService(AudioManager.class)).setMode(AudioManager.MODE_NORMAL);
		phoneState("RINGING", "0955111222");
		assertTrue(answered());
	}

	@Test
	public void inlineNumberShowsWhoIsCalling() {
		activated();
		contacts();
		// The server holds a call from 886987654321 to this phone, while the ring shows
		// 0900000001. The test expects the app to report and log the server's caller, stored in
		// local form as 0987654321.
		OperatorServer.Call call = new OperatorServer.Call();
		call.caller = "886987654321";
		call.callee = PHONE;
		server.calls.add(call);
		phoneState("RINGING", "0900000001");
		// Polls until the toast shows the caller's contact name from FakeContacts followed by 來電.
		await(() -> "李大華來電".equals(toast()));
		DBAdapter db = new DBAdapter(app).open();
		android.database.Cursor logs = db.getCallLogs();
		assertTrue(logs.moveToFirst());
		assertEquals("0987654321", logs.getString(logs.getColumnIndex("number")));
		logs.close();
		db.close();
		KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
		// While the phone rings, the keyguard is disabled and a wake lock is held; the IDLE state
		// below restores both.
		assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		phoneState("IDLE", null);
		idle();
		assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void idleAfterAnAnsweredCallShowsTheLastCallAndWarnsOfALowBalance() {
		activated();
		// The test expects a balance of 60 to fall below the warning threshold.
		server.member(PHONE).balance = 60;
		// isRinging together with goOutNumber marks an answered callback. IDLE then opens
		// LastCdrActivity for that number and empties goOutNumber to "".
		prefs.edit().putBoolean("isRinging", true).putString("goOutNumber", "886987654321").commit();
		phoneState("IDLE", null);
		Intent last = nextActivity();
		assertEquals(LastCdrActivity.class.getName(), last.getComponent().getClassName());
		assertEquals("886987654321", last.getStringExtra("number"));
		assertEquals("", prefs.getString("goOutNumber", null));
		// the warning needs an activity's window: the balance screen opens and gives it
		Intent[] warn = new Intent[1];
		// The Balance screen starts asynchronously, so the test polls for it; the one-slot array
		// lets the lambda hand the intent out.
		await(() -> (warn[0] = nextActivity()) != null);
		assertEquals(Balance.class.getName(), warn[0].getComponent().getClassName());
		// Building Balance from that intent gives the warning dialog the window it needs.
		Robolectric.buildActivity(Balance.class, warn[0]).setup();
		awaitDialog();
		assertTrue(dialogMessage().startsWith("您的餘額已低於"));
	}

	@Test
	public void settingsScreenStoresTheRulesAndExplains() {
		AutoAnswerPreferenceActivity a = Robolectric.buildActivity(AutoAnswerPreferenceActivity.class).setup().get();
		ListPreference which = (ListPreference) a.findPreference("which_contacts");
		which.setValue("starred");
		// ListPreference.setValue saves straight to the default shared preferences, where the
		// receiver reads which_contacts.
		assertEquals("starred", prefs.getString("which_contacts", null));
		ListView list = a.getListView();
		// Items are clicked by adapter position: 2 is the about entry and 1 the no_second_call
		// checkbox, as the checks show. Reordering auto_answer_preferences would shift these
		// positions.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(app.getString(R.string.auto_answer_about), String.valueOf(shadowOf((android.app.AlertDialog) about).getMessage()));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertTrue(prefs.getBoolean("no_second_call", false));
	}
}
