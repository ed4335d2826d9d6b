/*
 * Looks up a phone number in the legacy Contacts provider and packs the first matching row into a
 * CallerInfo: name, stored number, type and label, person id, ringtone and the URIs used.
 * getCallerInfo is the only method that fills these fields. It returns null for an empty number
 * and otherwise always returns an object, with contactExists telling whether any row matched.
 */
package com.example.hotline81_pwc.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.text.TextUtils;
import android.util.Log;

public class CallerInfo {
	private static final String THIS_FILE = "CallerInfo";
	/**
	 * Name, if we can determine it. Null if we can't find the caller's name.
	 */
	public String name;

	/**
	 * Phone number, obtained from the contacts DB or, if there is no contacts
	 * entry, the number that was looked up.
	 */
	public String phoneNumber;

	/**
	 * Label for the caller's phone number, if one can be determined. This is a
	 * human-readable string, such as "Mobile".
	 */
	public String phoneLabel;

	/**
	 * Type code from the TYPE column; it stays 0 when nothing matched or when the LABEL or TYPE
	 * column is missing.
	 */
	public int numberType;

	/**
	 * String which represents the phone label. This is a phone number-specific
	 * string, like mobile.
	 */
	public String numberLabel;

	/**
	 * Flag indicating whether a contact was found.
	 */
	public boolean contactExists;

	/**
	 * ID used for the contact in the system (contact providers)
	 */
	public long personId;

	/**
	 * The phone filter URI that was queried, set for every non-empty lookup even when nothing
	 * matched.
	 */
	public Uri contactRefUri;

	/**
	 * Person URI built from personId; null when the query returned no cursor or no row.
	 */
	public Uri contactContentUri;

	public Uri contactRingtoneUri;
	
	
	public static CallerInfo getCallerInfo(Context context, String number) {
		CallerInfo result = null;
		Uri contactUri = null;
		Uri contentUri = null;

		// Never changes from false, so the legacy filter and person URIs are always built.
		boolean isMainUserDefined = false;

		// Create our object
		CallerInfo info = new CallerInfo();
		info.phoneLabel = null;
		info.numberType = 0;
		info.numberLabel = null;
		info.contactExists = false;

		// if no query string return null
		if (!TextUtils.isEmpty(number)) {

			// Old API phone lookup URI for the number
			if (!isMainUserDefined) {
				contactUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(number));
				Log.d(THIS_FILE,
						"Old Api lookup, phone uri=" + contactUri.toString());
			}

			Cursor contactsRef = context.getContentResolver().query(contactUri, null, null, null, null);

			if (contactsRef != null) {
				// Only the first row is read, so a number stored for several contacts yields
				// whichever row the provider returns first.
				if (contactsRef.moveToFirst()) {
					int columnIndex;

					columnIndex = contactsRef.getColumnIndex(Contacts.PeopleColumns.DISPLAY_NAME);
					if (columnIndex != -1) {
						info.name = contactsRef.getString(columnIndex);
					}

					// Look up contacts.NUMBER
					columnIndex = contactsRef.getColumnIndex(Contacts.PhonesColumns.NUMBER);
					if (columnIndex != -1) {
						info.phoneNumber = contactsRef.getString(columnIndex);
					}

					// Look up contacts.LABEL
					columnIndex = contactsRef.getColumnIndex(Contacts.PhonesColumns.LABEL);
					if (columnIndex != -1) {
						// Type, label and display label are set together only when both columns
						// exist, so phoneLabel is never built from a half-read row.
						int typeColumnIndex = contactsRef.getColumnIndex(Contacts.PhonesColumns.TYPE);
						if (typeColumnIndex != -1) {
							info.numberType = contactsRef.getInt(typeColumnIndex);
							info.numberLabel = contactsRef.getString(columnIndex);
							info.phoneLabel = Contacts.Phones
									.getDisplayLabel(context, info.numberType,
											info.numberLabel).toString();
						}
					}

					// Look up contacts.PERSON_ID
					columnIndex = contactsRef.getColumnIndex(Contacts.Phones.PERSON_ID);
					// If this column is absent, personId stays 0, and id 0 is still appended to
					// the person URI below.
					if (columnIndex != -1) {
						info.personId = contactsRef.getLong(columnIndex);
					}

					// Look up contacts.CUSTOM_RINGTONE
					columnIndex = contactsRef.getColumnIndex(Contacts.People.CUSTOM_RINGTONE);
					if (columnIndex != -1
							&& contactsRef.getString(columnIndex) != null) {
						info.contactRingtoneUri = Uri.parse(contactsRef
								.getString(columnIndex));
					} else {
						info.contactRingtoneUri = null;
					}

					// Content URI of the person found
					if (!isMainUserDefined) {
						contentUri = ContentUris
								.withAppendedId(Contacts.People.CONTENT_URI, info.personId);
						
						Log.d(THIS_FILE, "Old Api lookup, uri=" + contentUri.toString());
					}

					info.contactExists = true;
				}
				contactsRef.close();
			}

			// Some extra formatting
			info.name = normalize(info.name);

			// Store URI in info
			info.contactRefUri = contactUri;
			info.contactContentUri = contentUri;

			// Falls back to the queried number when no row matched or the stored number was empty,
			// so phoneNumber is non-empty in every non-null result.
			if (TextUtils.isEmpty(info.phoneNumber)) {
				info.phoneNumber = number;
			}

			result = info;
		}

		return result;
	}

	/**
	 * Lookup by SIP URI is not supported; always returns null.
	 */
	public static CallerInfo getCallerInfoFromSipUri(Context context, String sipUri) {
		CallerInfo ci = null;
		if (!TextUtils.isEmpty(sipUri)) {
		}
		return ci;
	}

	/**
	 * Turns an empty name into null and returns any other value unchanged: "" gives null, null
	 * stays null, and "A" stays "A".
	 */
	private static String normalize(String s) {
		if (s == null || s.length() > 0) {
			return s;
		} else {
			return null;
		}
	}
}
