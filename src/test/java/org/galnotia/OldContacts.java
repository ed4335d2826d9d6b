/*
 * Answers lookups on the old contacts authority with the PHONES rows whose number matches the
 * Uri's last path segment.
 */
package org.galnotia;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The old "contacts" authority that CallerInfo looks numbers up in.
 */
public class OldContacts extends FakeContacts {
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String number = uri.getLastPathSegment();
		MatrixCursor c = new MatrixCursor(new String[] { "display_name", "number", "label", "type", "person" });
		for (Object[] row : PHONES) {
			String n = String.valueOf(row[3]).replace("-", "");
			// A dashed 0912-345-678 matches both 0912345678 and 886912345678, with its leading
			// digit swapped for 886.
			if (n.equals(number) || ("886" + n.substring(1)).equals(number))
				c.addRow(new Object[] { row[2], row[3], null, row[4], row[1] });
		}
		return c;
	}
}
