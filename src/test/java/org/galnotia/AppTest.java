/*
 * Base class for the Robolectric tests. Before each test it resets the shared OperatorServer,
 * clears the static singletons that would carry state between tests, and sets up telephony,
 * external storage, a cache file and ringtone media. Subclasses call activated to mimic a finished
 * activation, contacts to install contact providers, and offline to drop the network. The await
 * and dialog helpers poll the main looper, where answers from the server arrive.
 */
package org.galnotia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.caltavex.obj.CaltaVexService;
import com.example.hotline81_pwc.model.util.CacheWorker;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.galnotia.stubs.OperatorServer;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone for every test: a SIM, a network, the replacement server behind the server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String SIM = "89886920000000000001";
	protected static final String PHONE = "886912345678";
	protected OperatorServer server;
	protected Application app;
	protected SharedPreferences prefs;

	@Before
	public void setUpPhone() throws Exception {
		// One server instance serves every test, so reset must come first to clear the members and
		// calls of earlier tests.
		server = OperatorServer.shared();
		server.reset();
		// the app keeps these across screens; a new test is a new phone
		clearStatic(CaltaVexService.class, "instance");
		clearStatic(com.example.hotline81_pwc.ui.SettingActivity.class, "prefs");
		clearStatic(com.example.hotline81_pwc.ui.SettingActivity.class, "pd");
		clearStatic(com.facebook.Session.class, "activeSession");
		app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimSerialNumber(SIM);
		shadowOf(tm).setNetworkCountryIso("tw");
		shadowOf(tm).setDeviceId("356938035643809");
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CacheWorker.writeSDCache("innet.txt", "");
		// Registers a 500 ms duration with no preparation delay for the raw ringtone.
		// Robolectric's MediaPlayer shadow has no media info for a source unless one is added.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://org.galnotia/" + R.raw.ringtone),
				new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** The address book of FakeContacts, under both contacts authorities. */
	protected void contacts() {
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(OldContacts.class, "contacts");
	}

	private static void clearStatic(Class<?> c, String name) throws Exception {
		// getDeclaredField finds only fields declared on c itself, so a renamed or moved field
		// fails setup for every test with NoSuchFieldException.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// The null target works because these fields are static.
		f.set(null, null);
	}

	/** The phone number is stored and bound to this SIM, as activation leaves it. */
	protected void activated() {
		// Stores the prefs that activation leaves and binds this SIM on the server, so the app and
		// the server both see the phone as activated.
		prefs.edit().putString("callerid", "0912345678").putString("country_code", "886").commit();
		server.member(PHONE).sim = SIM;
	}

	protected void offline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		// A null active network makes connectivity checks report no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Runs the main looper until done holds (answers from the server arrive on it). */
	protected void await(BooleanSupplier done) {
		// Gives up after 15 s with a test failure. Each pass runs the queued main-looper tasks and
		// then sleeps 20 ms, so background work has time to post its results.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void awaitDialog() {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	protected boolean titleShown(String start) {
		return ShadowAlertDialog.getLatestAlertDialog() != null && dialogTitle().startsWith(start);
	}

	protected String dialogTitle() {
		// String.valueOf turns a missing title into "null" instead of throwing; titleShown checks
		// that a dialog exists before calling this.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	protected String dialogMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	protected void clickDialog(int which) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Idles after the click so that work posted by the button handler runs before the test
		// checks anything.
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected Intent nextActivity() {
		// Unlike peekNextStartedActivity, this call consumes the intent, so successive calls
		// return started screens in order and then null.
		return shadowOf(app).getNextStartedActivity();
	}
}
