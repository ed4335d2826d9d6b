/*
 * Drives the service singleton against the base test's server through account, billing,
 * call-record, form, scan and link calls, then checks CallerInfo lookups, the Connect callback and
 * small helpers. Most tests call phone() first, so dss holds the singleton after activation. Work
 * that finishes later is met with await, which polls a condition, or with idle, which runs the
 * main looper's queue.
 */
package org.galnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.caltavex.obj.CaltaVexService;
import com.caltavex.obj.HTTPObj;
import com.caltavex.obj.SDLogger;
import com.example.hotline81_pwc.model.CallerInfo;
import com.example.hotline81_pwc.model.logic.Connect;
import com.example.hotline81_pwc.model.logic.IConnect;
import com.example.hotline81_pwc.model.persistence.pojo.MemberInfo;
import com.example.hotline81_pwc.model.util.ClassUtil;

import org.galnotia.stubs.OperatorServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The service calls no screen of their own makes, CallerInfo, and the helpers under them. */
public class ServiceCallsTest extends AppTest {
	private CaltaVexService dss;

	private void phone() {
		activated();
		dss = CaltaVexService.getInstance();
	}

	@Test
	public void accountCallsReachTheServer() {
		phone();
		// Each answer is pinned to state the server holds for PHONE, and after setCallplan the
		// member record there shows the new plan.
		assertEquals("OK", dss.getInfo());
		assertEquals("10001", dss.getSIPPeer(""));
		assertEquals("500.0", dss.getSipBalance(""));
		assertEquals("OK", dss.setCallplan("bc"));
		assertEquals("bc", server.member(PHONE).callplan);
		assertTrue(dss.getCallThrou("0987654321"));
		assertEquals("M800", dss.getExtraMVPN());
		assertEquals("M800", SDLogger.readLineFromSD("MVPNUserType", app));
		assertEquals("0900000001,700000", dss.getInLineCalleeList());
		assertTrue(dss.isInLine(PHONE));
		assertFalse(dss.isInLine("886933000111"));
		dss.checkCarrier(Robolectric.buildActivity(Activity.class).setup().get());
		assertEquals("true", SDLogger.readLineFromSD("already_set_carrier", app));
		// With the balance set to 0 on the server, the same call-through check turns false.
		server.member(PHONE).balance = 0;
		assertFalse(dss.getCallThrou("0987654321"));
	}

	@Test
	public void billingAnswersUnpaid() {
		phone();
		// None of the billing calls succeeds here, and the "0" from auto_recharge leaves the 500
		// balance untouched.
		assertTrue(dss.Recharge().startsWith("ERROR"));
		assertTrue(dss.checkOut("k", "c").startsWith("ERROR"));
		assertTrue(dss.checkPassword("secret").startsWith("ERROR"));
		assertEquals("0", dss.auto_recharge());
		assertEquals(500.0, server.member(PHONE).balance, 0);
	}

	@Test
	public void lastCallAndCallerComeFromTheCallsMade() {
		phone();
		OperatorServer.Call call = new OperatorServer.Call();
		call.caller = "886987654321";
		call.callee = PHONE;
		server.calls.add(call);
		// The caller is taken from the server's call whose callee is PHONE.
		assertEquals("886987654321", dss.getWhoIsCaller());
		assertEquals("", dss.getLastCdr("x"));
		// setBackCalling adds the second call asynchronously, hence the await before its record's
		// third comma field is read.
		dss.setBackCalling("886955111222");
		await(() -> server.calls.size() == 2);
		assertEquals("0", dss.getLastCdr("886955111222").split(",")[2]);
	}

	@Test
	public void applyFormIsSentOnceThenOnlyResent() {
		phone();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// After the form, the failure notice and the confirmed resend, the server counts two SMS
		// for PHONE, and a two-digit number is refused.
		assertEquals("OK", dss.sendForm("", "", "", "886912345678", "", "", "", "", ""));
		dss.NotWL2SMS(a, "", "");
		assertEquals("申請失敗! 簡訊已發送", toast());
		dss.resendSMS(a);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("申請已送出，請留意簡訊", toast());
		assertEquals(2, (int) server.smsSent.get(PHONE));
		assertEquals("ERROR: input data wrong", dss.sendForm("", "", "", "12", "", "", "", "", ""));
	}

	@Test
	public void scanMarksMemberContactsAsInNetwork() {
		phone();
		contacts();
		// The scan finishes later, so the test waits on pnp; number then holds the 886 forms of
		// the member contacts as a JSON array.
		dss.scan_contacts();
		await(() -> prefs.getString("pnp", "").length() > 0);
		assertEquals("[\"886912345678\",\"886987654321\"]", prefs.getString("number", ""));
		// The dashed local form still matches a stored member, while 0955111222, which is not in
		// the list, does not.
		assertTrue(dss.checkIsMofree("0912-345-678"));
		assertFalse(dss.checkIsMofree("0955111222"));
		assertEquals("Y", dss.getPNP("+886987654321"));
	}

	@Test
	public void aScanTheServerDoesNotAnswerStoresNoList() {
		// Nothing answers on port 1 of the loopback. The property is put back in finally, so later
		// tests are not left pointed there.
		System.setProperty("hotline81.server", "http://127.0.0.1:1");
		try {
			phone();
			contacts();
			dss.scan_contacts();
		} finally {
			System.setProperty("hotline81.server", server.url());
		}
		// The wait ends on either a log under INTER CALL or a stored list, so a list written
		// despite the failure is caught instead of waited out.
		await(() -> !ShadowLog.getLogsForTag("INTER CALL").isEmpty() || !prefs.getString("number", "").isEmpty());
		assertEquals("", prefs.getString("number", ""));
	}

	@Test
	public void webLinksPointAtTheServiceAndAreSigned() {
		phone();
		String s = server.url();
		assertEquals(s + "/default.aspx?cid=886912345678&pro=hinet81", dss.getPayment_URL());
		assertTrue(dss.getWEB_PRICE_VIEW_MENU().startsWith(s + "/rates_tw.aspx?l="));
		assertTrue(dss.getWEB_OPR_MENU().startsWith(s + "/help.html?l="));
		assertTrue(dss.getWEB_PDCT().startsWith(s + "/product_use.html?l="));
		assertTrue(dss.getDIDBUY_URL().startsWith(s + "/set_did.aspx?pro=hinet81&t=886912345678&m="));
		String list = dss.getLIST_URL();
		assertTrue(list.startsWith(s + "/cdr/didquery.aspx?c=886912345678&m="));
		// Fetching the list page shows that the server accepts the m value the service appended.
		String page = HTTPObj.sendGetRequest(list, "");
		assertFalse(page, page.contains("ERROR"));
		assertTrue(dss.getWEB_Group().startsWith(s + "/sys/group.ashx?c=886912345678&m="));
	}

	@Test
	public void systemCheckLogAndSimCall() {
		phone();
		dss.SystemTesting();
		assertEquals("網路狀態", dialogTitle());
		dss.insertLog("0955111222", app, 0);
		dss.dialGSM("0955111222", app);
		Intent call = nextActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0955111222", call.getDataString());
	}

	@Test
	public void callerInfoFindsTheContactOfANumber() {
		contacts();
		// The number is found among the contacts loaded by the base test. An unknown number keeps
		// its number but gets no name, and an empty number gives null instead of an object.
		CallerInfo known = CallerInfo.getCallerInfo(app, "0987654321");
		assertEquals("李大華", known.name);
		assertTrue(known.contactExists);
		CallerInfo unknown = CallerInfo.getCallerInfo(app, "0211112222");
		assertNull(unknown.name);
		assertEquals("0211112222", unknown.phoneNumber);
		assertFalse(unknown.contactExists);
		assertNull(CallerInfo.getCallerInfo(app, ""));
	}

	/**
	 * A single slot that the anonymous listener can write and the test can poll. It is reset to
	 * null before each new request.
	 */
	private final String[] got = new String[1];

	/** Held by nothing but the Connect it is given, as the screens hand theirs. */
	private IConnect listener() {
		return new IConnect() {
			public void onSuccess(String content) {
				got[0] = content;
			}

			public void onFailure() {
				got[0] = "failed";
			}
		};
	}

	@Test
	public void connectReportsSuccessWithTheBodyAndFailureWithout() {
		new Connect(listener()).link(server.url() + "/info/get01.jsp", null);
		await(() -> got[0] != null);
		assertEquals("0900000001,700000", got[0]);
		got[0] = null;
		new Connect(listener()).link(server.url() + "/nothing-here", null);
		await(() -> got[0] != null);
		assertEquals("failed", got[0]);
	}

	@Test
	public void connectAnswerSurvivesACollectionBeforeTheMainThreadTakesIt() throws Exception {
		// The test keeps no reference to the Connect or its listener. After the gc, the body
		// arrives only if the queued finish message still reaches them when idle delivers it.
		new Connect(listener()).link(server.url() + "/info/get01.jsp", null);
		long end = System.currentTimeMillis() + 15000;
		while (!finishQueued() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		Thread.sleep(200); // the request's thread lets go of the handler
		System.gc();
		idle();
		assertEquals("0900000001,700000", got[0]);
	}

	/** The request's last message, its finish, waits on the main looper's queue. */
	private static boolean finishQueued() {
		MessageQueue queue = Looper.getMainLooper().getQueue();
		// The queue is locked while its private message chain is walked by reflection, because the
		// request's thread may be adding to it; a message whose what is 3 counts as the finish.
		synchronized (queue) {
			for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
				if (m.what == 3)
					return true;
		}
		return false;
	}

	/**
	 * A subclass with one field, so ClassUtil's toString can be seen listing it as [name=x].
	 */
	static class Sample extends ClassUtil {
		String name = "x";
	}

	@Test
	public void helpersReadAndPrint() {
		assertTrue(HTTPObj.sendGetRequest(server.url() + "/mmeetme/conf_update.php", "").startsWith("{\"id\":\"8001\""));
		// An ftp URL gets null back instead of a body.
		assertNull(HTTPObj.sendGetRequest("ftp://127.0.0.1/x", ""));
		SDLogger.writeFileToSD("k", "v", app);
		assertEquals("v", SDLogger.readLineFromSD("k", app));
		assertEquals("", SDLogger.readLineFromSD(app));
		assertTrue(new Sample().toString().endsWith("[name=x]"));
		MemberInfo m = new MemberInfo();
		// The timestamp form comes back with slashes and no time.
		m.setBirthday("1980-05-17T00:00:00");
		assertEquals("1980/05/17", m.getBirthday());
		assertTrue(m.toString().startsWith("MemberInfo [UserNo=0"));
	}
}
