/*
 * Checks the speed-dial screen and the call-cost estimate. The estimate screen reads the call log
 * from Calls, which estimate() registers before building the screen. The settings screen stores
 * the plan, the counting day and the options in preferences, and the estimate then uses them.
 */
package org.galnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.hotline81_pwc.ui.Fragment_CallingCount;
import com.example.hotline81_pwc.ui.Fragment_CallingCount_Setting;
import com.example.hotline81_pwc.ui.Speeddial;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SpeedDialAndCostTest extends AppTest {

	@Test
	public void pickedAndTypedNumbersAreSavedInTheirSlots() {
		contacts();
		Speeddial s = Robolectric.buildActivity(Speeddial.class).setup().get();
		// The first pick button starts a contact picker, and feeding back contact 3 fills its
		// field with that contact's number.
		s.findViewById(R.id.bt_spd1).performClick();
		shadowOf(s).receiveResult(nextActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/3")));
		assertEquals("0955111222", ((EditText) s.findViewById(R.id.et_spd1)).getText().toString());
		((EditText) s.findViewById(R.id.et_spd2)).setText("0987654321");
		// OK saves only the filled slots, so spd3 stays unset, and then closes the screen.
		s.findViewById(R.id.bt_spd_ok).performClick();
		assertTrue(s.isFinishing());
		assertEquals("0955111222", prefs.getString("spd1", null));
		assertEquals("0987654321", prefs.getString("spd2", null));
		assertNull(prefs.getString("spd3", null));
	}

	/** The phone's call log: outgoing, incoming and old calls. */
	public static class Calls extends FakeContacts {
		/**
		 * Three outgoing calls an hour old are counted: to a mobile, to a local line and abroad.
		 * The incoming call and the 40-day-old outgoing call each carry 999 seconds, so counting
		 * either one would change every figure.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { "number", "type", "date", "duration" });
			long now = System.currentTimeMillis();
			c.addRow(new Object[] { "0912345678", "2", String.valueOf(now - 3600000), "600" });
			c.addRow(new Object[] { "0223456789", "2", String.valueOf(now - 3600000), "600" });
			c.addRow(new Object[] { "+81312345678", "2", String.valueOf(now - 3600000), "120" });
			c.addRow(new Object[] { "0912345678", "1", String.valueOf(now - 3600000), "999" });
			c.addRow(new Object[] { "0912345678", "2", String.valueOf(now - 40L * 86400000), "999" });
			return c;
		}
	}

	/**
	 * Kept so that a test can pause and resume the same screen.
	 */
	private org.robolectric.android.controller.ActivityController<Fragment_CallingCount> screen;

	private String[] estimate() {
		// Registered before the screen is built, so that its call-log query reaches these rows.
		Robolectric.setupContentProvider(Calls.class, CallLog.AUTHORITY);
		screen = Robolectric.buildActivity(Fragment_CallingCount.class).setup();
		Fragment_CallingCount f = screen.get();
		return new String[] { text(f, R.id.tv_project), text(f, R.id.tv_inner), text(f, R.id.tv_outter),
				text(f, R.id.tv_incity), text(f, R.id.tv_other) };
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsAreStoredAndThePeriodsOutgoingCallsPriced() {
		Fragment_CallingCount_Setting s = Robolectric.buildActivity(Fragment_CallingCount_Setting.class).setup().get();
		// The price spinner stays disabled until the plan box is ticked.
		assertFalse(s.findViewById(R.id.sp_project_price).isEnabled());
		((CheckBox) s.findViewById(R.id.cb_isproject)).performClick();
		assertTrue(prefs.getBoolean(Fragment_CallingCount_Setting.IS_PROJECT_TYPE, false));
		assertTrue(s.findViewById(R.id.sp_project_price).isEnabled());
		((Spinner) s.findViewById(R.id.sp_day_of_month)).setSelection(1);
		// Spinner selections are delivered through the main looper, so idling runs the listener
		// that stores the counting day; selection 1 stores 5.
		shadowOf(Looper.getMainLooper()).idle();
		((CheckBox) s.findViewById(R.id.cb_2)).performClick();
		assertTrue(prefs.getBoolean(Fragment_CallingCount_Setting.DONT_TRANSFER, false));
		assertEquals("5", prefs.getString(Fragment_CallingCount_Setting.COUNTING_DATE, null));
		// 600 s to mobiles: 60% in-network at 0.08, 40% at 0.1393; 600 s local at 0.1349; 2 min abroad
		String[] shown = estimate();
		assertEquals("183型方案", shown[0]);
		assertEquals("29元", shown[1]);
		assertEquals("33元", shown[2]);
		assertEquals("81元", shown[3]);
		assertEquals("2分鐘", shown[4]);
	}

	@Test
	public void eachPlanHasItsOwnRates() {
		// With plan price 1683, the same calls cost 11, 22 and 47, rates that differ from the
		// default plan.
		prefs.edit().putBoolean(Fragment_CallingCount_Setting.IS_PROJECT_TYPE, true)
				.putString(Fragment_CallingCount_Setting.PROJECT_PRICE, "1683").commit();
		String[] shown = estimate();
		assertEquals("11元", shown[1]);
		assertEquals("22元", shown[2]);
		assertEquals("47元", shown[3]);
		// coming back to the screen counts the period afresh
		screen.pause().resume();
		assertEquals("47元", text(screen.get(), R.id.tv_incity));
		assertEquals("2分鐘", text(screen.get(), R.id.tv_other));
	}

	@Test
	public void savedPlanOutlivesOpeningTheSettingsWithPlansOff() {
		// Opening settings with the plan box unticked, and letting its spinner callbacks run, must
		// not write over the saved price or counting day.
		prefs.edit().putString(Fragment_CallingCount_Setting.PROJECT_PRICE, "983")
				.putString(Fragment_CallingCount_Setting.COUNTING_DATE, "15").commit();
		Robolectric.buildActivity(Fragment_CallingCount_Setting.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("983", prefs.getString(Fragment_CallingCount_Setting.PROJECT_PRICE, null));
		assertEquals("15", prefs.getString(Fragment_CallingCount_Setting.COUNTING_DATE, null));
	}
}
