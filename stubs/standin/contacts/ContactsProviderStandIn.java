/*
 * A stand-in for the platform's contacts provider (authority com.android.contacts) under
 * Robolectric, which has none; written from the app's own calls to ContactsContract, not from the
 * platform's provider. Main code never registers it: a test or the start harness does, with
 *     Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
 * and fills it with addContact (or its own inserts), as a person would in the phone's contacts app.
 *
 * A plain ContentProvider over SQLite for the tables and URIs that the app uses: Contacts (by id,
 * by lookup key, its photo), RawContacts, Data (also its Phone and Email views), RawContactsEntity,
 * PhoneLookup and Settings. Selections, arguments and sort orders are the callers', run against
 * one table or view each. Every raw contact gets a contact of its own; one whose structured name
 * equals another contact's name joins that contact (aggregation mode default), so a copy of a
 * contact in another account shows as one contact. The contact's display name, has_phone_number,
 * photo_id and starred are derived from its live raw contacts and their data rows.
 * Writes without caller_is_syncadapter mark the raw contact dirty, and a raw contact deleted that
 * way is only flagged deleted until a sync adapter deletes it; every change raises its version.
 * applyBatch runs in one transaction.
 */
package standin.contacts;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.DisplayNameSources;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactsProviderStandIn extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int CONTACTS_LOOKUP = 3;
	private static final int CONTACTS_PHOTO = 4;
	private static final int RAW_CONTACTS = 10;
	private static final int RAW_CONTACTS_ID = 11;
	private static final int DATA = 20;
	private static final int DATA_ID = 21;
	private static final int PHONES = 22;
	private static final int PHONES_ID = 23;
	private static final int EMAILS = 24;
	private static final int EMAILS_ID = 25;
	private static final int ENTITIES = 30;
	private static final int PHONE_LOOKUP = 40;
	private static final int SETTINGS = 50;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		sMatcher.addURI(a, "contacts", CONTACTS);
		sMatcher.addURI(a, "contacts/#", CONTACTS_ID);
		sMatcher.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
		sMatcher.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP);
		sMatcher.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
		sMatcher.addURI(a, "raw_contacts", RAW_CONTACTS);
		sMatcher.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
		sMatcher.addURI(a, "data", DATA);
		sMatcher.addURI(a, "data/#", DATA_ID);
		sMatcher.addURI(a, "data/phones", PHONES);
		sMatcher.addURI(a, "data/phones/#", PHONES_ID);
		sMatcher.addURI(a, "data/emails", EMAILS);
		sMatcher.addURI(a, "data/emails/#", EMAILS_ID);
		sMatcher.addURI(a, "raw_contact_entities", ENTITIES);
		sMatcher.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		sMatcher.addURI(a, "settings", SETTINGS);
	}

	private static final String DATA_COLUMNS;
	static {
		StringBuilder b = new StringBuilder("d.mimetype AS mimetype, d.is_primary AS is_primary, "
				+ "d.is_super_primary AS is_super_primary, d.data_version AS data_version");
		for (int i = 1; i <= 15; i++) {
			b.append(", d.data").append(i).append(" AS data").append(i);
		}
		for (int i = 1; i <= 4; i++) {
			b.append(", d.data_sync").append(i).append(" AS data_sync").append(i);
		}
		DATA_COLUMNS = b.toString();
	}
	private static final String RAW_COLUMNS = "r.contact_id AS contact_id, r.account_name AS account_name, "
			+ "r.account_type AS account_type, r.data_set AS data_set, r.sourceid AS sourceid, "
			+ "r.version AS version, r.dirty AS dirty, r.deleted AS deleted";
	private static final String CONTACT_COLUMNS = "c.lookup AS lookup, c.display_name AS display_name, "
			+ "c.photo_id AS photo_id, c.has_phone_number AS has_phone_number, c.starred AS starred, "
			+ "c.in_visible_group AS in_visible_group, c.custom_ringtone AS custom_ringtone, "
			+ "c.send_to_voicemail AS send_to_voicemail";

	private SQLiteOpenHelper mHelper;
	private boolean mInBatch;
	private boolean mChanged;
	private boolean mSyncToNetwork;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "standin_contacts.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, "
						+ "display_name TEXT, has_phone_number INTEGER DEFAULT 0, photo_id INTEGER, "
						+ "starred INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1, custom_ringtone TEXT, "
						+ "send_to_voicemail INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, "
						+ "last_time_contacted INTEGER)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
						+ "account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, "
						+ "version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, "
						+ "aggregation_mode INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, custom_ringtone TEXT, "
						+ "send_to_voicemail INTEGER DEFAULT 0, display_name TEXT, "
						+ "display_name_source INTEGER DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
				StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0, "
						+ "is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0");
				for (int i = 1; i <= 14; i++) {
					data.append(", data").append(i).append(" TEXT");
				}
				data.append(", data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT, ")
						.append("min_match TEXT)");
				db.execSQL(data.toString());
				db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, data_set TEXT, "
						+ "ungrouped_visible INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1, "
						+ "UNIQUE (account_name, account_type))");
				db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, "
						+ DATA_COLUMNS + ", " + RAW_COLUMNS + ", " + CONTACT_COLUMNS
						+ " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
						+ " LEFT JOIN contacts c ON c._id = r.contact_id");
				db.execSQL("CREATE VIEW view_entities AS SELECT r._id AS _id, " + RAW_COLUMNS
						+ ", r.starred AS starred, d._id AS data_id, " + DATA_COLUMNS
						+ " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id");
				db.execSQL("CREATE VIEW view_phone_lookup AS SELECT c._id AS _id, c._id AS contact_id, "
						+ CONTACT_COLUMNS + ", d._id AS data_id, d.data1 AS number, d.data2 AS type, "
						+ "d.data3 AS label, d.data4 AS normalized_number, d.min_match AS min_match"
						+ " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
						+ " JOIN contacts c ON c._id = r.contact_id"
						+ " WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' AND r.deleted = 0");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		String where = null;
		String[] args = null;
		Uri notify = Data.CONTENT_URI;
		int match = sMatcher.match(uri);
		switch (match) {
		case CONTACTS:
		case CONTACTS_ID:
			table = "contacts";
			notify = Contacts.CONTENT_URI;
			if (match == CONTACTS_ID) {
				where = "_id=?";
				args = new String[] { uri.getLastPathSegment() };
			}
			break;
		case CONTACTS_LOOKUP:
			table = "contacts";
			notify = Contacts.CONTENT_URI;
			where = "lookup=?";
			args = new String[] { uri.getPathSegments().get(2) };
			break;
		case CONTACTS_PHOTO:
			table = "view_data";
			where = "_id=(SELECT photo_id FROM contacts WHERE _id=?)";
			args = new String[] { uri.getPathSegments().get(1) };
			break;
		case PHONE_LOOKUP:
			table = "view_phone_lookup";
			notify = Contacts.CONTENT_URI;
			String minMatch = PhoneNumberUtils.toCallerIDMinMatch(uri.getLastPathSegment());
			where = "min_match=?";
			args = new String[] { minMatch != null ? minMatch : "" };
			break;
		case ENTITIES:
			table = "view_entities";
			notify = RawContacts.CONTENT_URI;
			if (!isSyncAdapter(uri)) {
				where = "deleted=0";
			}
			break;
		case SETTINGS:
			table = "settings";
			notify = ContactsContract.Settings.CONTENT_URI;
			break;
		default:
			table = tableOf(match, uri);
			where = whereOf(match, uri);
			args = argsOf(match, uri);
			if (match == RAW_CONTACTS || match == RAW_CONTACTS_ID) {
				notify = RawContacts.CONTENT_URI;
			}
		}
		Cursor c = mHelper.getReadableDatabase().query(table, projection, DatabaseUtils.concatenateWhere(where, selection),
				appendArgs(args, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), notify);
		return c;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues initialValues) {
		boolean sync = isSyncAdapter(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
		Uri result;
		switch (sMatcher.match(uri)) {
		case RAW_CONTACTS:
			values.remove(RawContacts.CONTACT_ID);
			if (!sync) {
				values.put(RawContacts.DIRTY, 1);
			}
			long contactId = db.insertOrThrow("contacts", Contacts.LOOKUP_KEY, new ContentValues());
			values.put(RawContacts.CONTACT_ID, contactId);
			long rawContactId = db.insertOrThrow("raw_contacts", null, values);
			ContentValues lookup = new ContentValues();
			lookup.put(Contacts.LOOKUP_KEY, "0r" + rawContactId);
			db.update("contacts", lookup, "_id=?", new String[] { String.valueOf(contactId) });
			refreshContact(db, contactId);
			result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
			break;
		case DATA:
			Long rawId = values.getAsLong(Data.RAW_CONTACT_ID);
			if (rawId == null || values.getAsString(Data.MIMETYPE) == null) {
				throw new IllegalArgumentException("raw_contact_id and mimetype are required: " + values);
			}
			normalize(values, values);
			long dataId = db.insertOrThrow("data", null, values);
			rawContactChanged(db, rawId, sync);
			result = ContentUris.withAppendedId(Data.CONTENT_URI, dataId);
			break;
		case SETTINGS:
			db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			result = ContactsContract.Settings.CONTENT_URI;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		changed(sync);
		return result;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		boolean sync = isSyncAdapter(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int match = sMatcher.match(uri);
		int count = 0;
		if (match == SETTINGS) {
			count = db.update("settings", values, selection, selectionArgs);
		} else if (match == RAW_CONTACTS || match == RAW_CONTACTS_ID) {
			ContentValues v = new ContentValues(values);
			v.remove(RawContacts._ID);
			v.remove(RawContacts.CONTACT_ID);
			if (!sync) {
				v.put(RawContacts.DIRTY, 1);
			}
			Cursor c = rows(db, match, uri, "_id, contact_id", selection, selectionArgs);
			try {
				while (c.moveToNext()) {
					String[] id = { c.getString(0) };
					db.update("raw_contacts", v, "_id=?", id);
					db.execSQL("UPDATE raw_contacts SET version=version+1 WHERE _id=?", id);
					refreshContact(db, c.getLong(1));
					count++;
				}
			} finally {
				c.close();
			}
		} else {
			// Every URI other than settings and raw contacts ends up here, so a Contacts URI
			// throws IllegalArgumentException in tableOf. The platform's provider accepts updates
			// on contacts, such as starred, and applies them to the contact's raw contacts.
			Cursor c = rows(db, match, uri, "_id, raw_contact_id", selection, selectionArgs);
			try {
				while (c.moveToNext()) {
					String[] id = { c.getString(0) };
					ContentValues v = new ContentValues(values);
					v.remove(Data._ID);
					v.remove(Data.RAW_CONTACT_ID);
					Cursor old = db.query("data", null, "_id=?", id, null, null, null);
					try {
						old.moveToFirst();
						ContentValues row = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(old, row);
						row.putAll(v);
						normalize(row, v);
					} finally {
						old.close();
					}
					db.update("data", v, "_id=?", id);
					rawContactChanged(db, c.getLong(1), sync);
					count++;
				}
			} finally {
				c.close();
			}
		}
		if (count > 0) {
			changed(sync);
		}
		return count;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		boolean sync = isSyncAdapter(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int match = sMatcher.match(uri);
		int count = 0;
		if (match == SETTINGS) {
			count = db.delete("settings", selection, selectionArgs);
		} else if (match == RAW_CONTACTS || match == RAW_CONTACTS_ID) {
			Cursor c = rows(db, match, uri, "_id, contact_id", selection, selectionArgs);
			try {
				while (c.moveToNext()) {
					String[] id = { c.getString(0) };
					if (sync) {
						db.delete("data", "raw_contact_id=?", id);
						db.delete("raw_contacts", "_id=?", id);
					} else {
						db.execSQL("UPDATE raw_contacts SET deleted=1, dirty=1, version=version+1 WHERE _id=?", id);
					}
					refreshContact(db, c.getLong(1));
					count++;
				}
			} finally {
				c.close();
			}
		} else {
			// A Contacts URI ends up here too and throws IllegalArgumentException in tableOf. The
			// platform's provider deletes a contact by deleting its raw contacts.
			Cursor c = rows(db, match, uri, "_id, raw_contact_id", selection, selectionArgs);
			try {
				while (c.moveToNext()) {
					db.delete("data", "_id=?", new String[] { c.getString(0) });
					rawContactChanged(db, c.getLong(1), sync);
					count++;
				}
			} finally {
				c.close();
			}
		}
		if (count > 0) {
			changed(sync);
		}
		return count;
	}

	@Override
	public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		mInBatch = true;
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
			mInBatch = false;
			if (mChanged) {
				notifyChanges(mSyncToNetwork);
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		switch (sMatcher.match(uri)) {
		case CONTACTS:
			return Contacts.CONTENT_TYPE;
		case CONTACTS_ID:
		case CONTACTS_LOOKUP:
			return Contacts.CONTENT_ITEM_TYPE;
		case RAW_CONTACTS:
			return RawContacts.CONTENT_TYPE;
		case RAW_CONTACTS_ID:
			return RawContacts.CONTENT_ITEM_TYPE;
		case DATA:
			return Data.CONTENT_TYPE;
		case PHONES:
			return Phone.CONTENT_TYPE;
		case PHONES_ID:
			return Phone.CONTENT_ITEM_TYPE;
		case EMAILS:
			return Email.CONTENT_TYPE;
		case EMAILS_ID:
			return Email.CONTENT_ITEM_TYPE;
		case ENTITIES:
			return RawContactsEntity.CONTENT_TYPE;
		default:
			return null;
		}
	}

	/**
	 * Adds one contact as a person would in the phone's contacts app: a raw contact of the account
	 * (null for none) with a structured name and the numbers, typed mobile, home, work and then
	 * other. Returns the id of the contact it shows under.
	 */
	public static long addContact(ContentResolver resolver, Account account, String name, String... numbers) {
		ContentValues values = new ContentValues();
		values.put(RawContacts.ACCOUNT_NAME, account != null ? account.name : null);
		values.put(RawContacts.ACCOUNT_TYPE, account != null ? account.type : null);
		long rawContactId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
		values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(Data.CONTENT_URI, values);
		int[] types = { Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_WORK };
		for (int i = 0; i < numbers.length; i++) {
			values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, numbers[i]);
			values.put(Phone.TYPE, i < types.length ? types[i] : Phone.TYPE_OTHER);
			resolver.insert(Data.CONTENT_URI, values);
		}
		Cursor c = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
				new String[] { RawContacts.CONTACT_ID }, null, null, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	private static boolean isSyncAdapter(Uri uri) {
		return uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false);
	}

	private static String tableOf(int match, Uri uri) {
		switch (match) {
		case RAW_CONTACTS:
		case RAW_CONTACTS_ID:
			return "raw_contacts";
		case DATA:
		case DATA_ID:
		case PHONES:
		case PHONES_ID:
		case EMAILS:
		case EMAILS_ID:
			return "view_data";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String whereOf(int match, Uri uri) {
		switch (match) {
		case RAW_CONTACTS_ID:
		case DATA_ID:
			return "_id=?";
		case PHONES:
		case EMAILS:
			return "mimetype=?";
		case PHONES_ID:
		case EMAILS_ID:
			return "mimetype=? AND _id=?";
		default:
			return null;
		}
	}

	private static String[] argsOf(int match, Uri uri) {
		String mime = (match == PHONES || match == PHONES_ID) ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
		switch (match) {
		case RAW_CONTACTS_ID:
		case DATA_ID:
			return new String[] { uri.getLastPathSegment() };
		case PHONES:
		case EMAILS:
			return new String[] { mime };
		case PHONES_ID:
		case EMAILS_ID:
			return new String[] { mime, uri.getLastPathSegment() };
		default:
			return null;
		}
	}

	private static String[] appendArgs(String[] args, String[] selectionArgs) {
		return args == null ? selectionArgs : selectionArgs == null ? args
				: DatabaseUtils.appendSelectionArgs(args, selectionArgs);
	}

	/**
	 * The rows of raw_contacts or of the data view that a write's URI and selection name.
	 */
	private static Cursor rows(SQLiteDatabase db, int match, Uri uri, String columns, String selection,
			String[] selectionArgs) {
		return db.query(tableOf(match, uri), columns.split(", "),
				DatabaseUtils.concatenateWhere(whereOf(match, uri), selection),
				appendArgs(argsOf(match, uri), selectionArgs), null, null, null);
	}

	/**
	 * Fills the columns that the platform derives in a data row: a structured name's display name
	 * from its parts, or its parts from a display name given alone; a phone number's min_match,
	 * which PhoneLookup matches on. row holds the whole row after the write, out the values written.
	 */
	private static void normalize(ContentValues row, ContentValues out) {
		String mime = row.getAsString(Data.MIMETYPE);
		if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
			String[] parts = { StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
					StructuredName.FAMILY_NAME, StructuredName.SUFFIX };
			boolean partsWritten = false;
			for (String part : parts) {
				partsWritten |= out.containsKey(part);
			}
			if (partsWritten && !out.containsKey(StructuredName.DISPLAY_NAME)) {
				StringBuilder name = new StringBuilder();
				for (String part : parts) {
					String s = row.getAsString(part);
					if (!TextUtils.isEmpty(s)) {
						name.append(name.length() > 0 ? " " : "").append(s.trim());
					}
				}
				out.put(StructuredName.DISPLAY_NAME, name.length() > 0 ? name.toString() : null);
			} else if (!partsWritten && out.containsKey(StructuredName.DISPLAY_NAME)) {
				// The name is split on white space alone: the first word becomes the given name,
				// the last the family name and the rest the middle name, so "Dr. Ann Lee" gives
				// given name "Dr.", middle "Ann" and family "Lee". The platform's name splitter
				// also recognizes prefixes such as titles and suffixes.
				String name = out.getAsString(StructuredName.DISPLAY_NAME);
				String[] words = name != null ? name.trim().split("\\s+") : new String[0];
				for (String part : parts) {
					out.putNull(part);
				}
				if (words.length > 0 && words[0].length() > 0) {
					out.put(StructuredName.GIVEN_NAME, words[0]);
				}
				if (words.length > 1) {
					out.put(StructuredName.FAMILY_NAME, words[words.length - 1]);
				}
				if (words.length > 2) {
					out.put(StructuredName.MIDDLE_NAME, TextUtils.join(" ", Arrays.copyOfRange(words, 1, words.length - 1)));
				}
			}
		} else if (Phone.CONTENT_ITEM_TYPE.equals(mime) && out.containsKey(Phone.NUMBER)) {
			// Only min_match is derived here. Phone.NORMALIZED_NUMBER (data4), which
			// view_phone_lookup exposes, keeps whatever the caller wrote, whereas the platform
			// fills it from the number.
			out.put("min_match", PhoneNumberUtils.toCallerIDMinMatch(row.getAsString(Phone.NUMBER)));
		}
	}

	/**
	 * After a change to a raw contact's data: its display name (structured name, else phone number,
	 * else e-mail address), version and dirty flag, its contact, and that contact's columns.
	 */
	private void rawContactChanged(SQLiteDatabase db, long rawContactId, boolean sync) {
		String[] id = { String.valueOf(rawContactId) };
		String name = null;
		int source = DisplayNameSources.UNDEFINED;
		Cursor c = db.query("data", new String[] { Data.MIMETYPE, "data1" }, "raw_contact_id=?", id, null, null, "_id");
		try {
			while (c.moveToNext()) {
				String mime = c.getString(0);
				// Only structured name, phone and e-mail count as name sources here, and they rank
				// by their constant values. The platform also takes nickname and organization,
				// which rank between phone and structured name, so a raw contact with only an
				// organization gets a null display name in this stub.
				int s = StructuredName.CONTENT_ITEM_TYPE.equals(mime) ? DisplayNameSources.STRUCTURED_NAME
						: Phone.CONTENT_ITEM_TYPE.equals(mime) ? DisplayNameSources.PHONE
						: Email.CONTENT_ITEM_TYPE.equals(mime) ? DisplayNameSources.EMAIL : DisplayNameSources.UNDEFINED;
				if (s > source && !TextUtils.isEmpty(c.getString(1))) {
					source = s;
					name = c.getString(1);
				}
			}
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
		values.put(RawContacts.DISPLAY_NAME_SOURCE, source);
		if (!sync) {
			values.put(RawContacts.DIRTY, 1);
		}
		db.update("raw_contacts", values, "_id=?", id);
		db.execSQL("UPDATE raw_contacts SET version=version+1 WHERE _id=?", id);

		c = db.query("raw_contacts", new String[] { "contact_id", "aggregation_mode", "deleted" }, "_id=?", id, null, null, null);
		long contactId;
		try {
			if (!c.moveToFirst()) {
				return;
			}
			contactId = c.getLong(0);
			int mode = c.getInt(1);
			// joins a contact of the same name when it is alone in its own
			if (source == DisplayNameSources.STRUCTURED_NAME && c.getInt(2) == 0
					&& (mode == RawContacts.AGGREGATION_MODE_DEFAULT || mode == RawContacts.AGGREGATION_MODE_IMMEDIATE)
					&& DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM raw_contacts WHERE contact_id=? AND deleted=0",
							new String[] { String.valueOf(contactId) }) == 1) {
				long other = DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT contact_id FROM raw_contacts"
						+ " WHERE deleted=0 AND display_name_source=? AND display_name=? COLLATE NOCASE"
						+ " AND contact_id<>? ORDER BY contact_id LIMIT 1), 0)",
						new String[] { String.valueOf(DisplayNameSources.STRUCTURED_NAME), name, String.valueOf(contactId) });
				if (other > 0) {
					db.execSQL("UPDATE raw_contacts SET contact_id=? WHERE _id=?", new Object[] { other, rawContactId });
					refreshContact(db, contactId);
					contactId = other;
				}
			}
		} finally {
			c.close();
		}
		refreshContact(db, contactId);
	}

	/**
	 * Derives a contact's columns from its live raw contacts, or drops the contact when none is left.
	 */
	private static void refreshContact(SQLiteDatabase db, long contactId) {
		String id = String.valueOf(contactId);
		if (db.delete("contacts", "_id=? AND NOT EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id=? AND deleted=0)",
				new String[] { id, id }) > 0) {
			return;
		}
		db.execSQL("UPDATE contacts SET"
				+ " display_name=(SELECT display_name FROM raw_contacts WHERE contact_id=?1 AND deleted=0"
				+ " ORDER BY display_name_source DESC, _id LIMIT 1),"
				+ " has_phone_number=EXISTS (SELECT 1 FROM view_data WHERE contact_id=?1 AND deleted=0 AND mimetype=?2),"
				+ " photo_id=(SELECT _id FROM view_data WHERE contact_id=?1 AND deleted=0 AND mimetype=?3"
				+ " AND data15 IS NOT NULL ORDER BY is_super_primary DESC, _id LIMIT 1),"
				+ " starred=IFNULL((SELECT MAX(starred) FROM raw_contacts WHERE contact_id=?1 AND deleted=0), 0)"
				+ " WHERE _id=?1", new Object[] { contactId, Phone.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE });
	}

	private void changed(boolean sync) {
		if (mInBatch) {
			mChanged = true;
			mSyncToNetwork |= !sync;
		} else {
			notifyChanges(!sync);
		}
	}

	/**
	 * Contacts, raw contacts and data all derive from one another, so each change is told on all
	 * three; a real device tells it once on the authority, which reaches them all.
	 */
	private void notifyChanges(boolean syncToNetwork) {
		mChanged = false;
		mSyncToNetwork = false;
		ContentResolver resolver = getContext().getContentResolver();
		resolver.notifyChange(Contacts.CONTENT_URI, null, syncToNetwork);
		resolver.notifyChange(RawContacts.CONTENT_URI, null, syncToNetwork);
		resolver.notifyChange(Data.CONTENT_URI, null, syncToNetwork);
	}
}
