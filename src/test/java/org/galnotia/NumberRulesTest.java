/*
 * Pins how the service singleton and InterCall rewrite numbers, how the in-network check matches a
 * cached number list, and what the string cache reads back, each as input and output pairs. The
 * service tests call activated() from the base test first, while the InterCall, in-network and
 * cache tests work on the app context alone.
 */
package org.galnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltavex.obj.CaltaVexService;
import com.caltavex.obj.InterCall;
import com.example.hotline81_pwc.model.util.CacheWorker;
import com.example.hotline81_pwc.ui.ContactDetail;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Test;

/** The number forms and the cache the jobs rest on. */
public class NumberRulesTest extends AppTest {

	@Test
	public void internationalPrefixesBecomeTheServers002() {
		activated();
		CaltaVexService dss = CaltaVexService.getInstance();
		// A leading +, 00 or 011 becomes 002, and a number already on 002 is kept; a number with
		// none of these, like 0912345678, passes through unchanged.
		assertEquals("00281312345678", dss.process_international_prefix("+81312345678"));
		assertEquals("00281312345678", dss.process_international_prefix("0081312345678"));
		assertEquals("00281312345678", dss.process_international_prefix("00281312345678"));
		assertEquals("0021234567", dss.process_international_prefix("0111234567"));
		assertEquals("0912345678", dss.process_international_prefix("0912345678"));
		// minus002 is not a plain strip: 00281312345678 loses 00281 and gains a leading 0, while
		// 002886912345678 only loses 002.
		assertEquals("0312345678", dss.minus002("00281312345678"));
		assertEquals("886912345678", dss.minus002("002886912345678"));
	}

	@Test
	public void numbersAreRestoredAndFixedByTheCountryCode() {
		activated();
		CaltaVexService dss = CaltaVexService.getInstance();
		assertEquals("0912345678", dss.restoreNumber("002886912345678"));
		assertEquals("0912345678", dss.restoreNumber("886912345678"));
		assertEquals("002886912345678", dss.fixingNumber("+886912345678"));
		assertEquals("0912345678", dss.fixingNumber("0912345678"));
		prefs.edit().putString("country_code", "81").commit();
		// With country_code 81, the leading 0 of 0312345678 is swapped for 81, but a number
		// already on 00 is left alone.
		assertEquals("81312345678", dss.fixingNumber("0312345678"));
		assertEquals("0081312345678", dss.fixingNumber("0081312345678"));
	}

	@Test
	public void interCallClassifiesPrefixesAndStripsThem() {
		InterCall ic = new InterCall(app);
		// 0028131234567 also starts with 00, so this pins that the 002 case wins over the 00 case.
		assertEquals('a', ic.condition("+81312345678"));
		assertEquals('b', ic.condition("0111234567"));
		assertEquals('c', ic.condition("0028131234567"));
		assertEquals('d', ic.condition("0081312345678"));
		assertEquals('z', ic.condition("0912345678"));
		// Unlike the service's version, this one removes the prefix entirely and leaves the
		// country code first.
		assertEquals("8131234567", ic.process_international_prefix("0028131234567"));
		assertEquals("81312345678", ic.process_international_prefix("0081312345678"));
	}

	@Test
	public void inNetworkMatchesLocalAndPlusFormsOfTheSame886Number() {
		CacheWorker.writeSDCache("innet.txt", "886912345678,886987654321");
		// The cache holds 886 forms, so 0912345678 matches through its leading 0 and +886987654321
		// matches without its plus.
		assertTrue(ContactDetail.isInnet("0912345678", app));
		assertTrue(ContactDetail.isInnet("+886987654321", app));
		assertFalse(ContactDetail.isInnet("0223456789", app));
		assertFalse(ContactDetail.isInnet("", app));
	}

	@Test
	public void cacheReadsBackStringsOnly() throws Exception {
		CacheWorker.writeCache("k", "內容", app);
		assertEquals("內容", CacheWorker.readCache("k", app));
		// Writing a serialized list over the key's file shows that readCache answers "" for any
		// object that is not a string, just as it does for a key never written.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(app.getFileStreamPath("k")))) {
			out.writeObject(new ArrayList<String>());
		}
		assertEquals("", CacheWorker.readCache("k", app));
		assertEquals("", CacheWorker.readCache("missing", app));
	}
}
