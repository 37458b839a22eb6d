/*
 * Sync adapter that exchanges contacts with the server in one of three modes chosen by the
 * sync_type extra. hi2mobile replaces local contacts with the server's reply, mobile2hi resends
 * every non-deleted local contact from a marker of 0, and any other value sends only dirty
 * contacts since the stored marker. Each pass broadcasts SYNC_STARTED, sends the list through
 * NetworkUtilities.syncContactsParts, merges the reply with ContactManager.updateContacts, stores
 * the returned marker and clears the sent contacts' dirty flags. Errors are counted in SyncResult
 * and end the pass, and SYNC_FINISHED is broadcast on every exit. SyncService creates one shared
 * instance and hands its binder to the system.
 */
package com.norrario.mercury.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.norrario.framework.Constants;
import com.norrario.framework.model.RawContact;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.platform.ContactManager;
import com.norrario.mercury.platform.NetworkUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;
import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

	public static final String SYNC_ACTION = "SyncAdapter.ACTION";
	public static final String SYNC_STARTED = "SyncAdapter.STARTED";
	public static final String SYNC_FINISHED = "SyncAdapter.FINISHED";
	public static final String SYNC_CANCELLED = "SyncAdapter.CANCELLED";

	public static final String SYNC_TYPE_KEY = "sync_type";
	public static final String SYNC_TYPE_FROM_HI = "hi2mobile";
	public static final String SYNC_TYPE_FROM_MOBILE = "mobile2hi";
	public static final String SYNC_TYPE_DEFAULT = "default";

	private static final String TAG = "SyncAdapter";
	private static final boolean NOTIFY_AUTH_FAILURE = false;

	private final AccountManager mAccountManager;
	private final Context mContext;

	private static final String SYNC_MARKER_KEY = "com.norrario.mercury.sync.marker";

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
		mAccountManager = AccountManager.get(context);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			final ContentProviderClient provider, final SyncResult syncResult) {
		List<RawContact> rawContacts = null;
		// Passed unchanged to updateContacts on every pass.
		long historyId = -1;
		long lastSyncMarker = 0;

		try {

			{
				// use the account manager to request the AuthToken
				// we'll need to authenticate ourselves with the server.
				String authtoken = null;
				try {
					Intent intent = new Intent();
					intent.setAction(SYNC_ACTION);
					intent.putExtra("value", SYNC_STARTED);
					getContext().sendBroadcast(intent);

					// get the sync type defined by user
					String sync_type = extras.getString(SYNC_TYPE_KEY);
					// A missing or empty extra falls back to the dirty-only mode.
					if (StringUtils.isNullOrEmpty(sync_type))
						sync_type = SYNC_TYPE_DEFAULT;

					// get the previous sync state
					lastSyncMarker = getServerSyncMarker(account);
					Log.d(TAG, "getServerSyncMarker: " + lastSyncMarker);

					// A marker of 0 means no earlier sync, so the account's contacts are made
					// visible only on that pass.
					if (lastSyncMarker == 0) {
						Log.d(TAG, "setAccountContactsVisibility");
						ContactManager.setAccountContactsVisibility(
								getContext(), account, true);
					}

					Log.d(TAG, "blockingGetAuthToken");
					authtoken = mAccountManager.blockingGetAuthToken(account,
							Constants.AUTHTOKEN_TYPE, NOTIFY_AUTH_FAILURE);

					// get the local dirty contacts
					List<RawContact> syncContacts = null;
					// An empty list is sent with marker 0. Local contacts are deleted once the
					// server has replied.
					if (sync_type.equals(SYNC_TYPE_FROM_HI)) {
						Log.d(TAG, "SYNC_TYPE_FROM_HI");
						syncContacts = new ArrayList<RawContact>();
						lastSyncMarker = 0;
					} else if (sync_type.equals(SYNC_TYPE_FROM_MOBILE)) {
						Log.d(TAG, "SYNC_TYPE_FROM_MOBILE");
						// All local contacts lose their server ids and the current dirty set has
						// its flags cleared. The list actually sent is then re-read as every
						// non-deleted contact.
						List<RawContact> rawContactsMobile = ContactManager.getAllContacts(mContext, account);
						ContactManager.clearServerId(mContext, rawContactsMobile);
						syncContacts = ContactManager.getDirtyContacts(mContext,
								account);
						ContactManager.clearSyncFlags(mContext, syncContacts);
						syncContacts = ContactManager.getContactsWithoutDeleted(mContext,
								account);
						// Resetting to 0 makes the server treat the request as a full sync.
						lastSyncMarker = 0;
					} else {
						Log.d(TAG, "getDirtyContacts");
						syncContacts = ContactManager.getDirtyContacts(
								mContext, account);
					}

					Log.d(TAG, "syncContacts: " + syncContacts.size());

					// update the server and get back the updated ones
					rawContacts = NetworkUtilities.syncContactsParts(account,
							authtoken, lastSyncMarker, syncContacts, sync_type);

					if (sync_type.equals(SYNC_TYPE_FROM_HI)) {
						// Local contacts are removed only after the server call returned, so a
						// failed call leaves them in place.
						ContactManager.deleteAllContacts(mContext, account);
					}

					Log.d(TAG, "Calling contactManager's sync contacts");
					// The marker comes back from the merge, so a later default pass sends only
					// changes made after it.
					long newSyncState = ContactManager.updateContacts(mContext,
							account.name, rawContacts, historyId,
							lastSyncMarker);

					Log.d(TAG, "setServerSyncMarker: " + newSyncState);
					setServerSyncMarker(account, newSyncState);

					Log.d(TAG, "clearSyncFlags");
					// Flags are cleared only after the marker is stored. If anything earlier
					// throws, the contacts stay dirty and are sent again on the next pass.
					if (syncContacts.size() > 0) {
						ContactManager.clearSyncFlags(mContext, syncContacts);
					}

				} catch (final AuthenticatorException e) {
					Log.e(TAG, "AuthenticatorException", e);
					syncResult.stats.numParseExceptions++;
					return;
				} catch (final OperationCanceledException e) {
					Log.e(TAG, "OperationCanceledExcetpion", e);
					return;
				} catch (final IOException e) {
					Log.e(TAG, "IOException", e);
					syncResult.stats.numIoExceptions++;
					return;
				} catch (final AuthenticationException e) {
					Log.e(TAG, "AuthenticationException", e);
					syncResult.stats.numAuthExceptions++;

					return;
				} catch (final ParseException e) {
					Log.e(TAG, "ParseException", e);
					syncResult.stats.numParseExceptions++;
					return;
				} catch (final JSONException e) {
					Log.e(TAG, "JSONException", e);
					syncResult.stats.numParseExceptions++;
					return;
				} catch (final Exception e) {
					Log.e(TAG, "Exception", e);
					syncResult.stats.numParseExceptions++;
					return;
				}
			}
		} finally {
			// Also runs after every early return above, so a SYNC_FINISHED broadcast always
			// follows SYNC_STARTED, even after a SYNC_CANCELLED.
			Intent intent = new Intent();
			intent.setAction(SYNC_ACTION);
			intent.putExtra("value", SYNC_FINISHED);
			getContext().sendBroadcast(intent);
		}

	}

	@Override
	public void onSyncCanceled() {
		super.onSyncCanceled();

		Intent intent = new Intent();
		intent.setAction(SYNC_ACTION);
		intent.putExtra("value", SYNC_CANCELLED);
		getContext().sendBroadcast(intent);
	}

	/**
	 * Missing or empty user data gives 0. Non-numeric data throws, and the generic catch in
	 * onPerformSync handles it.
	 */
	private long getServerSyncMarker(Account account) {
		String markerString = mAccountManager.getUserData(account,
				SYNC_MARKER_KEY);
		if (!TextUtils.isEmpty(markerString)) {
			return Long.parseLong(markerString);
		}

		return 0;
	}

	private void setServerSyncMarker(Account account, long marker) {
		mAccountManager.setUserData(account, SYNC_MARKER_KEY,
				Long.toString(marker));

		Log.d(TAG, "SYNC_MARKER_KEY: " + marker);

		UserInfoManager.setLastSyncUserContacts(getContext(),
				UserInfoManager.retrieveUsernameFromPrefs(getContext()), marker);
		
		// Example: marker 1000 stores a remember-sync of 1000 + 2592000000 = 2592001000.
		Long days = Long.valueOf("2592000000");
		
		UserInfoManager.setRememberSync(getContext(), marker + days);
	}
}
