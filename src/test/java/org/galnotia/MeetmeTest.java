/*
 * Tests of the conference room screens against the stub server's rooms, which start with room
 * 8001. They cover listing and adding rooms, the order of the form checks, the room member list
 * with refresh and end, and inviting numbers picked from contacts or from a group. The helpers
 * text and type read a freshly rendered row and fill a field.
 */
package org.galnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.hotline81_pwc.ui.GroupPicker;
import com.example.hotline81_pwc.ui.MeetmeActivity;
import com.example.hotline81_pwc.ui.MeetmeAddActivity;
import com.example.hotline81_pwc.ui.MeetmeInviteActivity;
import com.example.hotline81_pwc.ui.MeetmeUserActivity;

import org.galnotia.stubs.OperatorServer;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MeetmeTest extends AppTest {

	/**
	 * A null recycled view builds the row anew, so the read does not depend on which rows are laid
	 * out.
	 */
	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	@Test
	public void roomsAreListedAndANewOneAdded() {
		MeetmeActivity m = Robolectric.buildActivity(MeetmeActivity.class).setup().get();
		ListView rooms = m.findViewById(R.id.lv1);
		await(() -> rooms.getAdapter() != null);
		// Only the preset room 8001 is listed at first.
		assertEquals(1, rooms.getAdapter().getCount());
		assertEquals("週會", text(rooms, 0, R.id.tv_room_name));
		m.findViewById(R.id.bt_room_add).performClick();
		MeetmeAddActivity add = Robolectric.buildActivity(MeetmeAddActivity.class, nextActivity()).setup().get();
		// The start time of 14:00 plus a duration of 01:30 gives an end at 15:30 on the same day.
		// The server stores it with dashes and seconds.
		type(add, R.id.et_confDesc, "月會");
		type(add, R.id.et_roomNo, "8002");
		type(add, R.id.et_sdate, "2026/12/20");
		type(add, R.id.et_stime, "14:00");
		type(add, R.id.et_duration, "01:30");
		type(add, R.id.et_maxUser, "5");
		add.findViewById(R.id.bt_submit).performClick();
		await(() -> titleShown("會議室新增成功!"));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(add.isFinishing());
		assertEquals("2026-12-20 15:30:00", server.room("8002").etime);
	}

	@Test
	public void takenRoomNumberIsRefused() {
		MeetmeAddActivity add = Robolectric.buildActivity(MeetmeAddActivity.class).setup().get();
		// 8001 already exists on the server, so the failure title carries the exists marker from
		// the reply.
		type(add, R.id.et_roomNo, "8001");
		type(add, R.id.et_duration, "01:00");
		add.findViewById(R.id.bt_submit).performClick();
		await(() -> titleShown("會議室新增失敗"));
		assertTrue(dialogTitle().contains("[會議室已存在!!!]"));
	}

	@Test
	public void malformedTimesAreCaughtInOrderBeforeAnythingIsSent() {
		// The fields are checked in a fixed order: start time, then date, then duration. "1400"
		// and "14:" fail as times, a dashed date and a two-part date fail, and then "90" and "01:"
		// fail as durations. No room 8003 is ever created.
		MeetmeAddActivity add = Robolectric.buildActivity(MeetmeAddActivity.class).setup().get();
		type(add, R.id.et_roomNo, "8003");
		type(add, R.id.et_duration, "90");
		type(add, R.id.et_stime, "1400");
		type(add, R.id.et_sdate, "2026-12-20");
		add.findViewById(R.id.bt_submit).performClick();
		assertEquals("會議開始時間格式不正確", dialogTitle());
		type(add, R.id.et_stime, "14:");
		add.findViewById(R.id.bt_submit).performClick();
		assertEquals("會議開始時間格式不正確", dialogTitle());
		type(add, R.id.et_stime, "14:00");
		add.findViewById(R.id.bt_submit).performClick();
		assertEquals("會議開始日期格式不正確", dialogTitle());
		type(add, R.id.et_sdate, "2026/12");
		add.findViewById(R.id.bt_submit).performClick();
		assertEquals("會議開始日期格式不正確", dialogTitle());
		type(add, R.id.et_sdate, "2026/12/20");
		add.findViewById(R.id.bt_submit).performClick();
		assertEquals("會議長度時間格式不正確", dialogTitle());
		type(add, R.id.et_duration, "01:");
		add.findViewById(R.id.bt_submit).performClick();
		assertEquals("會議長度時間格式不正確", dialogTitle());
		assertEquals(null, server.room("8003"));
	}

	@Test
	public void roomMembersAreListedAndTheRoomEnded() {
		// The member is added on the server before the screen loads, so the first fetch lists its
		// cid.
		server.room("8001").members.add(member("1", "0955111222"));
		MeetmeUserActivity u = Robolectric.buildActivity(MeetmeUserActivity.class,
				new Intent(app, MeetmeUserActivity.class).putExtra("confno", "8001")).setup().get();
		ListView members = u.findViewById(R.id.lv1);
		await(() -> members.getAdapter() != null);
		assertEquals("0955111222", text(members, 0, R.id.tv_confuser_cid));
		// Refresh starts the same screen again with the same confno extra; end marks the room as
		// ended on the server.
		u.findViewById(R.id.bt_room_refresh).performClick();
		assertEquals("8001", nextActivity().getStringExtra("confno"));
		u.findViewById(R.id.bt_room_end).performClick();
		await(() -> titleShown("Conference 8001 ended"));
		assertTrue(server.room("8001").ended);
	}

	/**
	 * Builds a member entry with the same id, cid, duration and mode keys as the server's member
	 * rows.
	 */
	private static java.util.Map<String, String> member(String id, String cid) {
		java.util.Map<String, String> m = new java.util.HashMap<String, String>();
		m.put("id", id);
		m.put("cid", cid);
		m.put("duration", "0");
		m.put("mode", "calling");
		return m;
	}

	@Test
	public void inviteCreatesARoomCallsTheNumbersAndListsThem() {
		activated();
		contacts();
		MeetmeInviteActivity invite = Robolectric.buildActivity(MeetmeInviteActivity.class).setup().get();
		invite.findViewById(R.id.bt_phone1).performClick();
		Intent pick = nextActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result is fed back by hand with a contacts/3 URI, and FakeContacts answers that
		// contact as having a phone, which fills the first field with 0955111222.
		shadowOf(invite).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/3")));
		assertEquals("0955111222", ((EditText) invite.findViewById(R.id.et_phone1)).getText().toString());
		invite.findViewById(R.id.bt_invite_submit).performClick();
		await(() -> titleShown("Invited 1"));
		// The new room number is read from the confno preference, and that room on the server must
		// list the invited number as its first member.
		String confno = prefs.getString("confno", "");
		OperatorServer.Room room = server.room(confno);
		assertEquals("0955111222", room.members.get(0).get("cid"));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent users = nextActivity();
		assertEquals(MeetmeUserActivity.class.getName(), users.getComponent().getClassName());
		assertEquals(confno, users.getStringExtra("confno"));
	}

	@Test
	public void groupPickerFillsTheFieldsWithTheGroupsNumbers() {
		activated();
		contacts();
		MeetmeInviteActivity invite = Robolectric.buildActivity(MeetmeInviteActivity.class).setup().get();
		invite.findViewById(R.id.bt_phone0).performClick();
		Intent request = nextActivity();
		// The group screen is built from the request intent and lists the one group from
		// FakeContacts. Its result is then handed back to the invite screen by hand.
		GroupPicker picker = Robolectric.buildActivity(GroupPicker.class, request).setup().get();
		ListView groups = picker.getListView();
		assertEquals("同事", ((TextView) groups.getAdapter().getView(0, null, groups).findViewById(android.R.id.text1)).getText().toString());
		groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, groups.getAdapter().getItemId(0));
		shadowOf(invite).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Group 7 holds contacts 1 and 2, whose three numbers fill the fields in PHONES order with
		// dashes removed, so 02-2345-6789 becomes 0223456789.
		assertEquals("0912345678", ((EditText) invite.findViewById(R.id.et_phone1)).getText().toString());
		assertEquals("0987654321", ((EditText) invite.findViewById(R.id.et_phone2)).getText().toString());
		assertEquals("0223456789", ((EditText) invite.findViewById(R.id.et_phone3)).getText().toString());
	}

	@Test
	public void inviteWithoutANumberAsksForOne() {
		MeetmeInviteActivity invite = Robolectric.buildActivity(MeetmeInviteActivity.class).setup().get();
		// With every field empty the screen asks for a number without contacting the server.
		invite.findViewById(R.id.bt_invite_submit).performClick();
		assertEquals("請輸入電話號碼!!", dialogTitle());
	}
}
