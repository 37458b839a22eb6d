/*
 * Runs a contacts sync behind a short picture guide and shows the outcome on the pager's last
 * page. In the full flow, the "accounts" extra is split into account entries and their contacts
 * are copied on a background task. The chosen accounts are then stored, the app account's raw
 * contacts are queried and parsed into contacts that have phones, and a system sync is requested.
 * The sync adapter's broadcast or the HTTP callbacks end in onFinishSync or onFinishSyncError,
 * which swap the final image and reveal the finish button. For the "hi2mobile" sync type, the
 * server's contact list is fetched instead and written over the phone's copy.
 */
package com.norrario.mercury.beta;

import android.accounts.Account;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrario.framework.daos.ContactsFactory;
import com.norrario.framework.daos.provider.ContactsProvider;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.Contact;
import com.norrario.framework.model.ContactNorrario;
import com.norrario.framework.model.PhoneData;
import com.norrario.framework.model.RawContact;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.utils.Utils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;
import com.norrario.mercury.controllers.help.HelpImageFragment;
import com.norrario.mercury.platform.BatchOperation;
import com.norrario.mercury.platform.ContactManager;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;
import com.github.droidfu.http.BetterHttpResponse;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener, HTTP callback target and ParseListener, so provider replies
 * and parse-task events all come back to methods of this activity.
 */
public class WellcomeActivity extends FragmentActivity implements View.OnClickListener, NotifiedHttpRequest, ParseListener{
	
	/**
	 * Lets AsyncQuery.onQueryComplete recognise the raw-contacts query started by
	 * loadLocalContacts; replies with any other token are ignored.
	 */
	private static final int QUERY_TOKEN_RAW = 42;
	
	private static final String TAG = "WellcomeActivity";
	
	private int TIMER_TIME = 1000;
	/**
	 * Set to true by both onFinishSync and onFinishSyncError once the outcome has been shown.
	 */
	private boolean mHasFinishedImport = false;
	private boolean mHasFinishTimer = false;
	
	
	protected ViewPager mPager;
	protected PagerAdapter mAdapter;
	protected PageIndicator mIndicator;
	protected HelpImageFragment mFinalPage;
	protected Button mFinish;
	protected View mText;
	protected View mLoading;
	protected TextView textDescription;
	/**
	 * Fetched in the constructor; getAllcontacts uses it, and its replies arrive through the
	 * NotifiedHttpRequest callbacks.
	 */
	private ContactsProvider mProvider;
	private BroadcastReceiver mSyncReceiver;
	
	/**
	 * Comes from the intent's "sync" extra. When true, the three guide pages and the indicator are
	 * left out, and no accounts are copied before the sync request.
	 */
	private boolean mOnlySync;
	
	protected CirclePageIndicator mCircleIndicator;
	
	/**
	 * Entries of the "accounts" extra, each "name:type". It is null when the extra is null or
	 * empty, and then parseAccountsAndCopy copies with an empty account list.
	 */
	private String[] accounts;

	String mAccountsExtra; 
	
	/**
	 * Chooses the description text, the start path, the success image and the "sync_type" value
	 * forwarded to the sync adapter.
	 */
	private String mSyncType;
	
	private TrackingProvider mTrackProvider;
	
	public WellcomeActivity() {
		mProvider = ContactsFactory.getFactory();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.wellcome_pager);
		
		//se deja solo este boton del sistema
		findViewById(R.id.backButton).setVisibility(View.GONE);
		findViewById(R.id.backDivider).setVisibility(View.GONE);
		
		mTrackProvider = TrackingFactory.getProvider();
		mTrackProvider.onViewSyncComplete();
		
		mPager = (ViewPager) findViewById(R.id.pager);
		mFinish = (Button)findViewById(R.id.wellcome_finish);
		mText = findViewById(R.id.wellcome_text1);
		textDescription = (TextView)findViewById(R.id.wellcome_text2);
		mLoading = findViewById(R.id.wellcome_progressBar);
		mCircleIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		
		setTitle();
		
		mOnlySync = getIntent().getBooleanExtra("sync", false);
		mSyncType = getIntent().getStringExtra("sync_type");
		
		initialisePaging();
		
		// Both restore directions use the restore wording; any other value, including null, uses
		// the normal text.
		if ("hi2mobile".equals(mSyncType) || "mobile2hi".equals(mSyncType)) {
			textDescription.setText(R.string.wellcome_text_restore);
		} else {
			textDescription.setText(R.string.wellcome_text);
		}
		mFinish.setOnClickListener(this);
		
		mPager.setAdapter(mAdapter);
		
		//Se configura el margen entre vistas segun la densidad de pixeles
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Densities not listed keep the pager's default margin.
		switch(metrics.densityDpi){
			case (DisplayMetrics.DENSITY_HIGH):
				mPager.setPageMargin(-50);
				break;
			case (DisplayMetrics.DENSITY_MEDIUM):
				mPager.setPageMargin(-30);
				break;
			case (DisplayMetrics.DENSITY_LOW):
				mPager.setPageMargin(-20);
				break;
			case (DisplayMetrics.DENSITY_XHIGH):
				mPager.setPageMargin(-50);
				break;
		}
		
		mSyncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String value = intent.getStringExtra("value");
				// Only this value ends the wait. A failed sync is not reported through this
				// receiver; failures come only from the HTTP callbacks.
				if ("SyncAdapter.FINISHED".equals(value)) {
					onFinishSync();
				}
			}
		};
		IntentFilter filter = new IntentFilter("SyncAdapter.ACTION");
		// The receiver is unregistered in onClick, when the finish button is pressed, or in onDestroy.
		registerReceiver(mSyncReceiver, filter);
		
		// The adapter must be set on mPager before this binding, because the indicator reads the
		// pager's adapter when it is attached.
		mIndicator = mCircleIndicator;
		mIndicator.setViewPager(mPager);	
		
		// Full flow: copy accounts, store them, query local raw contacts, parse them, then request
		// the sync. When only syncing, the request goes out at once with a null list; the restore
		// from the server asks for the server's address book instead.
		if (!mOnlySync) doImportTask();
		else if ("hi2mobile".equals(mSyncType)) getAllcontacts();
		else importContacts(null);
		
	}
	
	
	/**
	 * The reply reaches notifySuccess with tag 14, which passes the body to onReceiveContactsList.
	 */
	private void getAllcontacts(){
		mProvider.contactListSinceContactAndDate("0", "0", this);
	}
	
	/**
	 * mAccountsExtra is kept in a field because CopyContactsTas.onPostExecute stores it later. For
	 * example, "work:com.google;Phone:vnd.sec.contact.phone" becomes two entries.
	 */
	private void doImportTask(){
		mAccountsExtra = getIntent().getStringExtra("accounts");
		accounts = null; 
		if(!StringUtils.isNullOrEmpty(mAccountsExtra)){
			accounts = mAccountsExtra.split(";");
		}
		new CopyContactsTas().execute(accounts);
	}
	
	
	private void setTitle(){
		TextView header = (TextView)findViewById(R.id.headerText);
		header.setText(R.string.wellcome_title_sync);
	}

	/**
	 * mCircleIndicator must already be looked up, since the only-sync branch hides it. mFinalPage
	 * keeps the last page so showFinishButton can change its image.
	 */
	protected void initialisePaging() {

		List<Fragment> fragments = new Vector<Fragment>();
		if (!mOnlySync) {
			HelpImageFragment h = (HelpImageFragment)Fragment.instantiate(this, HelpImageFragment.class.getName());
			h.setImage(R.drawable.sync_step1);
			fragments.add(h);
	
			h = (HelpImageFragment)Fragment.instantiate(this, HelpImageFragment.class.getName());
			h.setImage(R.drawable.sync_step2);
			fragments.add(h);
			
			h = (HelpImageFragment)Fragment.instantiate(this, HelpImageFragment.class.getName());
			h.setImage(R.drawable.sync_step3);
			fragments.add(h);
		} else {
			mCircleIndicator.setVisibility(View.GONE);
		}
		
		HelpImageFragment h = (HelpImageFragment)Fragment.instantiate(this, HelpImageFragment.class.getName());
		h.setImage(R.drawable.sync_step4);
		fragments.add(h);
		mFinalPage = h;
		
		this.mAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);
	}
	
	/**
	 * Holds the given list by reference, so the page count is the list size: 4 in the full flow
	 * and 1 when only syncing.
	 */
	public class PagerAdapter extends FragmentPagerAdapter{  
        
        private List<Fragment> fragments;  
  
        public PagerAdapter(FragmentManager fm, List<Fragment> fragments){  
            super(fm);  
            this.fragments = fragments;  
        }  

        @Override  
        public Fragment getItem(int i){  
            return fragments.get(i);  
        }  
  
        @Override  
        public int getCount(){  
            return fragments.size();  
        }  
    } 

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			    return false;
	 	}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.wellcome_finish:
				setResult(Activity.RESULT_OK);
				// The field is cleared so onDestroy does not unregister a second time, which would
				// throw IllegalArgumentException.
				unregisterReceiver(mSyncReceiver);
				mSyncReceiver = null;
				finish();
				break;
		}
		
	}
	
	@Override
	protected void onDestroy() {
		if (mSyncReceiver != null) {
			unregisterReceiver(mSyncReceiver);
			mSyncReceiver = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Copies accounts off the main thread, then merges them into the stored sync accounts on the
	 * main thread and starts the local query. doInBackground reads the accounts field rather than
	 * params.
	 */
	class CopyContactsTas extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... params) {
			parseAccountsAndCopy(accounts);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			String sSyncAccounts = UserInfoManager.getSyncAccounts(WellcomeActivity.this); 
			// For example, stored "a:t1" plus extra "b:t2" becomes "a:t1;b:t2". If nothing is
			// stored yet, the extra is saved as it is, even when empty.
			if(StringUtils.isNullOrEmpty(sSyncAccounts)){
				UserInfoManager.setSyncAccounts(WellcomeActivity.this, mAccountsExtra);
			}else if(!StringUtils.isNullOrEmpty(mAccountsExtra)){
				UserInfoManager.setSyncAccounts(WellcomeActivity.this, sSyncAccounts + ";"+mAccountsExtra);				
			}
			loadLocalContacts();
		}
	}
	
	/**
	 * Each entry must have the form name:type; an entry without a colon makes value[1] throw
	 * ArrayIndexOutOfBoundsException on the background thread. Only the first two parts are used,
	 * so "a:b:c" gives Account("a", "b").
	 */
	private void parseAccountsAndCopy(String [] _accounts){
		System.out.println("parseAccountsAndCopy");
		boolean bIncludeDevide = false;
		boolean bIncludeSim = false;
		List<Account> list = new ArrayList<Account>();
		if(_accounts != null){
			for(String account : _accounts){
				String[] value = account.split(":");
				list.add(new Account(value[0], value[1]));
				// These two types also set the device and SIM flags passed to importContatcs.
				// The account is still added to the list as well.
				if(value[1].equals("vnd.sec.contact.phone")){
					bIncludeDevide = true;
				}
				if(value[1].equals("vnd.sec.contact.sim")){
					bIncludeSim = true;
				}
			}
		}
		copyToAccount(list, bIncludeDevide, bIncludeSim);
	}
	
	private void copyToAccount(List<Account> list, boolean includeDevide, boolean includeSim){
		AndroidAccountManager.importContatcs(this, list, includeDevide, includeSim);
	}
	
	/**
	 * Owns the cursor it is given and closes it after the last row. Each row's name and phones are
	 * read by raw contact id on the worker thread.
	 */
	class ParseContacts extends AsyncTask<Void, Integer, List<Contact>> {
		
		private Cursor mCursor;
		private ParseListener mListener;
		
		public ParseContacts (Cursor c, ParseListener listener) {
			mCursor = c;
			mListener = listener;
		}
		@Override
		protected void onPreExecute() {
			mListener.onStart(mCursor.getCount());
		}
		@Override
		protected List<Contact> doInBackground(Void... params) {
			List<Contact> list = new ArrayList<Contact>();
			int i = 0;
			int parse = 1;
			while(mCursor.moveToNext()){
				Contact contact = new Contact();
				System.out.println("parse:"+parse);
				parse++;
				readContact(contact, mCursor.getInt(mCursor.getColumnIndex(BaseColumns._ID)));
				// Contacts without a phone are dropped, but they still count toward the progress
				// value.
				if(contact != null && contact.getPhone().size() > 0){
					list.add(contact);
				}
				i++;
				publishProgress(i);
			}
			mCursor.close();
			return list;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			mListener.onProgress(values[0]);
		}
		
		@Override
		protected void onPostExecute(List<Contact> result) {
			mListener.onFinish();
			importContacts(result);
		}
	}
	
	private void setLoading(boolean inProgress){
		if(inProgress){
			mLoading.setVisibility(View.VISIBLE);			
		}
		else{ 
			mLoading.setVisibility(View.INVISIBLE);			
		}
	}
	

	/**
	 * Asks for an expedited manual sync of the app's native account on the contacts authority. The
	 * sync type goes in the extras so the adapter can choose the direction; completion comes back
	 * through the broadcast receiver.
	 */
	protected void importContacts(List<Contact> list) {
		setLoading(true);
		
		Account account = AndroidAccountManager.getNativeAccount(this);

		Bundle bundle = new Bundle();
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		bundle.putString("sync_type", mSyncType);

		ContentResolver.requestSync(account, ContactsContract.AUTHORITY, bundle);

	}

	/**
	 * Hides the upper box and the description and shows the finish button. It then picks the fail
	 * image, the restore image for the given direction, or the general success image.
	 */
	private void showFinishButton(boolean withErrors) {
		
		findViewById(R.id.box1).setVisibility(View.INVISIBLE);
		findViewById(R.id.wellcome_text2).setVisibility(View.GONE);
		mFinish.setVisibility(View.VISIBLE);
		int resId;
		if (withErrors) {
			resId = R.drawable.sync_step4_fail;
		} else {
			if ("hi2mobile".equals(mSyncType)) {
				resId = R.drawable.restore_step4_h;
			} else if ("mobile2hi".equals(mSyncType)) {
				resId = R.drawable.restore_step4_m;
			} else {
				resId = R.drawable.sync_step4_success;
			}
		}
		mFinalPage.setImage(resId);
		
		// setImage stores the id on the fragment. This block also updates an ImageView that is
		// already shown, and drops any failure, such as getView() returning null before the page's
		// view exists.
		try {
			ImageView image = (ImageView)mFinalPage.getView().findViewById(R.id.image1);
			image.setImageResource(resId);
		} catch (Exception e) {}
		
		// ViewPager clamps an index past the end to the last page, so this lands on index 3 in the
		// full flow and on index 0 when only syncing.
		mPager.setCurrentItem(4, true);
	}
	
	private void onFinishSync() {
		setLoading(false);
		
		showFinishButton(false);
		
		mHasFinishedImport = true;
	}

	
	private void onFinishSyncError() {
		Toast toast = Toast.makeText(this, getString(R.string.conection_error), Toast.LENGTH_SHORT);
		toast.show();
		showFinishButton(true);
		
		mHasFinishedImport = true;
	}
	
	/**
	 * Results are delivered on the thread that created the handler, here the main thread, where
	 * ParseContacts can be started.
	 */
	class AsyncQuery extends AsyncQueryHandler {
		

		public AsyncQuery(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
			switch (token) {
				case QUERY_TOKEN_RAW:
					// The cursor passes to ParseContacts, which reads and closes it.
					parseContacts(cursor);
					break;
			}
			
		}
		
	}
	
	private void parseContacts(Cursor c){
		new ParseContacts(c, this).execute();
	}
	
	/**
	 * Only _ID is used later; each row's id is then used to look up the name and phone data rows.
	 */
	private void loadLocalContacts(){
		Uri uri = ContactsContract.RawContacts.CONTENT_URI;
		String[] projection = {BaseColumns._ID, ContactsContract.RawContacts.CONTACT_ID};
		// Selects raw contacts that are not deleted and belong to the "com.norrario.mercury" account
		// type.
		String selection = ContactsContract.RawContacts.DELETED + " = ? AND "+ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?";
		String selectionArgs[] = new String [] {"0","com.norrario.mercury"};
		AsyncQuery mQueryHandler = new AsyncQuery(this.getContentResolver());
		mQueryHandler.startQuery(QUERY_TOKEN_RAW, null, uri, projection, selection, selectionArgs, null);
	}
	
	private void readContact(Contact contact,int contactId){
		readContactName(contact, String.valueOf(contactId));
		readContactPhones(contact, String.valueOf(contactId));
	}
	
	/**
	 * Only the first StructuredName row is read. Given, middle and family names all come from that
	 * row, and a column with no value gives null.
	 */
	private void readContactName(Contact contact,String cId){
		if(!StringUtils.isNullOrEmpty(cId)){
		String where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + 
				ContactsContract.Data.MIMETYPE + " = ?";
		String[] whereParameters = new String[]{cId, 
		                StructuredName.CONTENT_ITEM_TYPE};
		        Cursor contacts = this.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where,  whereParameters, null);
		        if (contacts != null && contacts.moveToFirst()) {	
		        	contact.setName(contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
		        	contact.setMiddleName(contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)));
		        	contact.setLastName(contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));		        	
				}
		        if (contacts != null) {
		        	contacts.close();
		        }
		}
	}
	
	
	/**
	 * Keeps at most five numbers, labelled by their position rather than their phone type. For
	 * example, three rows become mobilephone, officephone and homephone, and a sixth row stops the
	 * loop. Rows come in the provider's default order because no sort order is given.
	 */
	private void readContactPhones(Contact contact,String cId){
		
		if(!StringUtils.isNullOrEmpty(cId)){
			Cursor phones = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    Phone.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{String.valueOf(cId), Phone.CONTENT_ITEM_TYPE}, null);
			
			if (phones != null) {
				int pos = phones.getColumnIndex(Phone.NUMBER);
				int count = 1;
				while(phones.moveToNext()){
					if(count == 1){
						contact.addPhone(Utils.getFullNumberCleaned(phones.getString(pos)),"mobilephone");
					}else if(count == 2){
						contact.addPhone(Utils.getFullNumberCleaned(phones.getString(pos)),"officephone");
					}else if(count == 3){
						contact.addPhone(Utils.getFullNumberCleaned(phones.getString(pos)),"homephone");
					}else if(count == 4){
						contact.addPhone(Utils.getFullNumberCleaned(phones.getString(pos)),"homephone2");
					}else if(count == 5){
						contact.addPhone(Utils.getFullNumberCleaned(phones.getString(pos)),"mobilephone2");
					}else{
						break;
					}
					count++;
				}
				phones.close();
			}
		}
		else {
			System.out.println("readContactPhones: empty");
		}
	}

	
	/**
	 * Expects an object with "requestdate" and "contactlist". The date is stored before the list
	 * is read, and a missing key or a body that is not JSON leaves dataArray null, which leads to
	 * the error path.
	 */
	private void onReceiveContactsList(String data) {
		String lastRequestDate = null;
		JSONArray dataArray = null;
		try {
			JSONObject jsonObj = new JSONObject(data);			
			lastRequestDate = jsonObj.getString("requestdate");
			UserInfoManager.setLastContacts(this, lastRequestDate);
			dataArray = jsonObj.getJSONArray("contactlist");
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		List<ContactNorrario> list = new ArrayList<ContactNorrario>();
		// Collects nameless entries; restorePhoneBook receives only the named list.
		List<ContactNorrario> removeList = new ArrayList<ContactNorrario>(); 
		if(dataArray != null){
			try {
				JSONArray contactsArray = dataArray;
				int countContacts = contactsArray.length();
				JSONObject contact = null;
				ContactNorrario contactJson;
				for (int i = 0; i < countContacts; i++) {
					contact = contactsArray.getJSONObject(i);
					contactJson = new ContactNorrario(contact);
					// Entries with status "D" are skipped. A JSONException partway through the
					// array stops the loop and nothing is restored.
					if(!"D".equals(contactJson.getStatus())){
						if(!StringUtils.isNullOrEmpty(contactJson.getFullName())){
							list.add(contactJson);
						}else{ //mails donde no hay nombre no tienen sentido en un telefono
							removeList.add(contactJson);
						}
					}
				}
			} catch (JSONException e) {
				onReceiveContactListError();
				return;
			}
		} else {
			onReceiveContactListError();
			return;
		}
		restorePhoneBook(list);
	}
	
	/**
	 * The phone's copy of the address book becomes the server's: the app account's contacts are
	 * removed and the given ones added, names and numbers, each known by its server id.
	 */
	private void restorePhoneBook(List<ContactNorrario> list) {
		// Deletions are queued before additions in the same batch. It runs whenever it holds 50 or
		// more entries, and once more at the end for the rest.
		Account account = AndroidAccountManager.getNativeAccount(this);
		BatchOperation batch = new BatchOperation(this, getContentResolver());
		for (RawContact old : ContactManager.getAllContacts(this, account)) {
			ContactManager.deleteContact(this, old.getRawContactId(), batch);
		}
		for (ContactNorrario contact : list) {
			Map<String, String> phones = new HashMap<String, String>();
			// Keyed by type, so two phones with the same type keep only the last number.
			for (PhoneData phone : contact.getPhones()) {
				phones.put(phone.getType(), phone.getNumber());
			}
			// the contact_items type codes, as RawContact.valueOf reads them
			ContactManager.addContact(this, account.name, RawContact.create(contact.getName(), contact.getMiddleName(), contact.getLastName(),
					phones.get("3"), phones.get("10"), phones.get("1"), phones.get("30"), phones.get("21"),
					null, null, null, null, null, null, false, -1, contact.getId()), 0, true, batch);
			if (batch.size() >= 50)
				batch.execute();
		}
		batch.execute();
		onFinishSync();
	}
	
	private void onReceiveContactListError() {
		onFinishSyncError();
	}
	
	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {
		switch(tag){
			case 14:
				try {
					onReceiveContactsList(data.getResponseBodyAsString());
				} catch (Exception e) {
					onReceiveContactListError();
				}
				break;
			
			case 24:
				onFinishSync();
				break;
		}
	}


	@Override
	public void notifyError(BetterHttpResponse data, int tag) {
		switch(tag){
		case 14:
			onReceiveContactListError();
			break;
		
		case 24:
			onFinishSyncError();
			break;
		}
		
	}

	@Override
	public void notifyNoConnection(int tag) {
		switch(tag){
		case 14:
			onReceiveContactListError();
			break;
		
		case 24:
			onFinishSyncError();
			break;
		}
	}

	@Override
	public void notifyErrorConnecting(Exception e, int tag) {
		switch(tag){
		case 14:
			onReceiveContactListError();
			break;
		
		case 24:
			onFinishSyncError();
			break;
		}
	}

	@Override
	public void onStart(int size) {
		System.out.println("onStart");
	}
	@Override
	public void onProgress(int lastParse) {
		System.out.println("onProgress: "+lastParse);
	}
	@Override
	public void onFinish() {
		
	}
	
}
