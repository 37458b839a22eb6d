package com.norrario.mercury.providers;

import android.net.Uri;

/**
 * The phone's contacts as imported for a user (username): names, up to five numbers with their
 * cleaned form and platform type, the server's id (id_string), brand and personal greeting.
 * internal_id is the phone's contact id; contact_greeting_id "-1" means no personal greeting.
 * "visible" turns 1 once the server has the contact.
 */
public class HiContactsProvider extends TableProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.norrario.mercury.providers.HiContact/contacts");

	public HiContactsProvider() {
		super("hicontacts", CONTENT_URI, null,
				"name TEXT, middle_name TEXT, last_name TEXT, lookup_key TEXT, "
				+ "phone1 TEXT, phone2 TEXT, phone3 TEXT, phone4 TEXT, phone5 TEXT, "
				+ "phone1_clean TEXT, phone2_clean TEXT, phone3_clean TEXT, phone4_clean TEXT, phone5_clean TEXT, "
				+ "phone1_type INTEGER DEFAULT 0, phone2_type INTEGER DEFAULT 0, phone3_type INTEGER DEFAULT 0, "
				+ "phone4_type INTEGER DEFAULT 0, phone5_type INTEGER DEFAULT 0, internal_id TEXT, id_string TEXT, "
				+ "contact_greeting_id TEXT DEFAULT '-1', contact_greeting_name TEXT DEFAULT '', type TEXT, "
				+ "visible INTEGER DEFAULT 0, username TEXT, brand INTEGER");
	}
}
