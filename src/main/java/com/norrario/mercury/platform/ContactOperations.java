package com.norrario.mercury.platform;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.norrario.framework.Constants;

/**
 * Queues the operations that create or change one raw contact of this app's account and its data
 * rows in a BatchOperation. Data rows of a new raw contact point back at its insert in the same
 * batch. Operations made "in sync" carry caller_is_syncadapter, so they leave the dirty flag alone.
 */
public class ContactOperations {

	private final BatchOperation mBatchOperation;
	private final boolean mIsSyncOperation;
	private long mRawContactId;
	private int mBackReference;
	private boolean mIsNewContact;
	private boolean mIsYieldAllowed = true;

	private ContactOperations(boolean isSyncOperation, BatchOperation batchOperation) {
		mIsSyncOperation = isSyncOperation;
		mBatchOperation = batchOperation;
	}

	public static ContactOperations createNewContact(Context context, String userId, String accountName,
			boolean isSyncOperation, BatchOperation batchOperation) {
		ContactOperations op = new ContactOperations(isSyncOperation, batchOperation);
		op.mIsNewContact = true;
		op.mBackReference = batchOperation.size();
		ContentValues values = new ContentValues();
		values.put(RawContacts.SOURCE_ID, userId);
		values.put(RawContacts.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
		values.put(RawContacts.ACCOUNT_NAME, accountName);
		op.add(newInsertCpo(RawContacts.CONTENT_URI, isSyncOperation, true).withValues(values));
		return op;
	}

	public static ContactOperations updateExistingContact(Context context, long rawContactId,
			boolean isSyncOperation, BatchOperation batchOperation) {
		ContactOperations op = new ContactOperations(isSyncOperation, batchOperation);
		op.mRawContactId = rawContactId;
		return op;
	}

	public ContactOperations addName(String firstName, String middleName, String lastName) {
		ContentValues values = new ContentValues();
		putIfNotEmpty(values, StructuredName.GIVEN_NAME, firstName);
		putIfNotEmpty(values, StructuredName.MIDDLE_NAME, middleName);
		putIfNotEmpty(values, StructuredName.FAMILY_NAME, lastName);
		if (values.size() > 0) {
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			addInsertOp(values);
		}
		return this;
	}

	public ContactOperations addPhone(String phone, int phoneType) {
		if (!TextUtils.isEmpty(phone)) {
			ContentValues values = new ContentValues();
			values.put(Phone.NUMBER, phone);
			values.put(Phone.TYPE, phoneType);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			addInsertOp(values);
		}
		return this;
	}

	public ContactOperations addPhoneCustom(String phone, String label) {
		if (!TextUtils.isEmpty(phone)) {
			ContentValues values = new ContentValues();
			values.put(Phone.NUMBER, phone);
			values.put(Phone.TYPE, Phone.TYPE_CUSTOM);
			values.put(Phone.LABEL, label);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			addInsertOp(values);
		}
		return this;
	}

	public ContactOperations addEmail(String email, int emailType) {
		if (!TextUtils.isEmpty(email)) {
			ContentValues values = new ContentValues();
			values.put(Email.DATA, email);
			values.put(Email.TYPE, emailType);
			values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
			addInsertOp(values);
		}
		return this;
	}

	/**
	 * Downloads the picture; nothing is added when the URL is empty or the download fails.
	 */
	public ContactOperations addAvatar(String avatarUrl) {
		if (!TextUtils.isEmpty(avatarUrl)) {
			addAvatar(NetworkUtilities.downloadAvatar(avatarUrl));
		}
		return this;
	}

	public ContactOperations addAvatar(byte[] avatarBuffer) {
		if (avatarBuffer != null) {
			ContentValues values = new ContentValues();
			values.put(Photo.PHOTO, avatarBuffer);
			values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			addInsertOp(values);
		}
		return this;
	}

	public ContactOperations updateName(Uri uri, String existingFirstName, String existingLastName,
			String existingMiddleName, String firstName, String lastName, String middleName) {
		ContentValues values = new ContentValues();
		if (!TextUtils.equals(existingFirstName, firstName)) {
			values.put(StructuredName.GIVEN_NAME, firstName);
		}
		if (!TextUtils.equals(existingLastName, lastName)) {
			values.put(StructuredName.FAMILY_NAME, lastName);
		}
		if (!TextUtils.equals(existingMiddleName, middleName)) {
			values.put(StructuredName.MIDDLE_NAME, middleName);
		}
		addUpdateOp(uri, values);
		return this;
	}

	public ContactOperations updatePhone(String existingNumber, String phone, Uri uri) {
		if (!TextUtils.equals(phone, existingNumber)) {
			ContentValues values = new ContentValues();
			values.put(Phone.NUMBER, phone);
			addUpdateOp(uri, values);
		}
		return this;
	}

	public ContactOperations updateEmail(String email, String existingEmail, Uri uri) {
		if (!TextUtils.equals(existingEmail, email)) {
			ContentValues values = new ContentValues();
			values.put(Email.DATA, email);
			addUpdateOp(uri, values);
		}
		return this;
	}

	public ContactOperations updateAvatar(byte[] avatarBuffer, Uri uri) {
		if (avatarBuffer != null) {
			ContentValues values = new ContentValues();
			values.put(Photo.PHOTO, avatarBuffer);
			addUpdateOp(uri, values);
		}
		return this;
	}

	public ContactOperations updateServerId(String serverId, Uri uri) {
		ContentValues values = new ContentValues();
		values.put(RawContacts.SOURCE_ID, serverId);
		addUpdateOp(uri, values);
		return this;
	}

	public ContactOperations updateDirtyFlag(boolean isDirty, Uri uri) {
		ContentValues values = new ContentValues();
		values.put(RawContacts.DIRTY, isDirty ? 1 : 0);
		addUpdateOp(uri, values);
		return this;
	}

	public static ContentProviderOperation.Builder newDeleteCpo(Uri uri, boolean isSyncOperation,
			boolean isYieldAllowed) {
		return ContentProviderOperation.newDelete(syncUri(uri, isSyncOperation)).withYieldAllowed(isYieldAllowed);
	}

	private static ContentProviderOperation.Builder newInsertCpo(Uri uri, boolean isSyncOperation,
			boolean isYieldAllowed) {
		return ContentProviderOperation.newInsert(syncUri(uri, isSyncOperation)).withYieldAllowed(isYieldAllowed);
	}

	private static Uri syncUri(Uri uri, boolean isSyncOperation) {
		if (isSyncOperation) {
			return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		}
		return uri;
	}

	private static void putIfNotEmpty(ContentValues values, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			values.put(key, value);
		}
	}

	private void addInsertOp(ContentValues values) {
		ContentProviderOperation.Builder builder = newInsertCpo(Data.CONTENT_URI, mIsSyncOperation, mIsYieldAllowed)
				.withValues(values);
		if (mIsNewContact) {
			builder.withValueBackReference(Data.RAW_CONTACT_ID, mBackReference);
		} else {
			builder.withValue(Data.RAW_CONTACT_ID, mRawContactId);
		}
		add(builder);
	}

	private void addUpdateOp(Uri uri, ContentValues values) {
		if (values.size() > 0) {
			add(ContentProviderOperation.newUpdate(syncUri(uri, mIsSyncOperation)).withYieldAllowed(mIsYieldAllowed)
					.withValues(values));
		}
	}

	private void add(ContentProviderOperation.Builder builder) {
		mIsYieldAllowed = false;
		mBatchOperation.add(builder.build());
	}
}
