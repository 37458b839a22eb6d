/*
 * Wraps Android's AccountManager and the contacts provider for this app's "com.norrario.mercury"
 * account type. Lookup methods read the device account list and return either the first match or a
 * filtered array. The add methods create the app account through an AccountAuthenticatorActivity
 * and hand the result bundle back to it. importContatcs builds an SQL selection with the include*
 * helpers and maps existing app raw contacts by aggregate contact id. It then copies each source
 * raw contact's data rows in ContentProviderOperation batches, resolving ids of newly inserted raw
 * contacts through back references.
 */
package com.norrario.mercury.beta;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.norrario.framework.daos.DAOSUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Static helpers that look up device accounts, create this app's "com.norrario.mercury" account and
 * copy device contacts into raw contacts under it.
 */
public class AndroidAccountManager {

	// Android Google Account
	public static final String ACCOUN_TYPE_GOOGLE = "com.google";
	public static final String ACCOUN_NAME_GOOGLE = "demo.user@mail.example";

	// Android Phone Account
	public static final String ACCOUN_TYPE_PHONE = "vnd.sec.contact.phone";
	public static final String ACCOUN_NAME_PHONE = "vnd.sec.contact.phone";

	/**
	 * insertNewDataRecord reads these columns by index: 0 is MIMETYPE, 1 to 15 are DATA1 to
	 * DATA15, 16 is IS_PRIMARY and 17 is IS_SUPER_PRIMARY, so reordering this array requires
	 * changing those indices too.
	 */
	private static final String[] DATA_PROJECTION = new String[] {
			Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4,
			Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9,
			Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13, Data.DATA14,
			Data.DATA15, Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY };

	/**
	 * Index 0 is the raw contact _ID and index 1 its aggregate CONTACT_ID; importContatcs reads
	 * both cursors built with this projection by these positions.
	 */
	private static final String[] RAW_CONTACTS_PROJECTION = new String[] {
			RawContacts._ID, RawContacts.CONTACT_ID };

	/**
	 * Marker meaning a contact id already has a raw contact insert queued in the current batch
	 * whose real row id is not known until applyBatch returns.
	 */
	private static final long UNDEFINED_CONTACT_ID = -1;

	/**
	 * Counts source raw contacts, not operations, gathered before applyBatch runs; the last cursor
	 * row also flushes, so 23 sources give batches of 10, 10 and 3.
	 */
	private static final int CONTACTS_BATCH_COUNT = 10;

	/**
	 * Returns the first account of type "com.norrario.mercury", or null when the context is null or
	 * no such account exists.
	 */
	public static Account getNativeAccount(Context context) {
		Account returnAccount = null;

		if (context != null) {
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager
					.getAccountsByType("com.norrario.mercury");

			if (accounts != null && accounts.length > 0) {
				// When several accounts of the type exist only the first in AccountManager's order
				// is returned; addNewLocalAccountIfNecesary uses this result to decide whether to
				// create one.
				returnAccount = accounts[0];
			}
		}

		return returnAccount;

	}

	/**
	 * Get Account By Type
	 */
	public static Account getAccountByType(Context context, String accountType) {
		// Same first-match rule as getNativeAccount but for any type; the match's name and type
		// are also printed to standard output.
		Account returnAccount = null;

		if (context != null) {
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccountsByType(accountType);

			if (accounts != null && accounts.length > 0) {
				System.out.println("AccountName:" + accounts[0].name);
				System.out.println("AccountType:" + accounts[0].type);

				returnAccount = accounts[0];

			}
		}

		return returnAccount;

	}

	public static void createTestContact(Context context) {

        /*
         * Create our RawContact
         */
        final ContentValues rawContactValues = new ContentValues();
        // A null account type and name put the raw contact outside any sync account, among the
        // device-local contacts.
        rawContactValues.put(RawContacts.ACCOUNT_TYPE, (String) null);
        rawContactValues.put(RawContacts.ACCOUNT_NAME, (String) null);
        final Uri rawContactUri = context.getContentResolver().insert(RawContacts.CONTENT_URI, rawContactValues);
        // parseId takes the new row id from the last path segment of the returned URI; the data
        // row below needs it as RAW_CONTACT_ID.
        final long rawContactId = ContentUris.parseId(rawContactUri);
		
        /*
         * Create a Data record of common type 'StructuredName' for our RawContact
         */
        final ContentValues displayNameValues = new ContentValues();
        displayNameValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        displayNameValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        displayNameValues.put(StructuredName.DISPLAY_NAME, "Alex Example");
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, displayNameValues);  
		
	}
	
	/**
	 * Queries aggregate contacts by exact display name and parses column 0 of the first match as
	 * the id; further matches are ignored and -1 is returned when nothing matches.
	 */
	public static long getContactId(Context context, String contactName) {
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String selection = Contacts.DISPLAY_NAME + " = ?";
		String[] selectionParams = new String[] { contactName };
		Cursor nameCur = context.getContentResolver().query(uri, null,
				selection, selectionParams, null);
		long contactId=-1;
		if (nameCur.moveToNext()) {
			CursorHelper.printCursorPosition(nameCur);
			
			 String contactIdString = nameCur.getString(0);
			 contactId =  Long.parseLong(contactIdString);
		}
		
		nameCur.close();
		return contactId;

	}	
	
	/**
	 * Logs every data row whose display name equals contactName, then returns column 0 of the
	 * first row as a long, or -1 when no row matched; the cursor is closed on both paths.
	 */
	public static long getRawContactId(Context context, String contactName) {
		 final String where = Data.DISPLAY_NAME + " = ?";
		 final String[] params = new String[] {contactName};
		Cursor nameCur = context.getContentResolver().query(Data.CONTENT_URI, null,
				where, params, null);

		while (nameCur.moveToNext()) {
			System.out.println("/*************************** START ***********************/");

			System.out.println("display_name: " + nameCur.getString(nameCur.getColumnIndex(Data.DISPLAY_NAME)));
			System.out.println("_id: " + nameCur.getString(nameCur.getColumnIndex(Data._ID)));
			System.out.println("contact_id: " + nameCur.getString(nameCur.getColumnIndex(Data.CONTACT_ID)));
			System.out.println("raw_contact_id: " + nameCur.getString(nameCur.getColumnIndex(Data.RAW_CONTACT_ID)));
			System.out.println("in_visible_group: " + nameCur.getString(nameCur.getColumnIndex(Data.RAW_CONTACT_ID)));

			System.out.println("/*************************** END *********************/");

		}
		
		// moveToFirst is needed because the logging loop above leaves the cursor past the last
		// row.
		if (nameCur.moveToFirst()) {
			long rawContactId = nameCur.getLong(0);
			nameCur.close();
			return rawContactId;
		} else {
			nameCur.close();
			return -1;
		}		
		
	}	
	
	/**
	 * Builds one contact in the given account from a raw contact, a structured-name row and a
	 * mobile phone row, each inserted with its own provider call rather than in one batch.
	 */
	public static void createTestContact(Context context, String phone, String accountType, String accountName) {

        /*
         * Create our RawContact
         */
        final ContentValues rawContactValues = new ContentValues();
        rawContactValues.put(RawContacts.ACCOUNT_TYPE, accountType);
        rawContactValues.put(RawContacts.ACCOUNT_NAME, accountName);
        final Uri rawContactUri = context.getContentResolver().insert(RawContacts.CONTENT_URI, rawContactValues);
        final long rawContactId = ContentUris.parseId(rawContactUri);
		
        /*
         * Create a Data record of common type 'StructuredName' for our RawContact
         */
        final ContentValues displayNameValues = new ContentValues();
        displayNameValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        displayNameValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        displayNameValues.put(StructuredName.DISPLAY_NAME, "Alex Example");
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, displayNameValues);  
			
        /*
         * Create a Data record with the mobile phone number for our RawContact
         */
        final ContentValues profileValues = new ContentValues();
        profileValues.put(Data.RAW_CONTACT_ID, rawContactId);
        profileValues.put(Data.DATA1, phone);
        profileValues.put(Data.DATA2,	CommonDataKinds.Phone.TYPE_MOBILE);
        // This literal equals Phone.CONTENT_ITEM_TYPE, the phone row kind; DATA1 holds the number
        // and DATA2 the phone type.
        profileValues.put(Data.MIMETYPE, "vnd.android.cursor.item/phone_v2");
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, profileValues);  
		
	}	
	
	/**
	 * Get all accounts and print each of them
	 * 
	 * @param context
	 * @param type
	 */
	public static Account[] getAccounts(Context context, String type) {

		Account[] to = null;

		if (context == null) {
			return null;
		}

		AccountManager am = AccountManager.get(context);
		
		// Returns every account on the device regardless of type, logging each name and type; a
		// null context yields null.
		to = am.getAccounts();
		if(to!=null){
			for (Account account : to) {
				System.out.println("NAME: "+account.name+"Type: "+account.type);
			}		
		}
		

		return to;
	}	
	
	/**
	 * Returns the accounts that can hold contacts, meaning those whose type has a sync adapter
	 * registered for the ContactsContract authority, with this app's own type excluded from the
	 * result.
	 */
	public static Account[] getAccounts(Context context) {
		final AccountManager manager = AccountManager.get(context);

		final Account[] accounts = manager.getAccounts();

		final SyncAdapterType[] syncs = ContentResolver.getSyncAdapterTypes();
		final Vector<Account> contactAccounts = new Vector<Account>();
		final Vector<String> contactAccountTypes = new Vector<String>();

		for (final SyncAdapterType sync : syncs) {
			if (ContactsContract.AUTHORITY.equals(sync.authority)) {
				contactAccountTypes.add(sync.accountType);
			}
		}

		final String funType = "com.norrario.mercury";
		for (final Account acct : accounts) {
			// Example: with contacts sync adapters for "com.google" and "com.norrario.mercury", a
			// "com.google" account is kept, the app's account is dropped, and an account whose
			// type has no contacts adapter is dropped too.
			if (!funType.equals(acct.type) && contactAccountTypes.contains(acct.type)) {
				contactAccounts.add(acct);
			}
		}

		Account[] toResult = new Account[contactAccounts.size()];

		contactAccounts.toArray(toResult);

		return toResult;
	}



	/**
	 * Copies raw contacts from the chosen accounts and, optionally, phone and SIM sources into raw
	 * contacts of account "Voicemail"/"com.norrario.mercury". Source contacts that already have such
	 * a raw contact get their data rows appended to it instead of a new one.
	 */
	public static Cursor importContatcs(Context context, List<Account> accounts, boolean importPhoneContacts, boolean importSimContacts) {

		Cursor lastImportCursor = null;
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = RawContacts.CONTENT_URI;
		StringBuffer whereClause = new StringBuffer();

		// Account clauses come first and the phone and SIM clauses join with OR, so a raw contact
		// from any chosen source matches; with an empty account list and both flags false the
		// clause stays empty, no query runs and nothing is imported.
		includeAccountsToSelection(whereClause, accounts);

		if (importPhoneContacts) {
			includePhoneOnlyItemsToSelection(whereClause);
		}

		if (importSimContacts) {
			includeSimItemsToSelection(whereClause);
		}

		int itemsCount = 0;
		int importedItemsCount = 0;
		if (whereClause.length() > 0) {

			// Only raw contacts already joined to an aggregate (CONTACT_ID > 0) are read, because
			// the aggregate id is the key used to merge them into this account's raw contacts.
			lastImportCursor = contentResolver.query(RawContacts.CONTENT_URI, RAW_CONTACTS_PROJECTION,
					"(" + whereClause.toString() + ") AND " + RawContacts.CONTACT_ID + " > 0", null, null);

			itemsCount = itemsCount + lastImportCursor.getCount();

		}

		/*
		 * Map of device contact ids to the raw contact ids already present
		 * in this application's account
		 */

		final Hashtable<Long, Long> deviceGlobalIdToServerNewContactIdMap = new Hashtable<Long, Long>();

		// Selects the raw contacts already held by this app's "Voicemail" account, which are the
		// possible targets for appending data.
		Cursor serverGlobalIDsCursor = contentResolver
				.query(RawContacts.CONTENT_URI, RAW_CONTACTS_PROJECTION,
						"account_type='com.norrario.mercury' AND account_name='Voicemail'", null, null);

		if (serverGlobalIDsCursor != null && serverGlobalIDsCursor.moveToFirst()) {
			do {
				// Keyed by aggregate CONTACT_ID (column 1) with the raw _ID (column 0) as value,
				// so a source raw contact aggregated with one of these gets its data appended
				// there rather than a duplicate raw contact.
				deviceGlobalIdToServerNewContactIdMap.put(serverGlobalIDsCursor.getLong(1),
						serverGlobalIDsCursor.getLong(0));
			} while (serverGlobalIDsCursor.moveToNext());
		}
		if (serverGlobalIDsCursor != null) {
			serverGlobalIDsCursor.close();
		}


		List<ContentProviderOperation> localVcards = new ArrayList<ContentProviderOperation>();
		int localVcardCount = 0;
		int localBackReferenceId = 0;
		Hashtable<Long, Integer> idsToBackReferenceIdsMap = new Hashtable<Long, Integer>();

		/*
		 * Iterate incoming contacts from device, applying them in batches
		 * of CONTACTS_BATCH_COUNT
		 */
		if (lastImportCursor != null) {
			try {
				if (lastImportCursor.moveToFirst()) {

					do {

						// rawId selects the source's data rows, while contactId decides which
						// target raw contact receives them.
						Long rawId = lastImportCursor.getLong(0);
						Long contactId = lastImportCursor.getLong(1);

						if (contactId <= 0) {
							itemsCount--;
							continue;
						}

						long contactNewServerGlobalID = UNDEFINED_CONTACT_ID;
						// A known contact id holds either a real raw contact id or
						// UNDEFINED_CONTACT_ID, the latter when another source raw contact of the
						// same aggregate queued an insert earlier in this batch, whose back
						// reference the data rows then use.
						boolean isNewContact = !deviceGlobalIdToServerNewContactIdMap.containsKey(contactId);
						if (!isNewContact) {
							contactNewServerGlobalID = deviceGlobalIdToServerNewContactIdMap.get(contactId);
						}

						if (isNewContact) {
							/*
							 * Insert a new raw contact and remember the back
							 * reference to its insert operation
							 */
							insertNewRawContact(localVcards);

							// localBackReferenceId equals this insert's index in localVcards and
							// so in the applyBatch results. Example: new contact A is op 0 and its
							// two data rows ops 1 and 2, so new contact B's insert becomes op 3.
							idsToBackReferenceIdsMap
							.put(contactId, localBackReferenceId);
							localBackReferenceId++;
							// Marking the id pending makes later source raw contacts of the same
							// aggregate in this batch reuse this insert instead of creating a
							// second raw contact.
							deviceGlobalIdToServerNewContactIdMap.put(contactId,
									UNDEFINED_CONTACT_ID);
						}

						StringBuffer contactDataWhere = new StringBuffer();
						// Reads every data row of the source raw contact in DATA_PROJECTION order;
						// each row becomes one insert operation.
						contactDataWhere.append(Data.RAW_CONTACT_ID).append("=").append(rawId);
						Cursor contactData = contentResolver.query(Data.CONTENT_URI, DATA_PROJECTION,
								contactDataWhere.toString(), null, null);

						try {
							if (contactData.moveToFirst()) {
								do {
									Integer backReferenceInteger = idsToBackReferenceIdsMap
											.get(contactId);
									insertNewDataRecord(contactData, contactNewServerGlobalID,
											backReferenceInteger, localVcards);
									// Each data insert occupies one operation slot, so the counter
									// advances to keep the next raw contact insert's back
									// reference equal to its index.
									localBackReferenceId++;
								} while (contactData.moveToNext());
							}

						} finally {

							contactData.close();

						}

						// Counts source raw contacts, so one batch can hold far more than
						// CONTACTS_BATCH_COUNT operations.
						localVcardCount++;
						importedItemsCount++;

						// Flushing on isLast applies the final partial batch as well as each full
						// one.
						if (localVcardCount == CONTACTS_BATCH_COUNT
								|| lastImportCursor.isLast()) {
							try {

								// results lines up one to one with localVcards, so a back
								// reference index finds the insert URI of its raw contact.
								ContentProviderResult[] results = contentResolver.applyBatch(
										ContactsContract.AUTHORITY, (ArrayList<ContentProviderOperation>) localVcards);


								/*
								 * Map contact ids to the raw contact ids
								 * created by this batch
								 */
								if (!idsToBackReferenceIdsMap.isEmpty()) {
									// Only contacts whose raw contact was inserted in this batch
									// are keys here; their pending marker is replaced by the id
									// parsed from the result URI, so later batches write data
									// straight to that raw contact.
									Set<Long> updateKeys = idsToBackReferenceIdsMap.keySet();
									for (long key : updateKeys) {
										int backReference = idsToBackReferenceIdsMap.get(key);
										long newId = ContentUris
												.parseId(results[backReference].uri);
										deviceGlobalIdToServerNewContactIdMap.put(key, newId);
									}
								}

							} catch (Exception e) {
								/*
								 * Skip the failed batch; its new contacts get a fresh raw
								 * contact if they show up again later
								 */
								System.out.println("applyBatch failed: " + e);
								// Pending markers from the failed batch are removed so a later
								// source raw contact of the same aggregate starts a new raw
								// contact; entries that held real ids before the batch keep them.
								for (Long key : idsToBackReferenceIdsMap.keySet()) {
									if (deviceGlobalIdToServerNewContactIdMap.get(key) == UNDEFINED_CONTACT_ID) {
										deviceGlobalIdToServerNewContactIdMap.remove(key);
									}
								}
							} finally {
								// Resetting all per-batch state in finally makes the next batch
								// start at operation index 0 whether applyBatch succeeded or
								// failed.
								localVcardCount = 0;
								localBackReferenceId = 0;
								idsToBackReferenceIdsMap.clear();
								localVcards.clear();
							}
						}

					} while (lastImportCursor.moveToNext());
				}

			} catch (Exception exception) {
				// Any error while reading the cursors ends the import; batches applied before it
				// stay in the provider, and the source cursor is closed in finally.
				return null;
			} finally {
				if (lastImportCursor != null) {
					lastImportCursor.close();
				}
			}
		}

		return null;
	}

	/**
	 * Finds the raw contact id of the first phone data row whose number equals ContactNumber
	 * exactly and whose raw contact has account.type; account.name is not compared, and -1 is
	 * returned when nothing matches.
	 */
	public static long getRawId(Context context,
			String ContactNumber, Account account) {
		ContentResolver contentResolver = context.getContentResolver();

		long _id = -1;

		// The number and account type are passed as selection arguments; only the constant MIME
		// type is written into the SQL text.
		Cursor cursor = contentResolver.query(Data.CONTENT_URI, new String[] {
				Data.RAW_CONTACT_ID }, Data.MIMETYPE + "='"
				+ Phone.CONTENT_ITEM_TYPE + "' AND " + Phone.NUMBER + " = ?"
				+ " AND " + RawContacts.ACCOUNT_TYPE + " = ?", new String[] {
						String.valueOf(ContactNumber),
						account.type }, null);
		if (cursor != null && cursor.moveToNext()) {
			_id = cursor.getLong(0);
		}
		if (cursor != null) {
			cursor.close();
		}

		return _id;
	}

	private static void insertOrUpdateDataRecord(Cursor c, long localNewServereNewGlobalID,
			Integer localBackReferenceId, List<ContentProviderOperation> localVcards) {
	}

	private static void insertNewDataRecord(Cursor c, long localNewServereNewGlobalID,
			Integer localBackReferenceId, List<ContentProviderOperation> localVcards) {

		// The target raw contact is set either as a known id or as a back reference to the pending
		// raw contact insert of the same batch; exactly one of the two is used.
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(Data.CONTENT_URI);

		if (localNewServereNewGlobalID != UNDEFINED_CONTACT_ID) {
			builder = builder.withValue(Data.RAW_CONTACT_ID,
					localNewServereNewGlobalID);
		} else {
			builder = builder.withValueBackReference(Data.RAW_CONTACT_ID,
					localBackReferenceId);
		}

		System.out.println(">>>>>>>>>>>>>>>>>>>>>>CURSOR<<<<<<<<<<<<<<<<<<<<<");
		CursorHelper.printCursorPosition(c);
		
		// Column indices follow DATA_PROJECTION
		builder = builder.withValue(Data.MIMETYPE,
				c.getString(0));
		builder = builder.withValue(Data.DATA1, c.getString(1));
		builder = builder.withValue(Data.DATA2, c.getString(2));
		builder = builder.withValue(Data.DATA3, c.getString(3));
		builder = builder.withValue(Data.DATA4, c.getString(4));
		builder = builder.withValue(Data.DATA5, c.getString(5));
		builder = builder.withValue(Data.DATA6, c.getString(6));
		builder = builder.withValue(Data.DATA7, c.getString(7));
		builder = builder.withValue(Data.DATA8, c.getString(8));
		builder = builder.withValue(Data.DATA9, c.getString(9));
		builder = builder.withValue(Data.DATA10, c.getString(10));
		builder = builder.withValue(Data.DATA11, c.getString(11));
		builder = builder.withValue(Data.DATA12, c.getString(12));
		builder = builder.withValue(Data.DATA13, c.getString(13));
		builder = builder.withValue(Data.DATA14, c.getString(14));
		// DATA15 is copied as a blob because the provider can store binary payloads such as photos
		// there, while the other data columns are copied as strings.
		builder = builder.withValue(Data.DATA15, c.getBlob(15));
		// Copying both primary flags carries over which row is the default among rows of the same
		// kind.
		builder = builder.withValue(Data.IS_PRIMARY,
				c.getInt(16));
		localVcards.add(builder.withValue(Data.IS_SUPER_PRIMARY,
				c.getInt(17)).build());
	}	
	
	/**
	 * Queues an empty raw contact for account "Voicemail" of type "com.norrario.mercury", the same
	 * pair importContatcs queries for existing targets; default aggregation leaves joining it with
	 * matching contacts to the provider.
	 */
	private static void insertNewRawContact(List<ContentProviderOperation> localVcards) {

		ContentProviderOperation.Builder newContactIdBuilder = ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI);
		newContactIdBuilder.withValue(RawContacts.ACCOUNT_NAME,
				"Voicemail");
		newContactIdBuilder.withValue(RawContacts.ACCOUNT_TYPE,
				"com.norrario.mercury");
		newContactIdBuilder.withValue(RawContacts.AGGREGATION_MODE,
				RawContacts.AGGREGATION_MODE_DEFAULT);
		ContentProviderOperation newContactBuilder = newContactIdBuilder
				.build();
		localVcards.add(newContactBuilder);
	}

	
	/**
	 * Add new local account - if necessary 
	 * 
	 * @param context
	 * @param authAccount 
	 * @param screen
	 */
	public static Account addNewLocalAccountIfNecesary(Context context, String authAccount, AccountAuthenticatorActivity screen) {

		// When an app account already exists it is returned unchanged and the activity is left
		// open.
		AccountManager am = AccountManager.get(screen);
		Account existingNativeAccount = AndroidAccountManager
				.getNativeAccount(context);

		Account myNewLocalContactsAccount = null;

		if (existingNativeAccount == null) {
			final String type = "com.norrario.mercury";
			myNewLocalContactsAccount = new Account(authAccount, type);

			// addAccountExplicitly returns false when the account can't be added, for example when
			// it already exists; only on success is the result bundle handed back and the activity
			// finished.
			if (am.addAccountExplicitly(myNewLocalContactsAccount, null, null)) {
				final Bundle bundle = new Bundle();

				bundle.putString(AccountManager.KEY_ACCOUNT_NAME, authAccount);
				bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, type);

				screen.setAccountAuthenticatorResult(bundle);
				screen.finish();

			}

			// The sync marker user data is written on the new account whether or not the add above
			// succeeded.
			am.setUserData(
					myNewLocalContactsAccount,
					"com.norrario.mercury.sync.marker",
					String.valueOf(DAOSUtils.getYear1970Millis()));	
		} else {
			myNewLocalContactsAccount = existingNativeAccount;
		}

		return myNewLocalContactsAccount;

	}	
	
	
	/**
	 * Add new local account
	 * 
	 * 
	 * @param context
	 * @param authAccount 
	 * @param screen
	 */
	public static Account addNewLocalAccount(Context context, String authAccount, AccountAuthenticatorActivity screen) {

		// Always replaces the app account: any existing one is removed first, then an account
		// named authAccount is added; unlike addNewLocalAccountIfNecesary, the activity is not
		// finished.
		AccountManager am = AccountManager.get(screen);
		Account existingNativeAccount = AndroidAccountManager
				.getNativeAccount(context);
		if (existingNativeAccount != null) {

			try {
				AccountManagerFuture<Boolean> future = am.removeAccount(
						existingNativeAccount, null, null);
				// Blocking on getResult lets the removal complete before the add runs; any failure
				// is ignored and the add is still attempted.
				future.getResult(); // Blocks until the operation has completed
			} catch (Exception e) {
			}

		}

		final String type = "com.norrario.mercury";
		Account myNewLocalContactsAccount;
		myNewLocalContactsAccount = new Account(authAccount, type);

		if (am.addAccountExplicitly(myNewLocalContactsAccount, null, null)) {
			final Bundle bundle = new Bundle();

			bundle.putString(AccountManager.KEY_ACCOUNT_NAME, authAccount);
			bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, type);

			screen.setAccountAuthenticatorResult(bundle);

		}
		// The returned Account is built from authAccount even when addAccountExplicitly returned
		// false.
		return myNewLocalContactsAccount;

	}
	// ==========================================//
	//        ACCOUNT SELECTION METHODS          //
	// ==========================================//

	private static void includeAccountsToSelection(StringBuffer whereClause, List<Account> accounts) {
		// Each account becomes (account_name='…' AND account_type='…'), joined to the previous one
		// with OR; an empty list appends nothing.
		for (int i = 0; i < accounts.size(); i++) {
			Account account = accounts.get(i);

			if (i != 0) {
				whereClause.append(" OR ");
			}

			// Escape quotes so the values stay SQL string literals
			String name = account.name.replace("'", "''");
			// Example: a value a'b becomes a''b, so the quote stays inside one SQL literal.
			String type = account.type.replace("'", "''");

			whereClause.append("(").append(RawContacts.ACCOUNT_NAME).append("='").append(name).append("'")
			.append(" AND ").append(RawContacts.ACCOUNT_TYPE).append("='").append(type).append("'").append(")");
		}
	}

	private static void includePhoneOnlyItemsToSelection(StringBuffer whereClause) {

		// OR is added only when a clause is already present, so this works alone or after the
		// account clauses.
		if (whereClause.length() > 0) {
			whereClause.append(" OR ");

		}
		// Matches any account type containing ".phone", such as ACCOUN_TYPE_PHONE
		// "vnd.sec.contact.phone".
		whereClause.append("(").append(RawContacts.ACCOUNT_TYPE).append(" LIKE '%.phone%')");
	}

	private static void includeSimItemsToSelection(StringBuffer whereClause) {

		if (whereClause.length() > 0) {
			whereClause.append(" OR ");
		}
		// Matches account types containing ".sim", in the same way as the phone clause.
		whereClause.append("(").append(RawContacts.ACCOUNT_TYPE).append(" LIKE '%.sim%')");
	}

	/**
	 * Narrows an existing selection with AND to rows not of this app's account type; an empty
	 * clause is left unchanged.
	 */
	private static void excludeThisAccountItemsToSelection(StringBuffer whereClause) {

		String thisAccountType = "com.norrario.mercury";
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
			whereClause.append("(").append(RawContacts.ACCOUNT_TYPE).append("!='").append(thisAccountType).append("')");
		}
	}
	
}
