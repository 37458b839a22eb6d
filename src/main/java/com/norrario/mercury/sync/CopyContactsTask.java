package com.norrario.mercury.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.norrario.framework.model.RawContact;
import com.norrario.framework.utils.Utils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.platform.ContactManager;
import com.norrario.mercury.providers.HiContactsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Copies the phone's contacts that have a number into HiContactsProvider rows of user mUsername
 * (internal_id = the phone's contact id) and returns the contacts to upload: all of them on a first
 * import (no last sync time yet), else only those added or changed since the last copy. Rows whose
 * contact is gone are flagged deleted and sent as deleted. New rows stay invisible (visible 0) until
 * the caller's upload succeeds. Progress is published as (total, done).
 */
public class CopyContactsTask extends AsyncTask<Context, Integer, List<RawContact>> {

	private static final String[] COLUMNS = { "name", "middle_name", "last_name", "lookup_key", "phone1",
			"phone2", "phone3", "phone4", "phone5", "phone1_clean", "phone2_clean", "phone3_clean", "phone4_clean",
			"phone5_clean" };

	/**
	 * Set by subclasses in onPreExecute; read only in doInBackground.
	 */
	protected String mUsername = "";

	@Override
	protected List<RawContact> doInBackground(Context... params) {
		Context context = params[0];
		ContentResolver resolver = context.getContentResolver();
		boolean firstImport = UserInfoManager.getLastSyncUserContacts(context, mUsername) <= 0;
		List<RawContact> result = new ArrayList<RawContact>();

		// This user's rows by internal_id, those flagged deleted included
		HashMap<String, ContentValues> stored = new HashMap<String, ContentValues>();
		Cursor c = resolver.query(HiContactsProvider.CONTENT_URI, null, "username=? AND (deleted=0 OR deleted=1)",
				new String[] { mUsername }, null);
		while (c.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			stored.put(row.getAsString("internal_id"), row);
		}
		c.close();

		Cursor contacts = resolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID, Contacts.LOOKUP_KEY },
				Contacts.HAS_PHONE_NUMBER + ">0", null, null);
		if (contacts == null) {
			return result;
		}
		int total = contacts.getCount();
		int done = 0;
		while (contacts.moveToNext()) {
			String contactId = contacts.getString(0);
			RawContact phoneContact = readContact(context, contactId);
			if (phoneContact != null) {
				ContentValues values = toValues(phoneContact, contacts.getString(1));
				ContentValues row = stored.remove(contactId);
				String serverId = "";
				boolean send = true;
				if (row == null) {
					values.put("internal_id", contactId);
					values.put("username", mUsername);
					values.put("visible", 0);
					resolver.insert(HiContactsProvider.CONTENT_URI, values);
				} else {
					serverId = row.getAsString("id_string");
					send = firstImport || changed(row, values);
					if (send) {
						values.put("deleted", 0);
						resolver.update(HiContactsProvider.CONTENT_URI, values, "_id=?",
								new String[] { row.getAsString("_id") });
					}
				}
				if (send) {
					result.add(RawContact.create(values.getAsString("name"), values.getAsString("middle_name"),
							values.getAsString("last_name"), values.getAsString("phone1_clean"),
							values.getAsString("phone2_clean"), values.getAsString("phone3_clean"),
							values.getAsString("phone4_clean"), values.getAsString("phone5_clean"), null, null, null,
							null, null, null, false, Integer.parseInt(contactId), serverId));
				}
			}
			done++;
			publishProgress(total, done);
		}
		contacts.close();

		// Contacts that left the phone
		ContentValues deleted = new ContentValues();
		deleted.put("deleted", 1);
		for (ContentValues row : stored.values()) {
			if ("1".equals(row.getAsString("deleted"))) {
				continue;
			}
			resolver.update(HiContactsProvider.CONTENT_URI, deleted, "_id=?", new String[] { row.getAsString("_id") });
			result.add(RawContact.createDeletedContact(Integer.parseInt(row.getAsString("internal_id")),
					row.getAsString("id_string")));
		}
		return result;
	}

	/**
	 * The names and numbers of the contact's first raw contact that has a number, or null.
	 */
	private static RawContact readContact(Context context, String contactId) {
		RawContact contact = null;
		Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.CONTACT_ID + "=? AND " + RawContacts.DELETED + "=0", new String[] { contactId }, null);
		while (contact == null && c.moveToNext()) {
			contact = ContactManager.getBasicRawContact(context, c.getLong(0));
		}
		c.close();
		return contact;
	}

	/**
	 * Slots as HiRawContact fills them: 1 mobile, 2 work, 3 home, 4 and 5 the others.
	 */
	private static ContentValues toValues(RawContact contact, String lookupKey) {
		String[] phones = { contact.getCellPhone(), contact.getOfficePhone(), contact.getHomePhone(),
				contact.getPhone1(), contact.getPhone2() };
		ContentValues values = new ContentValues();
		values.put("name", contact.getName());
		values.put("middle_name", contact.getMiddleName());
		values.put("last_name", contact.getLastName());
		values.put("lookup_key", lookupKey);
		for (int i = 0; i < phones.length; i++) {
			values.put("phone" + (i + 1), phones[i]);
			values.put("phone" + (i + 1) + "_clean", Utils.getFYNumberFormattedForCallWithString(phones[i]));
		}
		return values;
	}

	/**
	 * True when the row was flagged deleted or a name or number differs.
	 */
	private static boolean changed(ContentValues row, ContentValues values) {
		if ("1".equals(row.getAsString("deleted"))) {
			return true;
		}
		for (String column : COLUMNS) {
			if (!TextUtils.equals(row.getAsString(column), values.getAsString(column))) {
				return true;
			}
		}
		return false;
	}
}
