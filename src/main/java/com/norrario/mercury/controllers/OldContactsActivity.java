/*
 * Shows the user's contacts in a list hosted inside a parent activity, loading them from a cached
 * HTTP provider and keeping the list, the cache and the on-screen state in step. loadContacts asks
 * the provider for changes since the stored last-contacts date. The cached map arrives through
 * onLoadedCache, and the server reply arrives through notifySuccess, which hands the body to a
 * ParseTask that splits it into deleted and kept contacts off the main thread. onPostExecute then
 * applies both lists to the provider and the adapter and reveals the list. Child screens are
 * started through getParent(), and results reported to onActivityBack patch single contacts in the
 * adapter and cache.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.norrario.framework.activity.HelpActivityCallback;
import com.norrario.framework.activity.UserActiveCallback;
import com.norrario.framework.daos.ContactsFactory;
import com.norrario.framework.daos.DAOSUtils;
import com.norrario.framework.daos.Provider;
import com.norrario.framework.daos.provider.ContactsProvider;
import com.norrario.framework.daos.provider.cache.CachedContactsProvider;
import com.norrario.framework.http.NotifiedCachedRequest;
import com.norrario.framework.model.ContactNorrario;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.utils.Utils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.norrario.mercury.adapters.OldContactsAdapter;
import com.norrario.mercury.beta.WellcomeActivity;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;
import com.github.droidfu.http.BetterHttpResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contacts list activity.
 */
public class OldContactsActivity extends Activity implements
		AdapterView.OnItemClickListener, NotifiedCachedRequest, UserActiveCallback,
		View.OnClickListener, HelpActivityCallback {

	/**
	 * Request code for the add-contact screen; because that screen is started from the parent
	 * activity, the parent receives its result.
	 */
	protected static final int ADD_CONTACT_REQUEST_CODE = 11;

	/**
	 * Passed to the adapter as a plain string; it matches the getFullName method that ParseTask
	 * uses to drop contacts without a name.
	 */
	private static final String DISPLAY_NAME_FUNC = "getFullName";

	/**
	 * Item ids matched in onOptionsItemSelected; they only need to differ from each other.
	 */
	private static final int MNU_ADD = Menu.FIRST;
	private static final int MNU_SYNC = Menu.FIRST + 1;
	private static final int MNU_DELETE_ALL = Menu.FIRST + 3;

	private ListView mListView;
	private View mLoading;
	private View mListContainer;
	private View mNoContactsView;

	private OldContactsAdapter mAdapter;

	/**
	 * An AsyncTask can run only once, so onReceiveContacts replaces this task after it has
	 * finished.
	 */
	private ParseTask mParseTask;

	/**
	 * Serves both the incremental contact query and the async saves of parsed changes.
	 */
	private CachedContactsProvider mProvider;

	private TrackingProvider mTrackProvider;

	private View mSearchBtn;

	private Button mSyncBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);

		// The cast requires the HTTP_CACHED factory to return a CachedContactsProvider; any other
		// type throws ClassCastException here.
		mProvider = (CachedContactsProvider) ContactsFactory
				.getFactory(Provider.HTTP_CACHED);
		// The adapter starts empty and is filled by onReceiveCache and by ParseTask.
		mAdapter = new OldContactsAdapter(new ArrayList<ContactNorrario>(), this,
				DISPLAY_NAME_FUNC);

		mNoContactsView = findViewById(R.id.contacts_no_items_text);

		mSearchBtn = findViewById(R.id.contacts_searchbar);
		mSearchBtn.setOnClickListener(this);

		mSyncBtn = (Button) findViewById(R.id.contacts_sync_btn);
		mSyncBtn.setOnClickListener(this);

		mListContainer = findViewById(R.id.relativeLayoutListContacts);
		mLoading = findViewById(R.id.loading_results_view);

		mListView = (ListView) findViewById(R.id.listViewContacts);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setFastScrollEnabled(true);
		
		// Hides the list and shows the loading view unless the list is already hidden; the
		// empty-state view is shown as well because the adapter holds nothing yet.
		showList(View.GONE);

		mParseTask = new ParseTask();

		mTrackProvider = TrackingFactory.getProvider();
	}

	protected void onResume() {
		super.onResume();
		// Checked on each resume because the stored last-sync value can change while another
		// screen is in front.
		checkShowSyncButton();
	}

	private void loadContacts() {
		// Incremental query: the stored date bounds the request, and this activity receives both
		// the cache callback and the HTTP callbacks. ParseTask stores the reply's requestdate for
		// the next call.
		mProvider
				.contactListSinceDate(UserInfoManager.getLastContacts(this),
						this);
	}

	private void showList(int visibility) {
		// The list and loading views are swapped only when the state changes, so repeated calls
		// with the same value leave them alone. The empty view is recomputed from the adapter
		// count on every call.
		if (mListContainer.getVisibility() != visibility) {
			mListContainer.setVisibility(visibility);
			if (visibility == View.GONE) {
				mLoading.setVisibility(View.VISIBLE);
			} else {
				mLoading.setVisibility(View.GONE);
			}
		}
		showNoContactsView(mAdapter.getCount() == 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Clearing first keeps exactly these three items even if the menu already holds entries.
		menu.clear();

		menu.add(2, MNU_ADD, 2, R.string.add_contact)
				.setIcon(R.drawable.ic_menu_add);
		menu.add(2, MNU_SYNC, 2, R.string.sync).setIcon(
				R.drawable.ic_sync);
		menu.add(2, MNU_DELETE_ALL, 2, R.string.delete).setIcon(
				R.drawable.ic_menu_delete);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
		// Only Add returns true as handled; sync and delete break out and return false.
		case MNU_ADD:
			if (Utils.isNetworkReachable(this)) {
				Intent addContactIntent = new Intent(this,
						NewContactActivity.class);
				getParent().startActivityForResult(addContactIntent,
						ADD_CONTACT_REQUEST_CODE);
			} else {
				Toast.makeText(this, R.string.no_internet_conn_error_msg,
						Toast.LENGTH_SHORT).show();
			}
			return true;
		case MNU_SYNC:
			onClickSync();
			break;
		case MNU_DELETE_ALL:
			// Shows the loading view while the delete runs; every tag 25 callback leads to
			// onReceiveMasiveDelete, which restores the list and reloads.
			showList(View.GONE);
			// The default provider performs the delete, using the cached provider's contacts as
			// the list and this activity as the listener.
			ContactsProvider prov = ContactsFactory.getFactory();
			prov.deleteContacts(mProvider.getContacts(), this);
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		Intent intent = new Intent(getParent(), ContactDetailsActivity.class);
		// Sends the tapped contact; CLEAR_TOP reuses an existing details screen in the task and
		// clears the activities above it.
		intent.putExtra("contact", (ContactNorrario) mAdapter.getItem(position));

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		getParent().startActivityForResult(intent, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back goes to the application's showSystemExit and is consumed, so this activity is not
		// closed by it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((MyApplication) getApplication()).showSystemExit(this);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Cached contacts arrive as a map keyed by string. A null or empty map leaves the adapter and
	 * the loading view unchanged, so loading stays visible until the server reply or an error
	 * callback.
	 */
	private void onReceiveCache(Object obj) {
		if (obj != null) {
			@SuppressWarnings("unchecked") ConcurrentHashMap<String, ContactNorrario> contacts = (ConcurrentHashMap<String, ContactNorrario>) obj;
			if (contacts.size() > 0) {
				mAdapter.addAndClear(new ArrayList<ContactNorrario>(contacts
						.values()));
				showList(View.VISIBLE);
			}
		}
	}

	private void onReceiveContacts(BetterHttpResponse httpResponse) {
		// An unreadable body leaves the empty string, which makes the JSONObject constructor throw
		// in ParseTask and yields two empty lists.
		String response = "";
		try {
			response = httpResponse.getResponseBodyAsString();
		} catch (Exception ex) {
		}
		// A task that is still RUNNING matches neither branch, so a reply that arrives during a
		// parse is not parsed.
		if (mParseTask.getStatus().equals(AsyncTask.Status.PENDING)) {
			Log.d("Contacts", "PENDING ParseTask.execute()");
			mParseTask.execute(response);
		} else if (mParseTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			Log.d("Contacts", "FINISHED ParseTask.execute()");
			mParseTask = new ParseTask();
			mParseTask.execute(response);
		}
	}

	/**
	 * Parses the contact reply on a worker thread into removals and additions, then applies both
	 * on the main thread.
	 */
	class ParseTask extends AsyncTask<String, Void, List<List<ContactNorrario>>> {

		@Override
		protected List<List<ContactNorrario>> doInBackground(String... params) {

			JSONArray data = null;
			try {
				// Any failure here leaves data null. The stored date changes only when both the
				// JSON and its requestdate parse.
				JSONObject jsonObj = new JSONObject(params[0]);
				UserInfoManager.setLastContacts(
						OldContactsActivity.this,
						jsonObj.getString("requestdate"));
				data = jsonObj.getJSONArray("contactlist");
			} catch (Exception e) {
				e.printStackTrace();
			}

			List<ContactNorrario> list = new ArrayList<ContactNorrario>();
			List<ContactNorrario> removeList = new ArrayList<ContactNorrario>();
			// Example: for three entries, one with status D, one with an empty full name and one
			// with a name, removeList gets the first, list gets the third, and the second is
			// dropped. A JSONException partway through keeps the entries already sorted.
			if (data != null) {
				try {
					JSONArray contactsArray = data;
					int countContacts = contactsArray.length();
					JSONObject contact = null;
					for (int i = 0; i < countContacts; i++) {
						contact = contactsArray.getJSONObject(i);
						ContactNorrario contactJson = new ContactNorrario(contact);
						// "D" marks a contact deleted on the server
						if (!"D".equals(contactJson
								.getStatus())) {
							if (!StringUtils.isNullOrEmpty(contactJson
									.getFullName()))
								list.add(contactJson);
						} else {
							removeList.add(contactJson);
						}
					}
				} catch (JSONException e) {
				}
			}

			// The order is a contract with onPostExecute: index 0 holds removals and index 1 holds
			// additions.
			ArrayList<List<ContactNorrario>> result = new ArrayList<List<ContactNorrario>>();
			result.add(removeList);
			result.add(list);
			return result;
		}

		protected void onPostExecute(List<List<ContactNorrario>> result) {
			super.onPostExecute(result);
			List<ContactNorrario> removeList = result.get(0);
			List<ContactNorrario> list = result.get(1);
			// The cache and the adapter get the same changes, removals first. The list is revealed
			// even when both lists are empty.
			mProvider.removeAndSaveAsync(removeList);
			mProvider.addAndSaveAsync(list);
			mAdapter.removeAll(removeList);
			mAdapter.addAll(list);
			showList(View.VISIBLE);
		}
	}

	@Override
	public void onLoadedCache(int tag, Object obj) {
		switch (tag) {
		// Only tag 14 carries the cached map; all other tags are ignored.
		case 14:
			onReceiveCache(obj);
			break;

		default:
			break;
		}
	}

	/**
	 * Runs after a delete attempt whatever its outcome: it restores the list, then queries again.
	 */
	private void onReceiveMasiveDelete() {
		showList(View.VISIBLE);
		loadContacts();
	}

	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {
		// Tag 14 parses a contact reply and tag 25 ends a delete; other tags are ignored.
		switch (tag) {
		case 14:
			onReceiveContacts(data);
			break;
		case 25:
			onReceiveMasiveDelete();
			break;
		default:
			break;
		}
	}

	@Override
	public void notifyError(BetterHttpResponse data, int tag) {
		// On failure, tag 14 only reveals the list with whatever the adapter already holds.
		switch (tag) {
		case 14:
			showList(View.VISIBLE);
			break;
		case 25:
			onReceiveMasiveDelete();
			break;
		default:
			break;
		}
	}

	@Override
	public void notifyNoConnection(int tag) {
		// Handled the same way as notifyError.
		switch (tag) {
		case 14:
			showList(View.VISIBLE);
			break;
		case 25:
			onReceiveMasiveDelete();
			break;
		default:
			break;
		}
	}

	@Override
	public void notifyErrorConnecting(Exception exception, int tag) {
		switch (tag) {
		case 14:
			showList(View.VISIBLE);
			break;
		case 25:
			onReceiveMasiveDelete();
			break;
		default:
			break;
		}

	}

	@Override
	public void onUserBecameActive() {
	}

	@Override
	public void onUserBecameDisconnected() {
	}

	@Override
	public void tabWillGoInactive() {
	}

	@Override
	public void tabWillGoActive() {
		// Each activation records a tracking event and reloads, so every switch to this tab
		// triggers a fresh incremental query.
		mTrackProvider.onViewContacts();
		loadContacts();
		checkShowSyncButton();
	}
	
	@Override
	public void onActivityBack(int resultCode, Intent data) {
		ContactNorrario contact;
		// With a contact extra, result codes 10, 11 and 12 update that one contact in both the
		// adapter and the cache, and 12 also reloads. Without the extra, only RESULT_OK reloads.
		if (data != null && data.hasExtra("contact")) {
			contact = (ContactNorrario) data.getParcelableExtra("contact");

			List<ContactNorrario> list;
			switch (resultCode) {
			case 10:
				mAdapter.put(contact);
				list = new ArrayList<ContactNorrario>();
				list.add(contact);
				mProvider.addAndSaveAsync(list);
				break;
			case 11:
				mAdapter.remove(contact);
				list = new ArrayList<ContactNorrario>();
				list.add(contact);
				mProvider.removeAndSaveAsync(list);
				// Refreshed here by hand because no showList call follows the removal.
				showNoContactsView(mAdapter.getCount() == 0);
				break;
			case 12:
				showNoContactsView(false);
				mAdapter.add(contact);
				list = new ArrayList<ContactNorrario>();
				list.add(contact);
				mProvider.addAndSaveAsync(list);
				loadContacts();
				break;
			default:
				break;
			}
		} else {
			if (resultCode == Activity.RESULT_OK) {
				loadContacts();
			}
		}
	}
	
	
	private void onClickSearchBar() {
		Intent i = new Intent(this, SearchContactsActivity.class);
		// Passes the adapter's current list; the cast requires getData to return an ArrayList.
		i.putParcelableArrayListExtra("contacts",
				(ArrayList<ContactNorrario>) mAdapter.getData());
		getParent().startActivityForResult(i, 0);
	}

	private void onClickSync() {

		if (Utils.isNetworkReachable(OldContactsActivity.this)) {
			// The menu path records a sync event and then repeats the network check in
			// onClickFirstSync; the sync button calls onClickFirstSync directly without tracking.
			mTrackProvider.onLaunchSync(false);
			onClickFirstSync();
		} else {
			Toast.makeText(OldContactsActivity.this,
					R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void onClickFirstSync() {
		if (Utils.isNetworkReachable(OldContactsActivity.this)) {
			// A stored last sync of 0 opens ImportAccount with sync=false. Any other value opens
			// WellcomeActivity with sync=true. The last sync is the user's, as the imports store it.
			boolean firstSync = (UserInfoManager.getLastSyncUserContacts(OldContactsActivity.this,
					UserInfoManager.retrieveUsernameFromPrefs(OldContactsActivity.this)) == 0);
			Intent intent;
			if (firstSync) {
				intent = new Intent(OldContactsActivity.this,
						ImportAccount.class);
			} else {
				intent = new Intent(OldContactsActivity.this,
						WellcomeActivity.class);
			}
			intent.putExtra("sync",
					(firstSync ? false : true));
			getParent().startActivityForResult(intent, 0);
		} else {
			Toast.makeText(OldContactsActivity.this,
					R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.contacts_sync_btn:
			onClickFirstSync();
			break;
		case R.id.contacts_searchbar:
			onClickSearchBar();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityHelp() {
		if (Utils.isNetworkReachable(OldContactsActivity.this)) {
			mTrackProvider.onViewContactsHelp();
			Intent i = new Intent(this, WebActivity.class);
			i.setData(Uri.parse("https://support.example/faq/FAQ.html"));
			startActivity(i);
		} else {
			Toast.makeText(OldContactsActivity.this,
					R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void doPausePlayer() {
	}

	private void checkShowSyncButton() {
		// The sync box is shown only while the stored value equals DAOSUtils.getYear1970Millis(),
		// whereas onClickFirstSync compares the same value with 0.
		if (DAOSUtils.getYear1970Millis() == (UserInfoManager.getLastSyncUserContacts(this,
				UserInfoManager.retrieveUsernameFromPrefs(this)))) {
			findViewById(R.id.sync_box).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.sync_box).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResumeMainTab() {
		loadContacts();
		checkShowSyncButton();
	}

	@Override
	public void onPauseMainTab() {
	}

	private void showNoContactsView(boolean show) {
		if (show) {
			mNoContactsView.setVisibility(View.VISIBLE);
		} else {
			mNoContactsView.setVisibility(View.GONE);
		}
	}
}
