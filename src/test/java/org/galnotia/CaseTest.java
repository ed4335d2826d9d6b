/*
 * Tests of the case list screen, reading the userInfo preferences that a login would have stored.
 * Each category button reloads the list from the stub server, and the helper name renders a row to
 * read its first text field. The tests cover a category switch leading to the detail screen, a
 * reply that yields no list, and the offline case, where the last loaded list is shown again.
 */
package org.galnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.example.hotline81_pwc.ui.CaseActivity;
import com.example.hotline81_pwc.ui.CaseDetail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CaseTest extends AppTest {
	private ListView list;

	private CaseActivity open() {
		// Cadd and Uid are written before setup so that the first load finds them; open is also
		// called a second time to rebuild the screen within one test.
		app.getSharedPreferences("userInfo", 0).edit().putString("Cadd", "A001").putString("Uid", "U001").commit();
		CaseActivity a = Robolectric.buildActivity(CaseActivity.class).setup().get();
		list = a.findViewById(R.id.listView2);
		return a;
	}

	private String name(int i) {
		// Passing null as the recycled view builds a fresh row, so the read does not depend on
		// which rows the ListView has laid out.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.fr2tv1)).getText().toString();
	}

	@Test
	public void categoriesListTheMembersCasesAndTheDetailShowsAllFields() {
		CaseActivity a = open();
		// The first load shows two cases; every later check waits for the count that the chosen
		// category should give.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("信義豪宅", name(0));
		a.findViewById(R.id.bt_c4).performClick();
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("逾期物件", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("北投溫泉宅", name(0));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent i = nextActivity();
		CaseDetail d = Robolectric.buildActivity(CaseDetail.class, i).setup().get();
		assertEquals("泉源", ((TextView) d.findViewById(R.id.tv_comunnity)).getText().toString());
		assertEquals("1200", ((TextView) d.findViewById(R.id.tv_price)).getText().toString());
		assertEquals("1房1廳1衛", ((TextView) d.findViewById(R.id.tv_layout)).getText().toString());
		assertEquals("7.0", ((TextView) d.findViewById(R.id.tv_ping_land)).getText().toString());
	}

	@Test
	public void aReplyThatBuildsNoListClosesTheProgressDialog() {
		CaseActivity a = open();
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// A null entry under deal_case makes the reply build no list. The progress dialog taken
		// right after the click must be closed once the error title shows.
		server.member(PHONE).cases.put("deal_case", null);
		a.findViewById(R.id.bt_c3).performClick();
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		await(() -> titleShown("載入發生問題"));
		assertFalse(progress.isShowing());
	}

	@Test
	public void offlineShowsTheLastListLoaded() {
		CaseActivity a = open();
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		a.findViewById(R.id.bt_c2).performClick();
		await(() -> list.getAdapter().getCount() == 1);
		// The list from bt_c2 holds one item; after going offline a fresh screen shows the
		// not-connected title and still lists that item.
		offline();
		open();
		assertEquals("網路未連線!", dialogTitle());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("內湖景觀宅", name(0));
	}
}
