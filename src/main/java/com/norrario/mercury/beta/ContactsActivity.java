/*
 * Shows the device's native contacts that have a phone number in a list and merges per-contact
 * data from a server into the app's local HiContact provider. onCreate starts an asynchronous
 * query of the contacts provider; when it completes, AsyncQuery builds the adapter and reveals the
 * list. When the tab becomes active or resumes, loadContacts asks the cached contacts provider for
 * changes since a stored date, and the reply reaches notifySuccess, which hands the body to
 * ParseTask to write update batches off the main thread. After parsing, and after cache loads,
 * checkAdapterEditable decides whether rows show greeting names.
 */
package com.norrario.mercury.beta;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.norrario.framework.NorrarioApplication;
import com.norrario.framework.activity.HelpActivityCallback;
import com.norrario.framework.activity.UserActiveCallback;
import com.norrario.framework.daos.ContactsFactory;
import com.norrario.framework.daos.Provider;
import com.norrario.framework.daos.UserFactory;
import com.norrario.framework.daos.provider.cache.CachedContactsProvider;
import com.norrario.framework.daos.provider.cache.CachedUserProvider;
import com.norrario.framework.http.NotifiedCachedRequest;
import com.norrario.framework.model.ContactNorrario;
import com.norrario.framework.model.PhoneData;
import com.norrario.framework.utils.Utils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.norrario.mercury.controllers.MainTabActivity;
import com.norrario.mercury.controllers.NeedSyncActivity;
import com.norrario.mercury.controllers.WebActivity;
import com.norrario.mercury.providers.HiContactsProvider;
import com.norrario.mercury.sync.CopyImportService;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;
import com.github.droidfu.http.BetterHttpResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends Activity implements AdapterView.OnItemClickListener, NotifiedCachedRequest, UserActiveCallback, View.OnClickListener, HelpActivityCallback {

	/**
	 * Sentinel for "no contact import recorded": loadImportButton shows the import box on it, and
	 * isEditable treats any value above it as imported.
	 */
	static final long NULL_IMPORT_DATE = -1;
	private ListView mListViewNorrario;
	private NativeContactsAdapter mAdapter;
	private View mNoContactsView;
	private View mLoading;
	private View mListContainer;
	/**
	 * Token passed to startQuery so onQueryComplete can recognise this query's result; it is the
	 * only token this class uses.
	 */
	private static final int QUERY_TOKEN_CONTACTS = 0x2B;
	private static final int MNU_ADD = 0x03;
	/**
	 * An AsyncTask instance can run once, so onReceiveContacts replaces this with a new task after
	 * it finishes.
	 */
	private ParseTask mParseTask;
	/**
	 * Null until loadImportButton registers it; onDestroy unregisters it only when it is set.
	 */
	private ContactObserver mObserver;
	private TrackingProvider mTrackProvider;
	private CachedContactsProvider mProvider;
	private View mImportBox;
	private Button mImportBtn;
	private View mSearchBtn;
	private CachedUserProvider mUserProviderCached;
	/**
	 * Cursor handed over by the async query and shown by the adapter; kept here so onDestroy can
	 * close it.
	 */
	private Cursor mContactsCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contacts);

		this.mTrackProvider = TrackingFactory.getProvider();

		this.mListViewNorrario = (ListView) findViewById(R.id.listViewContacts);
		this.mListViewNorrario.setOnItemClickListener(this);
		this.mListViewNorrario.setOnItemClickListener(this);
		this.mListViewNorrario.setFastScrollEnabled(true);
		this.mSearchBtn = findViewById(R.id.contacts_searchbar);
		this.mSearchBtn.setOnClickListener(this);

		this.mNoContactsView = findViewById(R.id.contacts_no_items_text);
		this.mListContainer = findViewById(R.id.relativeLayoutListContacts);
		this.mLoading = findViewById(R.id.loading_results_view);

		this.mParseTask = new ParseTask();

		this.mProvider = (CachedContactsProvider) ContactsFactory.getFactory(Provider.HTTP_CACHED);
		this.mUserProviderCached = (CachedUserProvider) UserFactory.getFactory(Provider.HTTP_CACHED);
		this.mImportBox = this.findViewById(R.id.sync_box);
		this.mImportBtn = (Button) this.findViewById(R.id.contacts_sync_btn);
		this.mImportBtn.setOnClickListener(this);
		// Sets the import box visibility before the first query runs.
		this.loadImportButton();

		// Hiding the list container also shows the loading view, which stays up until the async
		// query calls showList(View.VISIBLE).
		this.showList(View.GONE);
		this.loadVisibleContacts();
	}

	/**
	 * Reads the last import time for the user stored in preferences. With none (-1) the import box
	 * is shown; otherwise it is hidden, and when the time is above 1 a content observer on
	 * RawContacts and its descendants is registered so later contact edits start
	 * CopyImportService. For example, a time of 0 or 1 hides the box but registers nothing. It is
	 * called from onCreate, tabWillGoActive and onResumeMainTab.
	 */
	private void loadImportButton() {
		long lastSync = UserInfoManager.getLastSyncUserContacts(ContactsActivity.this, UserInfoManager.retrieveUsernameFromPrefs(ContactsActivity.this));
		if (lastSync == NULL_IMPORT_DATE) {
			this.mImportBox.setVisibility(View.VISIBLE);
		} else {
			this.mImportBox.setVisibility(View.GONE);
			// register the observer only once
			if (lastSync > 1 && this.mObserver == null) {
				this.mObserver = new ContactObserver(new Handler());
				getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, this.mObserver);
			}
		}
	}

	/**
	 * True for any recorded time above -1, including 0 and 1, which loadImportButton does not
	 * treat as enough to register the observer.
	 */
	private boolean isEditable() {
		long lastSync = UserInfoManager.getLastSyncUserContacts(ContactsActivity.this, UserInfoManager.retrieveUsernameFromPrefs(ContactsActivity.this));
		return lastSync > NULL_IMPORT_DATE;

	}

	/**
	 * Loads the cached user info and compares its "device_id" to the telephony device id. It
	 * returns false only when both are read and differ; any exception, such as a missing key or a
	 * failed read, leaves the result true.
	 */
	private boolean checkDeviceId() {
		boolean result = true;

		this.mUserProviderCached.loadCache();

		try {
			JSONObject info = this.mUserProviderCached.getUserInfo();
			String deviceid_test = info.getString("device_id");

			TelephonyManager mTelephonyManager;
			mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String local_deviceid = mTelephonyManager.getDeviceId();
			if (!local_deviceid.equals(deviceid_test)) {
				result = false;
			}
		} catch (Exception e) {

		}
		return result;
	}

	private void loadContacts() {
		// The since-date comes from preferences and is advanced by ParseTask; the reply comes back
		// through notifySuccess because this activity is passed as the callback.
		this.mProvider.contactListSinceDate(UserInfoManager.getLastContacts(this), this);
	}

	/**
	 * If reading the body fails, an empty string is passed on, which fails to parse and makes
	 * ParseTask skip all updates. A task that is still RUNNING matches neither branch, so a reply
	 * arriving during a parse is not processed.
	 */
	private void onReceiveContacts(BetterHttpResponse res) {
		String response = "";
		try {
			response = res.getResponseBodyAsString();
		} catch (Exception ex) {
		}
		if (this.mParseTask.getStatus().equals(AsyncTask.Status.PENDING)) {
			Log.d("Contacts", "PENDING ParseTask.execute()");
			this.mParseTask.execute(response);
		} else if (this.mParseTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			Log.d("Contacts", "FINISHED ParseTask.execute()");
			this.mParseTask = new ParseTask();
			this.mParseTask.execute(response);
		}
	}

	private void showNoContactsView(boolean show) {
		if (show) {
			this.mNoContactsView.setVisibility(View.VISIBLE);
		} else {
			this.mNoContactsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps the list container and the loading view only when the requested visibility differs
	 * from the current one. The empty-state text is recomputed on every call and shows only once
	 * an adapter exists with zero rows, so before the query completes it stays hidden.
	 */
	private void showList(int visibility) {
		if (this.mListContainer.getVisibility() != visibility) {
			this.mListContainer.setVisibility(visibility);
			if (visibility == View.GONE) {
				this.mLoading.setVisibility(View.VISIBLE);
			} else {
				this.mLoading.setVisibility(View.GONE);
			}
		}
		boolean bCheckNoElems = this.mAdapter != null && this.mAdapter.getCount() == 0;
		this.showNoContactsView(bCheckNoElems);

	}

	/**
	 * Crea un nuevo contacto nativo.
	 */
	private void doCreateNativeContact() {
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		this.startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// The item is rebuilt each time the menu is prepared because menu.clear() removes
		// everything first; it is placed in group 2 with order 2.
		MenuItem mitAdd = menu.add(2, MNU_ADD, 0x02, R.string.add_contact);
		mitAdd.setIcon(R.drawable.ic_menu_add);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bProcessed = false;

		// Only MNU_ADD is handled and counts as processed even when offline, after the toast;
		// other ids return false.
		switch (item.getItemId()) {
		case MNU_ADD:
			if (Utils.isNetworkReachable(this)) {
				this.doCreateNativeContact();
			} else {
				Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
			}
			bProcessed = true;
			break;
		}

		return bProcessed;

	}

	private void loadVisibleContacts() {
		// Sorted by display name with the locale's collation; the selection HAS_PHONE_NUMBER > 0
		// keeps only contacts with at least one number.
		String sortBy = "display_name COLLATE LOCALIZED ASC";
		String filterBy = ContactsContract.Contacts.HAS_PHONE_NUMBER + ">?";
		// A new handler is created per call; its result arrives in onQueryComplete.
		AsyncQuery mQueryHandler = new AsyncQuery(this.getContentResolver());
		mQueryHandler.startQuery(QUERY_TOKEN_CONTACTS, null, ContactsContract.Contacts.CONTENT_URI, null, filterBy, new String[]{"0"}, sortBy);
	}

	private void onClickSearchBar() {
		Intent i = new Intent(this, SearchNativeContacts.class);
		// Started through the hosting parent activity, so any result is delivered to the parent
		// rather than to this activity.
		this.getParent().startActivityForResult(i, 0);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id is the contact _ID; getItemAtPosition returns the adapter's cursor moved to
		// the clicked row, so the name and lookup key read below belong to it.
		long contactId = parent.getItemIdAtPosition(position);
		Cursor c = (Cursor) parent.getItemAtPosition(position);

		int col = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		int lookup_col = c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

		Intent intent = new Intent(this, ContactAndroidDetailActivity.class);
		intent.putExtra(ContactsContract.Contacts._ID, String.valueOf(contactId));
		intent.putExtra(ContactsContract.Contacts.DISPLAY_NAME, c.getString(col));
		intent.putExtra(ContactsContract.Contacts.LOOKUP_KEY, c.getString(lookup_col));

		this.startActivity(intent);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back shows the application's exit prompt and then still passes the key to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((NorrarioApplication) getApplication()).showSystemExit(this);
			result = super.onKeyDown(keyCode, event);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void notifyError(BetterHttpResponse data, int tag) {

	}

	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {
		// Only tag 14 is acted on; other success tags and all error callbacks do nothing.
		switch (tag) {
		case 14:
			this.onReceiveContacts(data);
			break;
		}
	}

	@Override
	public void notifyErrorConnecting(Exception e, int tag) {

	}

	@Override
	public void notifyNoConnection(int tag) {

	}

	@Override
	public void onActivityHelp() {
		if (Utils.isNetworkReachable(this)) {
			this.mTrackProvider.onViewContactsHelp();
			Intent i = new Intent(this, WebActivity.class);
			i.setData(Uri.parse("https://help.example/faq/FAQ.html"));
			this.startActivity(i);
		} else {
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void doPausePlayer() {

	}

	/**
	 * Maneja el click del boton de importar.
	 */
	private void onClickImport() {
		// NeedSyncActivity is opened with the "cancel" extra set to true.
		Intent i = new Intent(this, NeedSyncActivity.class);
		i.putExtra("cancel", true);
		this.startActivity(i);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_sync_btn: {
			this.onClickImport();
			break;
		}
		case R.id.contacts_searchbar: {
			this.onClickSearchBar();
			break;
		}
		}
	}

	public void onUserBecameActive() {

	}

	public void onUserBecameDisconnected() {

	}

	public void tabWillGoInactive() {

	}

	/**
	 * Each activation requests contact changes since the stored date, rechecks the import state
	 * and records a contacts view event.
	 */
	public void tabWillGoActive() {
		this.loadContacts();
		this.loadImportButton();
		this.mTrackProvider.onViewContacts();
	}

	public void onActivityBack(int resultCode, Intent data) {

	}

	/**
	 * Casts the parent to MainTabActivity and asks it to refresh user info, then requests contact
	 * changes and re-applies the editable state to the current adapter.
	 */
	public void onResumeMainTab() {
		((MainTabActivity) this.getParent()).onUserInfoSinceDate();
		this.loadContacts();
		this.loadImportButton();
		this.checkAdapterEditable();
	}

	public void onPauseMainTab() {

	}

	/**
	 * A cache load can change the stored user info that checkDeviceId reads, so the editable state
	 * is recomputed.
	 */
	public void onLoadedCache(int tag, Object obj) {
		this.checkAdapterEditable();

	}

	/**
	 * Does nothing until the query has created the adapter. Rows show greeting names only when the
	 * device id matches and an import has been recorded; notifyDataSetChanged makes the list
	 * rebind every row with the new flag.
	 */
	private void checkAdapterEditable() {
		if (this.mAdapter != null) {			
			this.mAdapter.setIsEditable(this.checkDeviceId()&&this.isEditable());
			this.mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the import service that the contact observer may have started.
		stopService(new Intent(this, CopyImportService.class));
		if (this.mObserver != null) {
			getContentResolver().unregisterContentObserver(this.mObserver);
		}
		if (this.mContactsCursor != null) {
			this.mContactsCursor.close();
		}
		super.onDestroy();
	}

	/**
	 * Callbacks run on the Handler passed at registration. Each change binds the application to
	 * CopyImportService with BIND_AUTO_CREATE and also starts it; both go through the application
	 * context rather than this activity.
	 */
	private class ContactObserver extends ContentObserver {

		public ContactObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			Intent intent = new Intent(getApplicationContext(), CopyImportService.class);
			getApplication().bindService(intent, MyApplication.ServiceConn, Context.BIND_AUTO_CREATE);
			getApplication().startService(intent);
		}
	}

	/**
	 * Parses the server reply and writes it into the HiContact provider in two passes: first brand
	 * and greeting updates per contact, matched by internal_id, then phone type updates for each
	 * distinct phone number. Operations are flushed once more than MAX_BATCH are queued, with a
	 * forced flush at the end of each pass.
	 */
	class ParseTask extends AsyncTask<String, Void, Void> {
		private static final int MAX_BATCH = 10; //number of operations per batch
		/**
		 * Set by any failed applyBatch and never reset; each task instance runs once.
		 */
		private boolean mBatchFailed;

		@Override
		protected Void doInBackground(String... params) {
			// Lowers the worker thread's priority so parsing competes less with the UI thread.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			JSONArray data = null;
			String requestDate = null;
			try {
				JSONObject jsonObj = new JSONObject(params[0]);
				// Read before contactlist, so a reply without contactlist still advances
				// the since-date.
				requestDate = jsonObj.getString("requestdate");
				data = jsonObj.getJSONArray("contactlist");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Keyed by phone number, so a number listed by several contacts is updated once, with
			// the PhoneData of the last contact that listed it.
			HashMap<String, PhoneData> brandsCache = new HashMap<String, PhoneData>();

			if (data != null) {
				JSONArray contactsArray = data;
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				int countContacts = contactsArray.length();
				for (int i = 0; i < countContacts; i++) {
					try {
						JSONObject contact;
						contact = contactsArray.getJSONObject(i);
						ContactNorrario contactJson = new ContactNorrario(contact);
						ContentValues values = new ContentValues();
						values.put("brand", contactJson.getBPlatform());
						values.put("id_string", contactJson.getId());

						// A personal greeting of "-1" clears the greeting name and stores -1 as
						// the id.
						if ("-1".equals(contactJson.getPersonalGreeting())) {
							values.put("contact_greeting_name", "");
							values.put("contact_greeting_id", -1);
						} else {
							values.put("contact_greeting_name", contactJson.getGreetName());
							values.put("contact_greeting_id", contactJson.getPersonalGreeting());
						}

						
						ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(HiContactsProvider.CONTENT_URI);
						op.withValues(values);
						// The row to update is matched by the contact's "device_id" against
						// internal_id; a missing key throws JSONException and skips this contact.
						String devId = contact.getString("device_id");
						op.withSelection("internal_id=?", new String[]{devId});						
						ops.add(op.build());
						
						List<PhoneData> phones = contactJson.getPhones();
						for (PhoneData it : phones) {
							brandsCache.put(it.getNumber(), it);
						}

						// A JSONException skips only this contact; operations already queued are
						// still applied by later flushes.
						applyBatch(ops, false);
					} catch (JSONException e) {
					}
				}
				applyBatch(ops, true);

				// Each distinct number adds five updates, one per column phone1_clean to
				// phone5_clean, setting the matching phoneN_type to the number's platform flag;
				// only columns holding that number change. Example: after two numbers, 10
				// operations are queued and not flushed because 10 is not above MAX_BATCH; the
				// third number makes 15 and triggers a flush.
				for (Map.Entry<String, PhoneData> item : brandsCache.entrySet()) {
					String phone = item.getKey();
					int type = item.getValue().getIsPlatform();
					String selection;
					ContentValues values;
					ContentProviderOperation.Builder op;
					selection = "phone1_clean=?";
					values = new ContentValues();
					values.put("phone1_type", type);
					op = ContentProviderOperation.newUpdate(HiContactsProvider.CONTENT_URI);
					ContentProviderOperation build = op.withValues(values).withSelection(selection, new String[]{phone}).build();
					ops.add(build);

					selection = "phone2_clean=?";
					values = new ContentValues();
					values.put("phone2_type", type);
					op = ContentProviderOperation.newUpdate(HiContactsProvider.CONTENT_URI);
					op.withValues(values);
					op.withSelection(selection, new String[]{phone});
					ops.add(op.build());

					selection = "phone3_clean=?";
					values = new ContentValues();
					values.put("phone3_type", type);
					op = ContentProviderOperation.newUpdate(HiContactsProvider.CONTENT_URI);
					op.withValues(values);
					op.withSelection(selection, new String[]{phone});
					ops.add(op.build());

					selection = "phone4_clean=?";
					values = new ContentValues();
					values.put("phone4_type", type);
					op = ContentProviderOperation.newUpdate(HiContactsProvider.CONTENT_URI);
					op.withValues(values);
					op.withSelection(selection, new String[]{phone});
					ops.add(op.build());

					selection = "phone5_clean=?";
					values = new ContentValues();
					values.put("phone5_type", type);
					op = ContentProviderOperation.newUpdate(HiContactsProvider.CONTENT_URI);
					op.withValues(values);
					op.withSelection(selection, new String[]{phone});
					ops.add(op.build());

					applyBatch(ops, false);

				}
				applyBatch(ops, true);
				// After any failed batch the stored date stays unchanged, so the next request asks
				// for the same range again.
				if (!mBatchFailed) {
					UserInfoManager.setLastContacts(ContactsActivity.this, requestDate);
				}
				return null;
			}
			// Reached when the reply has no contactlist; the date still advances if requestdate
			// was read. If the body did not parse at all, requestDate is null and nothing is
			// saved.
			if (requestDate != null) {
				UserInfoManager.setLastContacts(ContactsActivity.this, requestDate);
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread after all writes, so rows rebind with the new greeting data.
			ContactsActivity.this.checkAdapterEditable();
		}

		/**
		 * Flushes the queued operations when forced or when more than MAX_BATCH are queued, e.g.
		 * 11 queued flushes and 10 waits. The list is cleared only after a successful apply; after
		 * an exception the same operations stay queued and go out again with the next flush,
		 * together with new ones.
		 */
		private void applyBatch(ArrayList<ContentProviderOperation> ops, boolean force) {
			try {

				if (force || ops.size() > MAX_BATCH) {
					ContactsActivity.this.getContentResolver().applyBatch("com.norrario.mercury.providers.HiContact", ops);
					ops.clear();
				}
			} catch (Exception e) {
				mBatchFailed = true;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Receives the result of the contacts query started in loadVisibleContacts.
	 */
	class AsyncQuery extends AsyncQueryHandler {
		public AsyncQuery(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
			switch (token) {
			case QUERY_TOKEN_CONTACTS:
				// Each completion replaces the stored cursor and adapter; the editable state is
				// applied to the new adapter before showList reveals the list and settles the
				// empty-state text.
				ContactsActivity.this.mContactsCursor = cursor;
				ContactsActivity.this.mAdapter = new NativeContactsAdapter(ContactsActivity.this, cursor);
				ContactsActivity.this.mListViewNorrario.setAdapter(ContactsActivity.this.mAdapter);
				ContactsActivity.this.checkAdapterEditable();
				ContactsActivity.this.showList(View.VISIBLE);
				break;
			}
		}
	}

}
