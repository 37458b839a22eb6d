/*
 * Sync adapter whose pass broadcasts SYNC_STARTED, reads the account's stored sync marker, and
 * makes the account's contacts visible on the first pass, when the marker is 0. It then requests
 * an auth token, reads the non-deleted contacts and writes the same marker back. Its finally block
 * calls ContactManager.tryDeleteAllContacts and broadcasts SYNC_FINISHED on every exit, including
 * the early returns from the catch blocks. getServerSyncMarker and setServerSyncMarker keep the
 * marker in AccountManager user data and copy it into UserInfoManager. getRawContact and the
 * nested query classes build a RawContact from Contacts Data rows using fixed column indexes.
 */
package com.norrario.mercury.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.norrario.framework.Constants;
import com.norrario.framework.model.RawContact;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.platform.ContactManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;

public class SimpleSyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * Receivers filter on SYNC_ACTION and read the "value" extra, which is one of the three
	 * strings below.
	 */
	public static final String SYNC_ACTION = "SyncAdapter.ACTION";
	public static final String SYNC_STARTED = "SyncAdapter.STARTED";
	public static final String SYNC_FINISHED = "SyncAdapter.FINISHED";
	public static final String SYNC_CANCELLED = "SyncAdapter.CANCELLED";

	public static final String SYNC_TYPE_KEY = "sync_type";
	public static final String SYNC_TYPE_FROM_HI = "hi2mobile";
	public static final String SYNC_TYPE_FROM_MOBILE = "mobile2hi";
	public static final String SYNC_TYPE_DEFAULT = "default";

	private static final String TAG = "SyncAdapter";
	/**
	 * Passed to blockingGetAuthToken; false asks AccountManager not to post a notification when
	 * the token cannot be obtained.
	 */
	private static final boolean NOTIFY_AUTH_FAILURE = false;

	private final AccountManager mAccountManager;
	private final Context mContext;

	/**
	 * Key under which the marker is saved as a decimal string in the account's user data.
	 */
	private static final String SYNC_MARKER_KEY = "com.norrario.mercury.sync.marker";

	public SimpleSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
		mAccountManager = AccountManager.get(context);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			final ContentProviderClient provider, final SyncResult syncResult) {
		long lastSyncMarker = 0;

		try {

			{
				// use the account manager to request the AuthToken
				// we'll need to authenticate ourselves with the server.
				try {
					Intent intent = new Intent();
					intent.setAction(SYNC_ACTION);
					intent.putExtra("value", SYNC_STARTED);
					getContext().sendBroadcast(intent);

					// get the previous sync state
					lastSyncMarker = getServerSyncMarker(account);
					Log.d(TAG, "getServerSyncMarker: " + lastSyncMarker);

					// A marker of 0 means none was stored yet, so only the first pass turns on
					// visibility for the account's contacts.
					if (lastSyncMarker == 0) {
						Log.d(TAG, "setAccountContactsVisibility");
						ContactManager.setAccountContactsVisibility(getContext(), account, true);
					}

					Log.d(TAG, "blockingGetAuthToken");
					// The returned token is not kept. This call still blocks and can throw the
					// AuthenticatorException, OperationCanceledException and IOException handled
					// below.
					mAccountManager.blockingGetAuthToken(account,
							Constants.AUTHTOKEN_TYPE, NOTIFY_AUTH_FAILURE);

					// get the local contacts that are not deleted
					Log.d(TAG, "getDirtyContacts");
					// The list is only counted for the log line below.
					List<RawContact> syncContacts = ContactManager.getContactsWithoutDeleted(mContext,
							account);

					Log.d(TAG, "syncContacts: " + syncContacts.size());

					Log.d(TAG, "Calling contactManager's sync contacts");
					// The new state equals the old marker, so the stored value is rewritten
					// unchanged. Example: 0 stays 0, so every later pass is again treated as the
					// first.
					long newSyncState = lastSyncMarker;
					
					Log.d(TAG, "setServerSyncMarker: " + newSyncState);
					setServerSyncMarker(account, newSyncState);

				} catch (final AuthenticatorException e) {
					// An authentication failure is counted under numParseExceptions, not
					// numAuthExceptions.
					Log.e(TAG, "AuthenticatorException", e);
					syncResult.stats.numParseExceptions++;
					return;
				} catch (final OperationCanceledException e) {
					Log.e(TAG, "OperationCanceledExcetpion", e);
					// A cancelled token request returns without touching any stats counter.
					return;
				} catch (final IOException e) {
					Log.e(TAG, "IOException", e);
					syncResult.stats.numIoExceptions++;
					return;
				} catch (final ParseException e) {
					Log.e(TAG, "ParseException", e);
					syncResult.stats.numParseExceptions++;
					return;
				} catch (final Exception e) {
					// Catches anything else, including a NumberFormatException from a non-numeric
					// stored marker.
					Log.e(TAG, "Exception", e);
					syncResult.stats.numParseExceptions++;
					return;
				}
			}
			
		} finally {
			// Runs after any return in the catch blocks too, so local contacts go through
			// tryDeleteAllContacts and SYNC_FINISHED is sent even when the pass failed.
			ContactManager.tryDeleteAllContacts(mContext, account);
			Intent intent = new Intent();
			intent.setAction(SYNC_ACTION);
			intent.putExtra("value", SYNC_FINISHED);
			getContext().sendBroadcast(intent);
		}

	}

	/**
	 * Ignores both arguments and always returns a new empty list.
	 */
	private List<RawContact> getContacts(Context ctx, String accounts) {
		Log.i(TAG, "*** Looking for local dirty contacts");

		List<RawContact> contacts = new ArrayList<RawContact>();

		return contacts;
	}

	@Override
	public void onSyncCanceled() {
		super.onSyncCanceled();

		// The finally block of onPerformSync still sends SYNC_FINISHED after this.
		Intent intent = new Intent();
		intent.setAction(SYNC_ACTION);
		intent.putExtra("value", SYNC_CANCELLED);
		getContext().sendBroadcast(intent);
	}

	/**
	 * Missing or empty user data gives 0, which the caller treats as a first sync.
	 */
	private long getServerSyncMarker(Account account) {
		String markerString = mAccountManager.getUserData(account,
				SYNC_MARKER_KEY);
		if (!TextUtils.isEmpty(markerString)) {
			return Long.parseLong(markerString);
		}

		return 0;
	}

	/**
	 * Keeps three stores in step: the account user data, the per-user last-sync value, and the
	 * remember-sync value.
	 */
	private void setServerSyncMarker(Account account, long marker) {
		mAccountManager.setUserData(account, SYNC_MARKER_KEY,
				Long.toString(marker));

		Log.d(TAG, "SYNC_MARKER_KEY: "+ marker);

		UserInfoManager.setLastSyncUserContacts(getContext(), 
				UserInfoManager.retrieveUsernameFromPrefs(getContext()), marker);

		// Example: marker 1000 stores a remember-sync of 1000 + 2592000000 = 2592001000.
		Long days = Long.valueOf("2592000000");

		UserInfoManager.setRememberSync(getContext(), marker+days);
	}

	/**
	 * Reads every Data row of one raw contact and picks fields by mimetype. Only names and phones
	 * are filled; the email and web fields stay null.
	 */
	private static RawContact getRawContact(Context context, long rawContactId) {
		String name = null, middleName = null, familyName = null;
		String phoneWork = null, phoneHome = null, phoneMobile = null;
		String phone1 = null, phone2 = null;
		String email1 = null, email2 = null, email3 = null;
		String webHome = null, webWork = null;
		// Starts empty, and the last non-empty SOURCE_ID seen on any row wins.
		String serverId = "";

		ContentResolver cr = context.getContentResolver();
		String selection = DataQuery.SELECTION;
		String[] selectionArgs = new String[] { String.valueOf(rawContactId) };

		Cursor c = cr.query(DataQuery.CONTENT_URI, DataQuery.PROJECTION,
				selection, selectionArgs, null);
		// Only custom-type phones use this counter. Example: custom numbers A, B, C give phone1=A
		// and phone2=B, then phone1=C overwrites A.
		int phoneCount = 0;
		try {
			while (c.moveToNext()) {
				String mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
				String tempServerId = c.getString(DataQuery.COLUMN_SERVER_ID);
				if (!StringUtils.isNullOrEmpty(tempServerId)) {
					serverId = tempServerId;
				}
				if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
					name = c.getString(DataQuery.COLUMN_GIVEN_NAME);
					familyName = c.getString(DataQuery.COLUMN_FAMILY_NAME);
					middleName = c.getString(DataQuery.COLUMN_MIDDLE_NAME);
				} else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
					int type = c.getInt(DataQuery.COLUMN_PHONE_TYPE);
					if (type == Phone.TYPE_MOBILE) {
						phoneMobile = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
					} else if (type == Phone.TYPE_HOME) {
						phoneHome = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
					} else if (type == Phone.TYPE_WORK) {
						phoneWork = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
					} else if (type == Phone.TYPE_CUSTOM) {
						// custom numbers alternate between the two extra phone slots
						if (phoneCount == 0) {
							phone1 = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
							phoneCount++;
						} else if (phoneCount == 1) {
							phone2 = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
							phoneCount = 0;
						}
					}
				}
			}
		} finally {
			// Closed in finally so the cursor is released even if a column read throws.
			c.close();
		}
		// The id is narrowed to int by a cast, which wraps for values above Integer.MAX_VALUE.
		RawContact rawContact = RawContact.create(name, middleName, familyName,
				phoneMobile, phoneWork, phoneHome, phone1, phone2, email1,
				email2, email3, webHome, webWork, null, false,
				(int) rawContactId, serverId);
		return rawContact;
	}

	/**
	 * Column indexes 0 and 1 match the order of PROJECTION.
	 */
	public static final class ContactQuery {
		private ContactQuery() {
		}

		public final static String[] PROJECTION = {
				ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY };

		public static final int COLUMN_ID = 0;
		public static final int COLUMN_DISPLAY_NAME = 1;
	}

	/**
	 * Query constants for raw contacts that have local changes.
	 */
	private static final class DirtyQuery {
		private DirtyQuery() {
		}

		public static final String[] PROJECTION = { RawContacts._ID,
				RawContacts.SOURCE_ID, RawContacts.DIRTY, RawContacts.DELETED,
				RawContacts.VERSION };

		/**
		 * The CALLER_IS_SYNCADAPTER=true parameter tells the contacts provider that the request
		 * comes from a sync adapter.
		 */
		public static final Uri CONTENT_URI = RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(
						ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.build();

		/**
		 * The account type is embedded as a literal, and the account name is bound through the
		 * single ? argument.
		 */
		public static final String SELECTION = ContactsContract.RawContacts.DIRTY
				+ "=1 AND "
				+ ContactsContract.RawContacts.ACCOUNT_TYPE
				+ "='"
				+ Constants.ACCOUNT_TYPE + "' AND "
				+ ContactsContract.RawContacts.ACCOUNT_NAME + "=?";

		public static final int COLUMN_RAW_CONTACT_ID = 0;
		public static final int COLUMN_SERVER_ID = 1;
		public static final int COLUMN_DIRTY = 2;
		public static final int COLUMN_DELETED = 3;
		public static final int COLUMN_VERSION = 4;
	}

	/**
	 * Constants for a query to get contact data for a given rawcontact
	 */
	private static final class DataQuery {
		private DataQuery() {
		}

		/**
		 * The indexes below follow this order: _ID 0, SOURCE_ID 1, MIMETYPE 2, DATA1 to DATA15 at
		 * 3 to 17, SYNC1 18.
		 */
		public static final String[] PROJECTION = { Data._ID,
				RawContacts.SOURCE_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2,
				Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7,
				Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12,
				Data.DATA13, Data.DATA14, Data.DATA15, Data.SYNC1, };

		public static final int COLUMN_ID = 0;
		public static final int COLUMN_SERVER_ID = 1;
		public static final int COLUMN_MIMETYPE = 2;
		/**
		 * Several constants share an index because a DATA column means different things per
		 * mimetype: DATA1 (3) holds a phone number or an email, and DATA2 (4) holds a given name
		 * or a phone or email type.
		 */
		public static final int COLUMN_PHONE_NUMBER = 3;
		public static final int COLUMN_GIVEN_NAME = 4;
		public static final int COLUMN_FAMILY_NAME = 5;
		public static final int COLUMN_PHONE_TYPE = 4;
		public static final int COLUMN_EMAIL_ADDRESS = 3;
		public static final int COLUMN_EMAIL_TYPE = 4;
		public static final int COLUMN_SYNC_DIRTY = 18;
		/**
		 * Middle name is DATA5, index 7, so it shares that position with COLUMN_DATA5.
		 */
		public static final int COLUMN_MIDDLE_NAME = 7;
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
		/**
		 * Indexes 16 and 17 are DATA14 and DATA15, shared with COLUMN_DATA14 and COLUMN_DATA15.
		 */
		public static final int COLUMN_AVATAR_IMAGE_ID = 16;
		public static final int COLUMN_AVATAR_IMAGE = 17;
		public static final int COLUMN_SYNC1 = 18;

		public static final Uri CONTENT_URI = Data.CONTENT_URI;

		/**
		 * Bound to the raw contact id, so the query returns every data row of that one contact.
		 */
		public static final String SELECTION = Data.RAW_CONTACT_ID + "=?";

	}

}
