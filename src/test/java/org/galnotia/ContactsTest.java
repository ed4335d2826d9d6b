/*
 * Tests of the contacts list and the contact detail screen, using FakeContacts as the address book
 * and innet.txt in the SD cache as the store of in-network marks. The helper open activates the
 * member, sets the ingroup preference to one mobile number, builds the list and waits for the
 * adapter to fill. Long presses drive the marking dialogs, taps open the detail screen, and the
 * detail screen dials through the stub server or offers a SIM call when offline.
 */
package org.galnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.hotline81_pwc.model.util.CacheWorker;
import com.example.hotline81_pwc.ui.ContactDetail;
import com.example.hotline81_pwc.ui.ContactsActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class ContactsTest extends AppTest {
	private ListView list;

	private ContactsActivity open() {
		activated();
		contacts();
		// Because 886987654321 is the prefixed form of the second contact's mobile 0987654321,
		// that contact's name is expected in green while the others stay black.
		prefs.edit().putString("ingroup", "886987654321").commit();
		ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		list = a.findViewById(R.id.listView1);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return a;
	}

	private View row(int i) {
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void contactsAreGroupedByNameWithInNetworkAndGroupMarks() {
		// The mark 886912345678 matches the first contact's 0912-345-678 once the dashes are
		// dropped and the prefix is applied, so only row 0 shows the in-network picture.
		CacheWorker.writeSDCache("innet.txt", "886912345678");
		open();
		// Five phone rows collapse into four entries because two of them share contact_id 2.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.contact_intercall_picture).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.contact_intercall_picture).getVisibility());
		assertEquals(Color.GREEN, ((TextView) row(1).findViewById(R.id.contact_name)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) row(2).findViewById(R.id.contact_name)).getCurrentTextColor());
		assertEquals("02-2345-6789".replace("-", ""), ((TextView) row(1).findViewById(R.id.tv_number_h)).getText().toString());
	}

	@Test
	public void searchByNameOrDigits() {
		// Typing 0955 leaves one contact, since matching is done on digits with dashes and spaces
		// stripped.
		ContactsActivity a = open();
		((EditText) a.findViewById(R.id.et_search)).setText("0955");
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("陳美玲", ((TextView) row(0).findViewById(R.id.contact_name)).getText().toString());
	}

	@Test
	public void longPressMarksAndUnmarksInNetwork() {
		open();
		// The listener is called directly for position 2. The first confirmation writes
		// 886955111222 to innet.txt, and the same long press on the now marked contact removes it,
		// leaving an empty file.
		list.getOnItemLongClickListener().onItemLongClick(list, row(2), 2, 2);
		assertEquals("是否標註陳美玲的行動號碼：886955111222為網內?", dialogMessage());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("886955111222", CacheWorker.readSDCache("innet.txt"));
		assertEquals("已將陳美玲標註為網內聯絡人!", dialogMessage());
		list.getOnItemLongClickListener().onItemLongClick(list, row(2), 2, 2);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", CacheWorker.readSDCache("innet.txt"));
	}

	@Test
	public void longPressOnAContactWithNoMobileMarksNothing() {
		CacheWorker.writeSDCache("innet.txt", "886912345678");
		open();
		// Row 3 has only a type 7 number and no mobile, so nothing is added and the existing mark
		// stays as it was.
		list.getOnItemLongClickListener().onItemLongClick(list, row(3), 3, 3);
		assertEquals("黃月英沒有行動號碼可加入!", dialogMessage());
		assertEquals("886912345678", CacheWorker.readSDCache("innet.txt"));
	}

	@Test
	public void longPressByTouchAsksWithoutAlsoOpeningTheDetail() {
		open();
		// A real touch sequence is used: down, then the main looper idles past the long-press
		// timeout with 200 ms to spare, then up. The up must not also count as a tap, so no
		// activity may be started.
		View row = list.getChildAt(0);
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
		assertTrue(dialogMessage().startsWith("是否標註"));
		assertNull(nextActivity());
	}

	@Test
	public void markingWithNoStorageMountedKeepsTheScreenUp() {
		ContactsActivity a = open();
		// The storage is unmounted only after the list has loaded, so the failure hits the write
		// itself. The mark is not saved, and the screen has to stay open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		list.getOnItemLongClickListener().onItemLongClick(list, row(2), 2, 2);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", CacheWorker.readSDCache("innet.txt"));
		assertTrue(!a.isFinishing());
	}

	@Test
	public void aLongListOpensAtItsTop() {
		int before = FakeContacts.PHONES.size();
		// PHONES is static and shared by every test. Thirty rows with distinct contact ids are
		// added here and removed in finally, so that other tests still see four contacts; 4 + 30
		// gives the expected 34.
		try {
			for (int i = 0; i < 30; i++)
				FakeContacts.PHONES.add(new Object[] { 600L + i, 60L + i, "Z" + (10 + i), "0922000" + (100 + i), 2, "z", 0, 60L, null });
			open();
			idle();
			assertEquals(34, list.getAdapter().getCount());
			assertEquals(0, list.getFirstVisiblePosition());
		} finally {
			while (FakeContacts.PHONES.size() > before)
				FakeContacts.PHONES.remove(before);
		}
	}

	@Test
	public void tapOpensTheDetailWithEveryNumber() {
		open();
		// The detail intent carries the name, the mobile and each number under a key from its
		// phone type, so the home number arrives under "1".
		list.performItemClick(row(1), 1, 1);
		Intent detail = nextActivity();
		assertEquals(ContactDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("李大華", detail.getStringExtra("Name"));
		assertEquals("0987654321", detail.getStringExtra("Mobile"));
		assertEquals("0223456789", detail.getStringExtra("1"));
	}

	private ContactDetail detail() {
		activated();
		CacheWorker.writeSDCache("innet.txt", "886987654321");
		// The detail intent is built by hand to match what a tap on row 1 sends. Only the mobile
		// is marked in innet.txt, and the test expects the mobile's button shown and the home one
		// hidden.
		Intent i = new Intent(app, ContactDetail.class).putExtra("Name", "李大華").putExtra("Mobile", "0987654321")
				.putExtra("TelHome", "0223456789").putExtra("TelCom", "").putExtra("TelOther", "")
				.putExtra("CurrentLookupKey", "k2").putExtra("CurrentId", "21").putExtra("2", "0987654321")
				.putExtra("1", "0223456789");
		return Robolectric.buildActivity(ContactDetail.class, i).setup().get();
	}

	@Test
	public void detailDialsByCallbackAndMarksInNetworkNumbers() {
		ContactDetail d = detail();
		assertEquals(View.VISIBLE, d.findViewById(R.id.bt_mobile).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.bt_telhome).getVisibility());
		// The callback call goes to the stub server with 0987654321 turned into 886987654321,
		// which is the leading 0 replaced by 886.
		d.findViewById(R.id.bt_mobile0).performClick();
		await(() -> server.calls.size() == 1);
		assertEquals("886987654321", server.calls.get(0).callee);
		d.findViewById(R.id.bt_mobile).performClick();
		assertEquals("tel:0987654321", nextActivity().getDataString());
		d.findViewById(R.id.bt_edit).performClick();
		Intent edit = nextActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertTrue(edit.getDataString().contains("k2"));
	}

	@Test
	public void detailOfflineOffersASimCall() {
		ContactDetail d = detail();
		// Going offline after setup makes the next dial ask whether to use the SIM, and accepting
		// sends a tel: intent for the home number.
		offline();
		d.findViewById(R.id.bt_telhome0).performClick();
		assertEquals("網路未連線，是否用sim卡撥出?", dialogMessage());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("tel:0223456789", nextActivity().getDataString());
	}
}
