/*
 * Tests of the dialer. The helper dial activates the member, loads the fake contacts, builds a
 * fresh Dialer, types a number and presses dial, keeping the screen in the dialer field. Calls go
 * through the stub server as callbacks and are logged in the call list. When offline, the dialer
 * offers a SIM call, and the suggestion list filters contacts by digits and by in-network marks.
 */
package org.galnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import com.caltavex.obj.CaltaVexService;
import com.example.hotline81_pwc.model.util.CacheWorker;
import com.example.hotline81_pwc.ui.Dialer;
import com.example.hotline81_pwc.ui.EditSipUri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DialerTest extends AppTest {

	private Dialer dialer;

	private void dial(String typed) {
		activated();
		contacts();
		dialer = Robolectric.buildActivity(Dialer.class).setup().get();
		((EditSipUri) dialer.findViewById(R.id.sip_uri)).setTextValue(typed);
		dialer.findViewById(R.id.bt_dial).performClick();
	}

	@Test
	public void typedNumberIsCalledBackAndLogged() {
		// "0987-654-321" loses its dashes, and its leading 0 becomes 886, so the server sees
		// 886987654321. The log of a second Dialer keeps the local form 0987654321.
		dial("0987-654-321");
		await(() -> toast() != null && toast().contains("886987654321"));
		assertEquals(1, server.calls.size());
		assertEquals(PHONE, server.calls.get(0).caller);
		assertEquals("886987654321", server.calls.get(0).callee);
		assertEquals("886987654321", prefs.getString("goOutNumber", null));
		assertTrue(prefs.getBoolean("enabled", false));
		ListView log = Robolectric.buildActivity(Dialer.class).setup().get().findViewById(R.id.lv_calllog);
		assertEquals(1, log.getAdapter().getCount());
		assertEquals("0987654321", ((Map<?, ?>) log.getAdapter().getItem(0)).get("number"));
	}

	@Test
	public void singleDigitDialsItsSpeedDialSlot() {
		// A lone digit picks the number stored under spd plus that digit. 0955111222 in spd3 is
		// then converted the same way, to 886955111222.
		prefs.edit().putString("spd3", "0955111222").commit();
		dial("3");
		await(() -> server.calls.size() == 1);
		assertEquals("886955111222", server.calls.get(0).callee);
	}

	@Test
	public void emptyNumberSendsNothing() {
		// Empty input is refused with a toast before any request, so the server records no call.
		dial("");
		assertEquals("請輸入電話號碼!!", toast());
		assertTrue(server.calls.isEmpty());
	}

	@Test
	public void offlineOffersASimCall() {
		offline();
		dial("0987-654-321");
		assertEquals("網路未連線，是否用sim卡撥出?", dialogMessage());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent call = nextActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0987654321", call.getDataString());
	}

	@Test
	public void listSuggestsContactsHoldingTheDigits() {
		CacheWorker.writeSDCache("innet.txt", "886955111222");
		// "09" occurs in three contacts' stripped numbers; 089-123456 becomes 089123456, which
		// lacks it. The in-network filter then keeps only the contact marked in innet.txt, and
		// "0987" on the full list leaves one.
		dial("09");
		ListView suggestions = dialer.findViewById(R.id.autoCompleteList);
		assertEquals(3, suggestions.getAdapter().getCount());
		dialer.findViewById(R.id.contacts_mofree).performClick();
		assertEquals(1, suggestions.getAdapter().getCount());
		dialer.findViewById(R.id.contacts_all).performClick();
		((EditSipUri) dialer.findViewById(R.id.sip_uri)).setTextValue("0987");
		assertEquals(1, suggestions.getAdapter().getCount());
	}

	@Test
	public void callLogEntryOffersFreeCallMobileAndNewContact() {
		activated();
		contacts();
		// The log entry starts 65 seconds before now, which the entry dialog shows as 65 seconds.
		// The name comes from a phone_lookup on 0987654321.
		CaltaVexService.getInstance().insertLog("0987654321", app, System.currentTimeMillis() - 65000);
		Dialer d = Robolectric.buildActivity(Dialer.class).setup().get();
		ListView log = d.findViewById(R.id.lv_calllog);
		log.performItemClick(log.getAdapter().getView(0, null, log), 0, 0);
		Dialog entry = ShadowDialog.getLatestDialog();
		assertEquals("李大華", ((TextView) entry.findViewById(R.id.lo_contacts_name)).getText().toString());
		assertEquals("0987654321", ((TextView) entry.findViewById(R.id.lo_number)).getText().toString());
		assertEquals("65秒", ((TextView) entry.findViewById(R.id.lo_duration)).getText().toString());
		entry.findViewById(R.id.bt_mobile).performClick();
		assertEquals("tel:0987654321", nextActivity().getDataString());
		entry.findViewById(R.id.lo_add_contacts).performClick();
		assertEquals(Intent.ACTION_INSERT, nextActivity().getAction());
		entry.findViewById(R.id.lo_mofree_out).performClick();
		await(() -> server.calls.size() == 1);
	}
}
