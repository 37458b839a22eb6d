/*
 * Keeps a process-wide map of contacts keyed by id on top of the HTTP contacts provider it
 * extends, and persists that map as a marshalled Parcel in one cache file. loadCache fills the map
 * from the file once per process and copies its values into contacts_. The add and remove tasks
 * change the map, rebuild contacts_ from it and write the whole map back. Map changes and cache
 * file access lock on the map itself. contactListSinceDate first hands the delegate the cached
 * map, then asks the server for address books and, if that succeeds, for contacts.
 */
package com.norrario.framework.daos.provider.cache;

import android.os.AsyncTask;
import android.os.Parcel;

import com.norrario.framework.daos.AddressBookFactory;
import com.norrario.framework.daos.Provider;
import com.norrario.framework.daos.provider.AddressBookProvider;
import com.norrario.framework.daos.provider.DefaultHttpServerContactsProvider;
import com.norrario.framework.http.NotifiedCachedRequest;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.ContactNorrario;
import com.norrario.framework.utils.CacheUtils;
import com.github.droidfu.http.BetterHttpResponse;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CachedContactsProvider extends DefaultHttpServerContactsProvider {

	private static final String FILE_PATH = "CachedContactsProvider";
	
	/**
	 * Static, so every instance shares one map and one loaded flag; the map also serves as the
	 * lock for cache file access.
	 */
	private static ConcurrentHashMap<String, ContactNorrario> mHashContacts = new ConcurrentHashMap<String, ContactNorrario>();
	private static boolean mCacheLoaded = false;
	
	public void loadCacheAsync(){
		new LoadCacheTask().execute();
	}
	
	public void loadCache(){
		synchronized (mHashContacts) {
			try
			{
				// The file is read only until one load completes in the process; if an exception
				// is thrown before the flag is set, the catch below drops it and the next call
				// reads the file again.
				if(!mCacheLoaded && CacheUtils.existsFileInCache(FILE_PATH))
				{
					byte []data = CacheUtils.readFileBytesFromCache(FILE_PATH);
					if(data != null)
					{
						Parcel p = Parcel.obtain();
						p.unmarshall(data, 0, data.length);
						p.setDataPosition(0);
						// readMap puts into the existing map, so file entries replace those with
						// the same key and other entries stay.
						p.readMap(mHashContacts, ContactNorrario.class.getClassLoader());
						p.recycle();
					}
					this.contacts_.addAll(mHashContacts.values());
					mCacheLoaded = true;
				}
			}
			catch(Exception e){}
		}
	}
	
	/**
	 * Writes an empty map over the file instead of removing it, so a later load finds the file and
	 * reads no contacts.
	 */
	public void deleteCache(){
		synchronized (mHashContacts) {
			mHashContacts.clear();
			contacts_.clear();
			
			try
			{
				Parcel p = Parcel.obtain();
				p.writeMap(mHashContacts);
				byte []data = p.marshall();
				p.recycle();
				
				CacheUtils.writeFileInCache(FILE_PATH, data);
			}
			catch(Exception e){}
		}
	}
	
	public void saveCache(){
		synchronized (mHashContacts) {
			if(mHashContacts.size() >= 0)
			{
				try
				{
					Parcel p = Parcel.obtain();
					p.writeMap(mHashContacts);
					byte []data = p.marshall();
					p.recycle();
					
					CacheUtils.writeFileInCache(FILE_PATH, data);
				}
				catch(Exception e){}
			}
		}
	}
	public void removeAndSaveAsync(List<ContactNorrario> list){
		new RemoveCacheTask().execute(list);
	}
	
	public void addAndSaveAsync(List<ContactNorrario> list){
		new SaveCacheTask().execute(list);
	}
	
	public void saveCacheAsync(){
		new SaveCacheTask().execute();
	}
	
	public ConcurrentHashMap<String, ContactNorrario> getHashContact(){
		return mHashContacts;
	}
	
	public void contactListSinceDate(String date, NotifiedCachedRequest delegate)
	{
		new ContactsSinceDateTask(date, delegate).execute();
	}
	
	// Loads the cached contacts, hands them to the delegate, then refreshes the address books and contacts from the server
	class ContactsSinceDateTask extends AsyncTask<Void, Void, Void>
	{
		private static final String ID_CONTACT="0";
		private String mDate;
		private NotifiedCachedRequest mDelegate;
		private NotifiedHttpRequest mRequestDelegate;
		
		public ContactsSinceDateTask(String date, NotifiedCachedRequest delegate)
		{
			mDate = date;
			mDelegate = delegate;
		}
		@Override
		protected Void doInBackground(Void... params) {
			
			// Built here for onPostExecute: when the address book request succeeds, it requests
			// contacts since contact id 0 and mDate and reports them to mDelegate; the other
			// outcomes are ignored, so mDelegate hears nothing of an address book failure.
			mRequestDelegate = new NotifiedHttpRequest() {
				
				@Override
				public void notifySuccess(BetterHttpResponse data, int tag) {
					contactListSinceContactAndDate(ID_CONTACT, mDate, false, mDelegate);
				}
				
				@Override
				public void notifyNoConnection(int tag) {}
				
				@Override
				public void notifyErrorConnecting(Exception e, int tag) {}
				
				@Override
				public void notifyError(BetterHttpResponse data, int tag) {}
			};
			
			loadCache();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread after loadCache, so the delegate gets the map as read from
			// the file before any server call starts.
			mDelegate.onLoadedCache(14, mHashContacts);
			AddressBookProvider addBookProvider = AddressBookFactory.getFactory(Provider.HTTPSERVER_CON, null);
			addBookProvider.getAddressBooksSinceId(ID_CONTACT, true, mRequestDelegate);
		}
		
	}
	
	class RemoveCacheTask extends AsyncTask<List<ContactNorrario>, Void, Void>
	{

		@Override
		protected Void doInBackground(List<ContactNorrario>... params) {
			
			synchronized (mHashContacts) {
				if(params!=null && params.length > 0){
					// Removal goes by id only; a contact whose id is not in the map is passed
					// over.
					for (ContactNorrario it : params[0]) {
						if(mHashContacts.containsKey(it.getId()))
						{
							mHashContacts.remove(it.getId());
						}
					}
				}
			}
			
			// contacts_ is rebuilt after the lock is released, and saveCache then takes the lock
			// again to write the file.
			contacts_.clear();
			contacts_.addAll(mHashContacts.values());
			
			saveCache();
			
			return null;
		}
		
	}
	
	class SaveCacheTask extends AsyncTask<List<ContactNorrario>, Void, Void>
	{

		@Override
		protected Void doInBackground(List<ContactNorrario>... params) {
			synchronized (mHashContacts) {
				if(params!=null && params.length > 0){
					for (ContactNorrario it : params[0]) {
						// put replaces any contact with the same id, so of two list entries
						// sharing an id the later one is kept. With no arguments, as from
						// saveCacheAsync, the loop is skipped and the task only rebuilds contacts_
						// and saves.
						mHashContacts.put(it.getId(), it);
					}
				}
			}
			contacts_.clear();
			try{
				contacts_.addAll(mHashContacts.values());
			}catch(Exception e){}
			saveCache();
			return null;
		}
		
	}
	
	class LoadCacheTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params) {
			loadCache();
			return null;
		}
		
	}
	
	@Override
	public void contactListSinceContactAndDate(String idContact, String date,
			NotifiedHttpRequest delegate) {
		contactListSinceContactAndDate(idContact, date, false, delegate);
	}
	
	@Override
	public void contactListSinceContactAndDate(String idContact, String date,
			boolean requireLocalURIS, NotifiedHttpRequest delegate) {
		super.contactListSinceContactAndDate(idContact, date, requireLocalURIS, delegate);
	}
	
	@Override
	public void infoOfContact(String idContact, NotifiedHttpRequest delegate) {
		super.infoOfContact(idContact, delegate);
	}
	
	@Override
	public void contactPhoto(String idContact, NotifiedHttpRequest delegate) {
		super.contactPhoto(idContact, delegate);
	}
}
