/*
 * A ContentProvider that picks its answer from the first path segment of the URI. groups returns
 * one fixed group, contacts/<id> echoes the id with a phone flag, and data without a further
 * segment returns group memberships. Every other URI returns rows of PHONES, filtered by
 * phone_lookup, a contact_id selection or search arguments, and projected onto the requested
 * columns.
 */
package org.galnotia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's address book for tests: four contacts (the last with no mobile number), one group,
 * answered the way the contacts provider answers the app's queries.
 */
public class FakeContacts extends ContentProvider {
	/**
	 * The column order must match the order of values in each PHONES row, because projection looks
	 * columns up by their index here.
	 */
	static final String[] PHONE_COLS = { "_id", "contact_id", "display_name", "data1", "data2", "lookup", "starred",
			"raw_contact_id", "data3" };
	/**
	 * This list is mutable and static, so a test that adds rows must remove them again before it
	 * ends.
	 */
	static final List<Object[]> PHONES = new ArrayList<Object[]>(Arrays.asList(
			new Object[] { 11L, 1L, "王小明", "0912-345-678", 2, "k1", 0, 1L, null },
			new Object[] { 21L, 2L, "李大華", "0987654321", 2, "k2", 0, 2L, null },
			new Object[] { 22L, 2L, "李大華", "02-2345-6789", 1, "k2", 0, 2L, null },
			new Object[] { 31L, 3L, "陳美玲", "0955111222", 2, "k3", 1, 3L, null },
			new Object[] { 41L, 4L, "黃月英", "089-123456", 7, "k4", 0, 4L, null }));

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> path = uri.getPathSegments();
		if (path.get(0).equals("groups")) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "title" });
			c.addRow(new Object[] { 7L, "同事" });
			return c;
		}
		if (path.get(0).equals("contacts") && path.size() == 2) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "has_phone_number" });
			// Any numeric id is answered as having a phone number; an id that does not parse
			// throws NumberFormatException.
			c.addRow(new Object[] { Long.parseLong(path.get(1)), "1" });
			return c;
		}
		if (path.get(0).equals("data") && path.size() == 1) {
			// group memberships: contacts 1 and 2 are in group 7
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "contact_id", "display_name" });
			// Null args return both memberships, and only "7" as the first argument does the same;
			// any other group id gives an empty cursor.
			if (args == null || args[0].equals("7")) {
				c.addRow(new Object[] { 101L, 1L, "王小明" });
				c.addRow(new Object[] { 102L, 2L, "李大華" });
			}
			return c;
		}
		// A null projection returns every column in PHONE_COLS order.
		String[] cols = projection == null ? PHONE_COLS : projection;
		MatrixCursor c = new MatrixCursor(cols);
		for (Object[] row : PHONES) {
			// phone_lookup compares the stored number, with dashes dropped, against the second
			// path segment exactly; "0912-345-678" matches only "0912345678".
			if (path.get(0).equals("phone_lookup") && !String.valueOf(row[3]).replace("-", "").equals(path.get(1)))
				continue;
			// The selection must end in "=" plus the contact id once spaces are removed, so
			// "contact_id = 2" keeps both rows of contact 2.
			if (selection != null && selection.contains("contact_id") && !selection.replace(" ", "").endsWith("=" + row[1]))
				continue;
			// Search arguments are ignored for phone_lookup, since the path segment has already
			// chosen the number.
			if (args != null && !path.get(0).equals("phone_lookup") && !matches(row, args))
				continue;
			Object[] out = new Object[cols.length];
			for (int i = 0; i < cols.length; i++)
				out[i] = row[Arrays.asList(PHONE_COLS).indexOf(cols[i])];
			c.addRow(out);
		}
		return c;
	}

	/**
	 * Percent signs are stripped, so a LIKE pattern such as "%0955%" becomes a substring test on
	 * the name or on the digits without dashes and spaces. One matching argument is enough, and an
	 * empty array matches nothing.
	 */
	private static boolean matches(Object[] row, String[] args) {
		for (String a : args) {
			String key = a.replace("%", "");
			if (String.valueOf(row[2]).contains(key) || String.valueOf(row[3]).replace("-", "").replace(" ", "").contains(key))
				return true;
		}
		return false;
	}

	@Override
	public String getType(Uri uri) {
		// Writes are not supported: each write method returns null or zero and changes nothing.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
