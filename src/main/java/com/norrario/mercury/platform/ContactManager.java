/*
 * Bridges a sync account's contacts and the Android contacts provider. updateContacts applies
 * incoming RawContact records: each is matched to a local raw contact by its id or by its sync id,
 * then updated, deleted or inserted through ContactOperations into a shared BatchOperation that is
 * flushed every 50 contacts and at the end. The read methods query raw contacts (dirty, all, or
 * not deleted) and rebuild each one from its data rows with getRawContact. clearSyncFlags,
 * clearServerId and doMarkDirtyFlags queue one flag write per contact and execute the batch once.
 * The nested query classes hold projections whose column indices must stay aligned with the array
 * order.
 */
package com.norrario.mercury.platform;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.norrario.framework.Constants;
import com.norrario.framework.model.ContactAddress;
import com.norrario.framework.model.RawContact;
import com.norrario.framework.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every member is static and no instance state exists; the only state shared between calls is the
 * BatchOperation that each public method creates and passes down to the helpers.
 */
public class ContactManager {
	private static final String TAG = "ContactManager";
	
	/**
	 * Synchronized on the class, so two passes cannot interleave their batches. The result is the
	 * highest sync state seen and never drops below syncMax: with syncMax 10 and contacts at 7, 15
	 * and 12 it returns 15. groupId is only passed on to addContact.
	 */
	public synchronized static long updateContacts(Context context, String raw_account, List<RawContact> contacts, long groupId, long syncMax) {
		long currentSyncMark = syncMax;
		long currentRawContactId = 0;
		ContentResolver resolver = context.getContentResolver();
		BatchOperation batchOperation = new BatchOperation(context, resolver);
		Log.d(TAG, "In SyncContacts: " + contacts.size());
		for (RawContact contact : contacts) {
			if (contact.getSyncState() > currentSyncMark)
				currentSyncMark = contact.getSyncState();
			boolean update = false;
			// A positive local id means the record already knows its raw contact, and update=true
			// then makes updateContact also write the sync id back as the server id. Otherwise the
			// raw contact is looked up by sync id, and 0 means no local row exists.
			if (contact.getRawContactId() > 0) {
				currentRawContactId = contact.getRawContactId();
				update = true;
			}else{
				String userId = contact.getIdSync();
				currentRawContactId = lookupRawContact(resolver, userId);
			}
			if (currentRawContactId != 0) {
				if (!contact.isDeleted()) {
					Log.d(TAG, "In updateContact: " + contact);
					updateContact(context, resolver, contact, update, true, true, true, currentRawContactId, batchOperation);
				}else{
					Log.d(TAG, "In deleteContact: " + contact);
					deleteContact(context, currentRawContactId, batchOperation);
				}
			}else{
				Log.d(TAG, "In addContact");
				// A deletion for a contact that has no local row is dropped; only non-deleted
				// records are inserted.
				if (!contact.isDeleted()) {
					System.out.println("addContact: " + contact);
					addContact(context, raw_account, contact, groupId, true, batchOperation);
				}
			}
			// The batch is flushed once BatchOperation.size() reaches 50 or more, checked after
			// each contact, which keeps a long list from being sent as one huge batch.
			if (batchOperation.size() >= 50)
				batchOperation.execute();
		}
		// Sends whatever is left below the threshold; with an empty list this runs on an empty
		// batch.
		batchOperation.execute();
		return currentSyncMark;
	}

	/**
	 * Selects rows with dirty=1 for this account. Deleted rows become lightweight deleted
	 * RawContacts carrying only the raw id and server id, so their data rows are not read; other
	 * dirty rows are read in full by getRawContact, one extra query per contact.
	 */
	public static List<RawContact> getDirtyContacts(Context context, Account raw_account) {
		Log.i(TAG, "*** Looking for local dirty contacts");
		List<RawContact> contacts = new ArrayList();
		ContentResolver resolver = context.getContentResolver();
		Cursor c1 = resolver.query(DirtyQuery.CONTENT_URI, DirtyQuery.PROJECTION,
				DirtyQuery.SELECTION, new String[] { raw_account.name }, null);
		try {
			while (c1.moveToNext()) {
				long rawContactId = c1.getLong(DirtyQuery.COLUMN_RAW_CONTACT_ID);
				String sourceid = c1.getString(DirtyQuery.COLUMN_SERVER_ID);
				// Flags are read as strings and compared with "1", so a null column counts as
				// false.
				boolean dirty = "1".equals(c1.getString(DirtyQuery.COLUMN_DIRTY));
				boolean deleted = "1".equals(c1.getString(DirtyQuery.COLUMN_DELETED));
				RawContact rawContact;
				if (deleted) {
					Log.i(TAG, "Contact is marked for deletion");
					// The raw id is narrowed to int here, as for every RawContact built in this
					// class; ids above Integer.MAX_VALUE would wrap.
					rawContact = RawContact.createDeletedContact((int) rawContactId, sourceid);
					contacts.add(rawContact);
				} else {
					if (dirty) {
						rawContact = getRawContact(context, rawContactId);
						Log.i(TAG, "Contact is marked for update "
								+ rawContact.toString());
						contacts.add(rawContact);
					}
				}
			}
		} finally {
			if (c1 != null) {
				c1.close();
			}
		}
		return contacts;
	}

	/**
	 * Reads every non-deleted raw contact of this account type and name in full, whatever its
	 * dirty flag.
	 */
	public static List<RawContact> getContactsWithoutDeleted(Context context, Account raw_account) {
		Log.i(TAG, "*** Looking for local dirty contacts");
		List<RawContact> contacts = new ArrayList();
		String selection = "deleted=0 AND account_type='" + Constants.ACCOUNT_TYPE + "' AND account_name=?";
		ContentResolver resolver = context.getContentResolver();
		Cursor c1 = resolver.query(DirtyQuery.CONTENT_URI, DirtyQuery.PROJECTION, selection, new String[] { raw_account.name }, null);
		try {
			while (c1.moveToNext()) {
				long rawContactId = c1.getLong(DirtyQuery.COLUMN_RAW_CONTACT_ID);
				RawContact rawContact = getRawContact(context, rawContactId);
				contacts.add(rawContact);
			}
		} finally {
			if (c1 != null) {
				c1.close();
			}
		}
		return contacts;
	}
	
	/**
	 * Same as the overload above but with no account filter, so raw contacts of every account on
	 * the device are read.
	 */
	public static List<RawContact> getContactsWithoutDeleted(Context context) {
		Log.i(TAG, "*** Looking for local dirty contacts");
		List<RawContact> contacts = new ArrayList();
		String selection = "deleted=0";
		ContentResolver resolver = context.getContentResolver();
		Cursor c1 = resolver.query(DirtyQuery.CONTENT_URI, DirtyQuery.PROJECTION, selection, null, null);
		try {
			while (c1.moveToNext()) {
				long rawContactId = c1.getLong(DirtyQuery.COLUMN_RAW_CONTACT_ID);
				RawContact rawContact = getRawContact(context, rawContactId);
				contacts.add(rawContact);
			}
		} finally {
			if (c1 != null) {
				c1.close();
			}
		}
		return contacts;
	}

	/**
	 * Runs the same per-contact logic as clearSyncFlags over every raw contact of the account:
	 * rows the RawContact reports as deleted are removed from the provider, dirty ones get their
	 * dirty flag cleared, and the rest are left untouched. Everything goes into one batch executed
	 * at the end.
	 */
	public static void deleteAllContacts(Context context, Account acct) {
		List<RawContact> all_contact = getAllContacts(context, acct);
		Log.i(TAG, "*** Clearing Sync-related Flags");
		ContentResolver resolver = context.getContentResolver();
		BatchOperation batchOperation = new BatchOperation(context, resolver);
		for (RawContact rawContact : all_contact) {
			if (rawContact.isDeleted()) {
				Log.i(TAG, "Deleting contact: "
						+ Long.toString(rawContact.getRawContactId()));
				deleteContact(context, rawContact.getRawContactId(),
						batchOperation);
			} else {
				if (rawContact.isDirty()) {
					Log.i(TAG, "Clearing dirty flag for: " + rawContact.getName());
					clearDirtyFlag(context, rawContact.getRawContactId(),
							batchOperation);
				}
			}
		}
		batchOperation.execute();
	}
	
	/**
	 * Any exception is swallowed and the caller gets no signal; one thrown before the final
	 * execute leaves nothing written by this call.
	 */
	public static void tryDeleteAllContacts(Context context, Account acct) {
		try {
			ContactManager.deleteAllContacts(context, acct);
		}catch(Exception e) {
		}
	}

	public static List<RawContact> getAllContacts(Context context, Account raw_account) {
		Log.i(TAG, "*** Looking for local dirty contacts");
		List<RawContact> contacts = new ArrayList();
		ContentResolver resolver = context.getContentResolver();
		// No dirty or deleted filter, so rows flagged deleted are included, and come back marked
		// deleted as in getDirtyContacts.
		Cursor c1 = resolver.query(DirtyQuery.CONTENT_URI, DirtyQuery.PROJECTION,
				"account_type='" + Constants.ACCOUNT_TYPE + "' AND account_name=?", new String[] { raw_account.name }, null);
		try {
			while (c1.moveToNext()) {
				long rawContactId = c1.getLong(DirtyQuery.COLUMN_RAW_CONTACT_ID);
				RawContact rawContact = "1".equals(c1.getString(DirtyQuery.COLUMN_DELETED))
						? RawContact.createDeletedContact((int) rawContactId, c1.getString(DirtyQuery.COLUMN_SERVER_ID))
						: getRawContact(context, rawContactId);
				contacts.add(rawContact);
			}
		} finally {
			if (c1 != null) {
				c1.close();
			}
		}
		return contacts;
	}
	
	/**
	 * Uses the dirty selection like getDirtyContacts, but reads every row in full regardless of
	 * its deleted flag, so deleted rows come back as ordinary contacts.
	 */
	public static List<RawContact> getContacts(Context context, Account raw_account) {
		Log.i(TAG, "*** Looking for local dirty contacts");
		List<RawContact> contacts = new ArrayList();
		ContentResolver resolver = context.getContentResolver();
		Cursor c1 = resolver.query(DirtyQuery.CONTENT_URI, DirtyQuery.PROJECTION,
				DirtyQuery.SELECTION, new String[] { raw_account.name }, null);
		try {
			while (c1.moveToNext()) {
				long rawContactId = c1.getLong(DirtyQuery.COLUMN_RAW_CONTACT_ID);
				RawContact rawContact = getRawContact(context, rawContactId);
				contacts.add(rawContact);
			}
		} finally {
			if (c1 != null) {
				c1.close();
			}
		}
		return contacts;
	}

	public static void updateStatusMessages(Context context, List<RawContact> contacts) {
		ContentResolver resolver = context.getContentResolver();
		BatchOperation batchOperation = new BatchOperation(context, resolver);
		for (RawContact rawContact : contacts)
			updateContactStatus(context, rawContact, batchOperation);
		batchOperation.execute();
	}

	/**
	 * Meant for a list from getDirtyContacts once it has been sent: deleted entries are removed
	 * for good and dirty entries have their flag reset. The helpers ignore ids of 0 or below.
	 */
	public static void clearSyncFlags(Context context, List<RawContact> contacts) {
		Log.i(TAG, "*** Clearing Sync-related Flags");
		ContentResolver resolver = context.getContentResolver();
		BatchOperation batchOperation = new BatchOperation(context, resolver);
		for (RawContact rawContact : contacts) {
			if (rawContact.isDeleted()) {
				Log.i(TAG, "Deleting contact: "
						+ Long.toString(rawContact.getRawContactId()));
				deleteContact(context, rawContact.getRawContactId(),
						batchOperation);
			} else {
				if (rawContact.isDirty()) {
					Log.i(TAG, "Clearing dirty flag for: " + rawContact.getName());
					clearDirtyFlag(context, rawContact.getRawContactId(),
							batchOperation);
				}
			}
		}
		batchOperation.execute();
	}
	
	/**
	 * This overload walks the list and the private one below queues a single row; the batch is
	 * executed once after all contacts.
	 */
	public static void clearServerId(Context context, List<RawContact> contacts) {
		Log.i(TAG, "*** Clearing Sync-related Flags");
		ContentResolver resolver = context.getContentResolver();
		BatchOperation batchOperation = new BatchOperation(context, resolver);
		for (RawContact rawContact : contacts) {
			clearServerId(context, rawContact.getRawContactId(), batchOperation);
		}
		batchOperation.execute();
	}

	/**
	 * Sets dirty=1 on each raw contact. The helper opens the operation with inSync false, while
	 * the clearing helpers pass true.
	 */
	public static void doMarkDirtyFlags(Context context, List<RawContact> contacts) {
		Log.i(TAG, "*** Add Sync-related Flags");
		ContentResolver resolver = context.getContentResolver();
		BatchOperation batchOperation = new BatchOperation(context, resolver);
		for (RawContact rawContact : contacts) {
			Log.i(TAG, "Add dirty flag for: " + rawContact.getName());
			addDirtyFlag(context, rawContact.getRawContactId(), batchOperation);
		}
		batchOperation.execute();
	}

	/**
	 * Queues the insert of a new raw contact keyed by its sync id in accountName, then one data
	 * row per field; which empty values get skipped is decided inside ContactOperations. Phone1
	 * and Phone2 are stored as custom-labelled phones, which updateContact and getRawContact later
	 * recognize by phone type 0. An inline image, if present, is added after the avatar URL.
	 */
	public static void addContact(Context context, String accountName, RawContact rawContact, long groupId, boolean inSync, BatchOperation batchOperation) {
		ContactOperations contactOp = ContactOperations.createNewContact(context, rawContact.getIdSync(), accountName, inSync, batchOperation);
		contactOp.addName(rawContact.getName(), rawContact.getMiddleName(), rawContact.getLastName()).addAvatar(rawContact.getAvatarUrl());
		contactOp.addPhone(rawContact.getCellPhone(), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		contactOp.addPhone(rawContact.getHomePhone(), Phone.TYPE_HOME);
		contactOp.addPhone(rawContact.getOfficePhone(), Phone.TYPE_WORK);
		contactOp.addPhoneCustom(rawContact.getPhone1(), "Phone1");
		contactOp.addPhoneCustom(rawContact.getPhone2(), "Phone2");
		contactOp.addEmail(rawContact.getEmailHome(), Email.TYPE_HOME);
		contactOp.addEmail(rawContact.getEmailWork(), Email.TYPE_WORK);
		contactOp.addEmail(rawContact.getEmailOther(), Email.TYPE_OTHER);
		if(!StringUtils.isNullOrEmpty(rawContact.getImage())){
			// Base64.decode throws IllegalArgumentException on malformed input, which would stop
			// the caller's loop before its batch executes.
			byte[] imageBytes = Base64.decode(rawContact.getImage(), Base64.DEFAULT);
			contactOp.addAvatar(imageBytes);
		}
	}

	/**
	 * Reconciles the raw contact's existing data rows with rawContact in two passes. First each
	 * row is read and, if its kind is known, an update is queued against that row's Data URI and
	 * the matching existing flag is set. Only after the cursor is exhausted are the remaining
	 * fields inserted, since a field's absence is known only once every row has been seen.
	 */
	public static void updateContact(Context context, ContentResolver resolver, RawContact rawContact, boolean updateServer, boolean updateStatus, boolean updateAvatar, boolean inSync, long rawContactId, BatchOperation batchOperation) {		
		boolean existingCellPhone = false;
		boolean existingHomePhone = false;
		boolean existingWorkPhone = false;
		boolean existingPhone1 = false;
		boolean existingPhone2 = false;
		boolean existingEmailHome = false;
		boolean existingEmailWork = false;
		boolean existingEmailOther = false;
		boolean existingAvatar = false;
		System.out.println("Phones SIZE: " + rawContact.getPhone().size());
		// Column indices come from DataQuery.PROJECTION and their meaning depends on the row's
		// mimetype: index 4 is data2, the phone type for a phone row and the given name for a name
		// row.
		Cursor c = resolver.query(DataQuery.CONTENT_URI, DataQuery.PROJECTION, "raw_contact_id=?", new String[] { String.valueOf(rawContactId) }, null);
		ContactOperations contactOp = ContactOperations.updateExistingContact(context, rawContactId, inSync, batchOperation);
		try {
			int numPhone = 0;
			while (c.moveToNext()) {
				long id = c.getLong(DataQuery.COLUMN_ID);
				String mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
				Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
				if (mimeType.equals("vnd.android.cursor.item/name")) {
					// updateName takes the stored given, family and middle names, then the new
					// ones in the same order.
					contactOp.updateName(uri, c.getString(DataQuery.COLUMN_GIVEN_NAME), c.getString(DataQuery.COLUMN_FAMILY_NAME), c.getString(DataQuery.COLUMN_MIDDLE_NAME),rawContact.getName(), rawContact.getLastName(), rawContact.getMiddleName());
				} else if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
					int phoneType = c.getInt(DataQuery.COLUMN_PHONE_TYPE);
					if (phoneType == Phone.TYPE_MOBILE) {
						existingCellPhone = true;
						// updatePhone takes the stored number first and the new one second, while
						// updateEmail below takes the new address first.
						contactOp.updatePhone(c.getString(DataQuery.COLUMN_PHONE_NUMBER), rawContact.getCellPhone(), uri);
					} else if (phoneType == Phone.TYPE_HOME) {
						existingHomePhone = true;
						contactOp.updatePhone(c.getString(DataQuery.COLUMN_PHONE_NUMBER), rawContact.getHomePhone(), uri);
					} else if (phoneType == Phone.TYPE_WORK) {
						existingWorkPhone = true;
						contactOp.updatePhone(c.getString(DataQuery.COLUMN_PHONE_NUMBER), rawContact.getOfficePhone(), uri);
					}else if (phoneType == 0){
						// custom phones map to Phone1 and Phone2 in the order they are read
						if(numPhone == 0){
							existingPhone1 = true;
							contactOp.updatePhone(c.getString(DataQuery.COLUMN_PHONE_NUMBER), rawContact.getPhone1(), uri);
							numPhone++;
						}else if(numPhone == 1){
							existingPhone2 = true;
							contactOp.updatePhone(c.getString(DataQuery.COLUMN_PHONE_NUMBER), rawContact.getPhone2(), uri);
							// Resetting to 0 makes a third type-0 row map to Phone1 again: rows A,
							// B, C update Phone1 from A, Phone2 from B, then Phone1 again from C.
							numPhone = 0;
						}
					}
				} else if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
					int emailType = c.getInt(DataQuery.COLUMN_EMAIL_TYPE);
					if (emailType == Email.TYPE_HOME) {
						existingEmailHome = true;
						contactOp.updateEmail(rawContact.getEmailHome(), c.getString(DataQuery.COLUMN_EMAIL_ADDRESS), uri);
					} else if (emailType == Email.TYPE_WORK) {
						existingEmailWork = true;
						contactOp.updateEmail(rawContact.getEmailWork(), c.getString(DataQuery.COLUMN_EMAIL_ADDRESS), uri);
					}
					if (emailType == Email.TYPE_OTHER) {
						existingEmailOther = true;
						contactOp.updateEmail(rawContact.getEmailOther(), c.getString(DataQuery.COLUMN_EMAIL_ADDRESS), uri);
					}
				} else if (mimeType.equals("vnd.android.cursor.item/photo")) {
					// A photo row counts as existing even when no new image is given, which also
					// keeps the avatar URL from being added below.
					existingAvatar = true;
					if(!StringUtils.isNullOrEmpty(rawContact.getImage())){
						byte[] imageBytes = Base64.decode(rawContact.getImage(), Base64.DEFAULT);
						contactOp.updateAvatar(imageBytes, uri);
					}
				}
			}
		}finally {
			c.close();
		}
		// Only the five phone kinds tracked above count; a local phone of another type, such as
		// TYPE_OTHER, is neither updated nor stops an add here.
		if(existingCellPhone == false){
			contactOp.addPhone(rawContact.getCellPhone(), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		}
		if(existingHomePhone == false){
			contactOp.addPhone(rawContact.getHomePhone(), ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
		}
		if(existingWorkPhone == false){
			contactOp.addPhone(rawContact.getOfficePhone(), ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		}
		if(existingPhone1 == false){
			contactOp.addPhoneCustom(rawContact.getPhone1(), "Phone1");
		}
		if(existingPhone2 == false){
			contactOp.addPhoneCustom(rawContact.getPhone2(), "Phone2");
		}
		if(existingEmailHome == false){
			contactOp.addEmail(rawContact.getEmailHome(), ContactsContract.CommonDataKinds.Email.TYPE_HOME);
		}
		if(existingEmailWork == false){
			contactOp.addEmail(rawContact.getEmailWork(), ContactsContract.CommonDataKinds.Email.TYPE_WORK);	
		}
		if(existingEmailOther == false){
			contactOp.addEmail(rawContact.getEmailOther(), ContactsContract.CommonDataKinds.Email.TYPE_OTHER);	
		}
		// The avatar URL is used only when the raw contact had no photo row at all; an inline
		// image is not added in this branch.
		if(existingAvatar == false && !TextUtils.isEmpty(rawContact.getAvatarUrl()))
			contactOp.addAvatar(rawContact.getAvatarUrl());
		//update id 
		if (updateServer){
			// Only when the caller already knew the local id is the sync id written as the server
			// id; a contact found by lookupRawContact already carries that id.
			Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
			contactOp.updateServerId(rawContact.getIdSync(), uri);
		}
		String userId = rawContact.getIdSync();
		lookupProfile(resolver, userId);
	}

	/**
	 * Inserts a Settings row for the account that makes contacts outside any group shown (1) or
	 * hidden (0) in contact apps.
	 */
	public static void setAccountContactsVisibility(Context context, Account acct, boolean visible) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Settings.ACCOUNT_NAME, acct.name);
		values.put(ContactsContract.Settings.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
		values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, visible ? 1 : 0);
		context.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);
	}
	
	/**
	 * Lighter read than getRawContact: BASIC_SELECTION fetches only name and phone rows, so emails
	 * and websites stay null. The result is null unless a mobile, home, work or type-0 phone was
	 * found, so a contact with only a name row, or only a TYPE_OTHER phone, yields null.
	 */
	public static RawContact getBasicRawContact(Context context, long rawContactId) {
		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(DataQuery.CONTENT_URI, DataQuery.PROJECTION, DataQuery.BASIC_SELECTION, new String[] { String.valueOf(rawContactId) }, null);
		String serverId = "";
		String firstName = null;
		String middleName = null;
		String lastName = null;
		String cellPhone = null;
		String homePhone = null;
		String workPhone = null;
		String phone1 = null;
		String phone2 = null;
		String emailHome = null;
		String emailWork = null;
		String emailOther = null;
		String webHome = null;
		String webWork = null;
		int customPhone = 0;
		int phoneCount = 0;
		try {
			while (c.moveToNext()) {
				String mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
				// On the data view, sourceid is the owning raw contact's server id; the last
				// non-empty value wins, and "" stays when none is set.
				String tmpId = c.getString(DataQuery.COLUMN_SERVER_ID);
				if (!StringUtils.isNullOrEmpty(tmpId)) {
					serverId = tmpId;
				}
				if (mimeType.equals("vnd.android.cursor.item/name")) {
					lastName = c.getString(DataQuery.COLUMN_FAMILY_NAME);
					firstName = c.getString(DataQuery.COLUMN_GIVEN_NAME);
					middleName = c.getString(DataQuery.COLUMN_MIDDLE_NAME);
				} else if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
					int phoneType = c.getInt(DataQuery.COLUMN_PHONE_TYPE);
					if (phoneType == Phone.TYPE_MOBILE) {
						cellPhone = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
						phoneCount++;
					} else if (phoneType == Phone.TYPE_HOME) {
						homePhone = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
						phoneCount++;
					} else if (phoneType == Phone.TYPE_WORK) {
						workPhone = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
						phoneCount++;
					} else if (phoneType == 0){
						if(customPhone == 0){
							phone1 = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
							customPhone++;
							phoneCount++;
						}else if(customPhone == 1){
							phone2 = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
							phoneCount++;
							// As in updateContact, type-0 rows alternate between phone1 and
							// phone2, so a third one overwrites phone1.
							customPhone=0;
						}
					}
				}
			}
		}finally{
			c.close();
		}
		RawContact rawContact = null;
		if(phoneCount>0){
			rawContact = RawContact.create(firstName, middleName, lastName, cellPhone, workPhone, homePhone, phone1, phone2, emailHome, emailWork, emailOther,webHome,webWork, null, false, (int)rawContactId, serverId);
		}
		return rawContact;
	}

	/**
	 * Builds a full RawContact from every data row of the raw contact. An id with no data rows
	 * still goes through RawContact.create with every field null and server id "". Later rows of
	 * the same kind and type overwrite earlier ones, e.g. of two home emails the second is kept.
	 */
	public static RawContact getRawContact(Context context, long rawContactId) {
		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(DataQuery.CONTENT_URI, DataQuery.PROJECTION, "raw_contact_id=?", new String[] { String.valueOf(rawContactId) }, null);
		String firstName = null;
		String middleName = null;
		String lastName = null;
		String cellPhone = null;
		String homePhone = null;
		String workPhone = null;
		String phone1 = null;
		String phone2 = null;
		String emailHome = null;
		String emailWork = null;
		String emailOther = null;
		String webHome = null;
		String webWork = null;
		byte rawImage[] = null;
		String serverId = "";
		HashMap<String, ContactAddress> adresses = new HashMap();
		HashMap<String, String> contactItems = new HashMap();
		try {
			int customPhone = 0;
			while (c.moveToNext()) {
				String mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
				String tmpId = c.getString(DataQuery.COLUMN_SERVER_ID);
				if (!StringUtils.isNullOrEmpty(tmpId)) {
					serverId = tmpId;
				}
				if (mimeType.equals("vnd.android.cursor.item/name")) {
					lastName = c.getString(DataQuery.COLUMN_FAMILY_NAME);
					firstName = c.getString(DataQuery.COLUMN_GIVEN_NAME);
					middleName = c.getString(DataQuery.COLUMN_MIDDLE_NAME);
				} else if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
					int phoneType = c.getInt(DataQuery.COLUMN_PHONE_TYPE);
					if (phoneType == Phone.TYPE_MOBILE) {
						cellPhone = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
					} else if (phoneType == Phone.TYPE_HOME) {
						homePhone = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
					} else if (phoneType == Phone.TYPE_WORK) {
						workPhone = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
					} else if (phoneType == 0){
						if(customPhone == 0){
							phone1 = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
							customPhone++;
						}else if(customPhone == 1){
							phone2 = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
							customPhone=0;
						}
					}
				} else if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
					if (c.getInt(DataQuery.COLUMN_EMAIL_TYPE) == Email.TYPE_HOME) {
						emailHome = c.getString(DataQuery.COLUMN_EMAIL_ADDRESS);
					} else if (c.getInt(DataQuery.COLUMN_EMAIL_TYPE) == Email.TYPE_WORK) {
						emailWork = c.getString(DataQuery.COLUMN_EMAIL_ADDRESS);
					} else if (c.getInt(DataQuery.COLUMN_EMAIL_TYPE) == Email.TYPE_OTHER) {
						emailOther = c.getString(DataQuery.COLUMN_EMAIL_ADDRESS);
					}
					String emailItem = c.getString(DataQuery.COLUMN_EMAIL_TYPE);
					String emailAddress = c.getString(DataQuery.COLUMN_EMAIL_ADDRESS);
					contactItems.put(String.valueOf(emailItem), emailAddress);
				} else if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
					System.err.println("CommonDataKinds.Website.CONTENT_ITEM_TYPE): " + c.getInt(DataQuery.COLUMN_DATA2));
					if (c.getInt(DataQuery.COLUMN_DATA2) == ContactsContract.CommonDataKinds.Website.TYPE_HOME) {
						webHome = c.getString(DataQuery.COLUMN_DATA1);
					} else if (c.getInt(DataQuery.COLUMN_DATA2) == ContactsContract.CommonDataKinds.Website.TYPE_WORK) {
						webWork = c.getString(DataQuery.COLUMN_DATA1);
					} else if (c.getInt(DataQuery.COLUMN_DATA2) == ContactsContract.CommonDataKinds.Website.TYPE_OTHER){
						if (StringUtils.isNullOrEmpty(webHome)) {
							webHome = c.getString(DataQuery.COLUMN_DATA1);
						} else {
							if (StringUtils.isNullOrEmpty(webWork))
								webWork = c.getString(DataQuery.COLUMN_DATA1);
						}
					}
				} else if (mimeType.equals("vnd.android.cursor.item/postal-address_v2")) {
					// Postal rows map data2 to type, data4 to street, data5 to PO box, data7 to
					// city, data8 to region, data9 to postal code and data10 to country, following
					// the structured-postal column layout.
					ContactAddress ad = new ContactAddress();
					ad.type = c.getString(DataQuery.COLUMN_DATA2);
					ad.street = c.getString(DataQuery.COLUMN_DATA4);
					ad.city = c.getString(DataQuery.COLUMN_DATA7);
					ad.state = c.getString(DataQuery.COLUMN_DATA8);
					ad.postalCode = c.getString(DataQuery.COLUMN_DATA9);
					ad.country = c.getString(DataQuery.COLUMN_DATA10);
					ad.poBox = c.getString(DataQuery.COLUMN_DATA5);
					System.out.println("getRawContact ADDRESS: " + ad);
					// Keyed by type, so a second address of the same type replaces the first; a
					// null type is a valid HashMap key.
					adresses.put(ad.type, ad);
				} else if (mimeType.equals("vnd.android.cursor.item/photo")) {
					try{
						// The photo blob is data15 at index 17; any failure reading it is printed
						// and the contact is returned without an image.
						rawImage = c.getBlob(DataQuery.COLUMN_AVATAR_IMAGE);
					}catch(Exception e){
						e.printStackTrace();
						rawImage = null;
					}
				} else {
					System.out.println("MINE TYPE: " + mimeType);
				}
			}
		} finally {
			c.close();
		}
		RawContact rawContact = RawContact.create(firstName, middleName, lastName, cellPhone, workPhone, homePhone, phone1, phone2, emailHome, emailWork, emailOther,webHome,webWork, null, false, (int)rawContactId, serverId);
		if(rawImage != null){
			rawContact.setImage(rawImage);
		}
		// Addresses are not among create's arguments, so they are appended to the contact's
		// address list after it is built.
		rawContact.getAddresses().addAll(adresses.values());
		return rawContact;
	}

	private static void updateContactStatus(Context context, RawContact rawContact, BatchOperation batchOperation) {
	}

	/**
	 * Ids of 0 or below are skipped, so deleted placeholders or records never stored locally queue
	 * nothing. The inSync value of true is passed on to ContactOperations, which decides its
	 * effect.
	 */
	private static void clearDirtyFlag(Context context, long rawContactId, BatchOperation batchOperation) {
		if (rawContactId > 0) {
			ContactOperations contactOp = ContactOperations.updateExistingContact(context, rawContactId, true, batchOperation);
			Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
			contactOp.updateDirtyFlag(false, uri);
		}
	}

	private static void clearServerId(Context context, long rawContactId, BatchOperation batchOperation) {
		if (rawContactId > 0) {
			ContactOperations contactOp = ContactOperations.updateExistingContact(context, rawContactId, true,
					batchOperation);
			Uri uri = ContentUris.withAppendedId(
					ContactsContract.RawContacts.CONTENT_URI, rawContactId);
			// Writes an empty string rather than null as the server id, so a later
			// lookupRawContact by the old sync id no longer finds this row.
			contactOp.updateServerId("", uri);
		}
	}

	private static void addDirtyFlag(Context context, long rawContactId,
			BatchOperation batchOperation) {
		if (rawContactId > 0) {
			ContactOperations contactOp = ContactOperations
					.updateExistingContact(context, rawContactId, false,
							batchOperation);
			Uri uri = ContentUris.withAppendedId(
					ContactsContract.RawContacts.CONTENT_URI, rawContactId);
			// Sets the dirty flag on the raw contact URI; like the other helpers, ids of 0 or
			// below queue nothing.
			contactOp.updateDirtyFlag(true, uri);
		}
	}

	/**
	 * Queues a delete of the raw contact URI; the row is removed only when the caller executes the
	 * batch, and non-positive ids are ignored.
	 */
	public static void deleteContact(Context context, long rawContactId,
			BatchOperation batchOperation) {
		if (rawContactId > 0) {
			batchOperation
					.add(ContactOperations
							.newDeleteCpo(
									ContentUris
											.withAppendedId(
													ContactsContract.RawContacts.CONTENT_URI,
													rawContactId),
									true, true).build());
		}
	}

	/**
	 * Returns the _id of the first raw contact of this account type whose sourceid equals the
	 * given id, or 0 when none matches or the cursor is null. With duplicates, the provider
	 * decides which row comes first. String.valueOf turns a null id into the text "null", which is
	 * then matched literally.
	 */
	private static long lookupRawContact(ContentResolver resolver,
			String sourceId) {
		long authorId = 0;
		Cursor c = resolver.query(UserIdQuery.CONTENT_URI,
				UserIdQuery.PROJECTION, UserIdQuery.SELECTION,
				new String[] { String.valueOf(sourceId) }, null);
		try {
			if ((c != null) && (c.moveToFirst())) {
				authorId = c.getLong(UserIdQuery.COLUMN_RAW_CONTACT_ID);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return authorId;
	}

	/**
	 * Returns the _id of the first data row with the profile mimetype whose data1 equals the sync
	 * id, or 0 when there is none.
	 */
	private static long lookupProfile(ContentResolver resolver, String sourceId) {
		long profileId = 0;
		Cursor c = resolver.query(
				ContactsContract.Data.CONTENT_URI,
				ProfileQuery.PROJECTION,
				"mimetype='vnd.android.cursor.item/vnd.samplesyncadapter.profile' AND data1=?",
				new String[] { String.valueOf(sourceId) }, null);
		try {
			if ((c != null) && (c.moveToFirst())) {
				profileId = c.getLong(ProfileQuery.COLUMN_ID);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return profileId;
	}

	/**
	 * Projection for the aggregated contact id and display name; each index is the position of its
	 * column in PROJECTION.
	 */
	public static final class ContactQuery {
		public static final String[] PROJECTION = { "_id", "display_name" };
		public static final int COLUMN_DISPLAY_NAME = 1;
		public static final int COLUMN_ID = 0;

		private ContactQuery() {
		}
	}

	/**
	 * Indices into PROJECTION. Several names share an index because a data column means different
	 * things per mimetype: index 3 is data1, the phone number or email address, and index 4 is
	 * data2, the type or the given name. Any change to PROJECTION shifts every index after the
	 * changed column.
	 */
	private static final class DataQuery {
		public static final String[] PROJECTION = { "_id", "sourceid",
				"mimetype", "data1", "data2", "data3", "data4", "data5",
				"data6", "data7", "data8", "data9", "data10", "data11",
				"data12", "data13", "data14", "data15", "data_sync1" };
		public static final String SELECTION = "raw_contact_id=?";
		public static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
		public static final int COLUMN_ID = 0;
		public static final int COLUMN_SERVER_ID = 1;
		public static final int COLUMN_MIMETYPE = 2;
		public static final int COLUMN_PHONE_NUMBER = 3;
		public static final int COLUMN_GIVEN_NAME = 4;
		public static final int COLUMN_FAMILY_NAME = 5;
		public static final int COLUMN_MIDDLE_NAME = 7;
		public static final int COLUMN_PHONE_TYPE = 4;
		public static final int COLUMN_EMAIL_ADDRESS = 3;
		public static final int COLUMN_EMAIL_TYPE = 4;
		public static final int COLUMN_AVATAR_IMAGE_ID = 16;
		public static final int COLUMN_AVATAR_IMAGE = 17;
		public static final int COLUMN_SYNC_DIRTY = 18;
		public static final int COLUMN_SYNC1 = 18;
		public static final int COLUMN_DATA1 = 3;
		public static final int COLUMN_DATA2 = 4;
		public static final int COLUMN_DATA3 = 5;
		public static final int COLUMN_DATA4 = 6;
		public static final int COLUMN_DATA5 = 7;
		public static final int COLUMN_DATA6 = 8;
		public static final int COLUMN_DATA7 = 9;
		public static final int COLUMN_DATA8 = 10;
		public static final int COLUMN_DATA9 = 11;
		public static final int COLUMN_DATA10 = 12;
		public static final int COLUMN_DATA11 = 13;
		public static final int COLUMN_DATA12 = 14;
		public static final int COLUMN_DATA13 = 15;
		public static final int COLUMN_DATA14 = 16;
		public static final int COLUMN_DATA15 = 17;
		public static final String BASIC_SELECTION = "raw_contact_id=? AND (mimetype='vnd.android.cursor.item/name' OR mimetype='vnd.android.cursor.item/phone_v2')";
	}

	/**
	 * Reads raw contacts through a URI carrying caller_is_syncadapter=true. SELECTION puts the
	 * account type into the SQL text and binds only the account name as an argument.
	 */
	private static final class DirtyQuery {
		public static final String[] PROJECTION = { "_id", "sourceid", "dirty",
				"deleted", "version" };
		public static final String SELECTION = "dirty=1 AND account_type='"
				+ Constants.ACCOUNT_TYPE + "' AND account_name=?";
		public static final int COLUMN_RAW_CONTACT_ID = 0;
		public static final int COLUMN_SERVER_ID = 1;
		public static final int COLUMN_DIRTY = 2;
		public static final int COLUMN_DELETED = 3;
		public static final int COLUMN_VERSION = 4;
		public static final Uri CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI
				.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true").build();
	}

	/**
	 * Indices follow this class's own PROJECTION, which differs from DataQuery's: here data1 is
	 * index 4, so the two sets of constants are not interchangeable.
	 */
	public static final class EditorQuery {
		public static final String[] PROJECTION = { "account_name", "_id",
				"data_id", "mimetype", "data1", "data2", "data3", "data14",
				"data15", "data_sync1" };
		public static final String SELECTION = "raw_contact_id=?";
		public static final int COLUMN_ACCOUNT_NAME = 0;
		public static final int COLUMN_RAW_CONTACT_ID = 1;
		public static final int COLUMN_DATA_ID = 2;
		public static final int COLUMN_MIMETYPE = 3;
		public static final int COLUMN_PHONE_NUMBER = 4;
		public static final int COLUMN_PHONE_TYPE = 5;
		public static final int COLUMN_EMAIL_ADDRESS = 4;
		public static final int COLUMN_EMAIL_TYPE = 5;
		public static final int COLUMN_FULL_NAME = 4;
		public static final int COLUMN_GIVEN_NAME = 5;
		public static final int COLUMN_DATA1 = 4;
		public static final int COLUMN_DATA2 = 5;
		public static final int COLUMN_DATA3 = 6;
		public static final int COLUMN_FAMILY_NAME = 6;
		public static final int COLUMN_DATA14 = 7;
		public static final int COLUMN_AVATAR_IMAGE_ID = 7;
		public static final int COLUMN_DATA15 = 8;
		public static final int COLUMN_AVATAR_IMAGE = 8;
		public static final int COLUMN_SYNC_DIRTY = 9;
		public static final int COLUMN_SYNC1 = 9;

		private EditorQuery() {
		}
	}

	/**
	 * SELECTION holds the same text that lookupProfile passes inline; PROJECTION reads only the
	 * data row _id.
	 */
	private static final class ProfileQuery {
		public static final String[] PROJECTION = { "_id" };
		public static final String SELECTION = "mimetype='vnd.android.cursor.item/vnd.samplesyncadapter.profile' AND data1=?";
		public static final int COLUMN_ID = 0;
	}

	/**
	 * Matches a raw contact by account type and sourceid; index 0 is the raw contact _id and index
	 * 1 the aggregated contact_id.
	 */
	private static final class UserIdQuery {
		public static final String[] PROJECTION = { "_id", "contact_id" };
		public static final String SELECTION = "account_type='" + Constants.ACCOUNT_TYPE + "' AND sourceid=?";
		public static final Uri CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;
		public static final int COLUMN_RAW_CONTACT_ID = 0;
		public static final int COLUMN_LINKED_CONTACT_ID = 1;
	}

}
