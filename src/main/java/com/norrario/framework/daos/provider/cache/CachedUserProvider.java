/*
 * Holds the user's info as a static JSON object, stored in one cache file as a Parcel holding its
 * string form. loadCache reads it once per process; setUserInfo and the save task replace it, and
 * saveCache writes it back. Server lookups go to the HTTP user provider with requireLocalURis
 * forced to false. Every update, insert and delete of user settings is reported to the delegate as
 * unsupported.
 */
package com.norrario.framework.daos.provider.cache;

import android.os.AsyncTask;
import android.os.Parcel;

import com.norrario.framework.daos.provider.DefaultHttpServerUserProvider;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.utils.CacheUtils;

import org.json.JSONObject;

public class CachedUserProvider extends DefaultHttpServerUserProvider {

	private static final String FILE_PATH = "CachedUserProvider";
	
	private static boolean mCacheLoaded = false;
	protected static JSONObject mUserInfo;
	
	public void loadCacheAsync(){
		new LoadCacheTask().execute();
	}
	
	public void loadCache(){
		try
		{
			// Any exception, including one from parsing the stored string as JSON, is caught below
			// before mCacheLoaded is set, so a later call reads the file again.
			if(!mCacheLoaded && CacheUtils.existsFileInCache(FILE_PATH))
			{
				byte []data = CacheUtils.readFileBytesFromCache(FILE_PATH);
				if(data != null)
				{
					Parcel p = Parcel.obtain();
					p.unmarshall(data, 0, data.length);
					p.setDataPosition(0);
					mUserInfo = new JSONObject(p.readString());
					p.recycle();
				}
				mCacheLoaded = true;
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Overwrites the file with a Parcel holding an empty string rather than removing it;
	 * mCacheLoaded is left as it is.
	 */
	public void deleteCache(){
		synchronized (CachedUserProvider.class) {
			mUserInfo = null;
			try
			{
				Parcel p = Parcel.obtain();
				p.writeString("");
				byte []data = p.marshall();
				p.recycle();
				
				CacheUtils.writeFileInCache(FILE_PATH, data);
			}
			catch(Exception e){}
		}
	}
	
	public void saveCache(){
		synchronized (CachedUserProvider.class)
		{
			// Locks on the class, the same lock deleteCache takes, so saves and deletes run one at a
			// time.
			if(mUserInfo != null)
			{
				// Reached only with user info set; otherwise nothing is written and an earlier
				// file stays as it was.
				try{
					Parcel p = Parcel.obtain();
					p.writeString(mUserInfo.toString());
					byte []data = p.marshall();
					p.recycle();
					
					CacheUtils.writeFileInCache(FILE_PATH, data);
				}
				catch(Exception e){}
			}
		}
	}
	
	public void saveCacheAsync(){
		saveCacheAsync(null);
	}
	
	public void saveCacheAsync(JSONObject userInfo){
		new SaveCacheTask().execute(userInfo);
	}
	
	public void setUserInfo(JSONObject i_userInfo)
	{
		mUserInfo = i_userInfo;
	}
	
	public JSONObject getUserInfo()
	{
		return mUserInfo;
	}
	
	@Override
	public void userInfoSinceDate(String date, NotifiedHttpRequest delegate) {
		// Passes true, but the overload below ignores that flag and sends false to the server
		// provider.
		userInfoSinceDate(date, true, delegate);
	}
	
	@Override
	public void userInfoSinceDate(String date, boolean requireLocalURis, NotifiedHttpRequest delegate) {
		super.userInfoSinceDate(date, false, delegate);
	}
	
	class LoadCacheTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params) {
			loadCache();
			return null;
		}
	}
	
	class SaveCacheTask extends AsyncTask<JSONObject, Void, Void>
	{

		@Override
		protected Void doInBackground(JSONObject... params) {
			// saveCacheAsync() passes a single null, so params holds one null here: the stored
			// info is kept and just written out, while a non-null argument replaces it first.
			if(params[0] != null)
			{
				mUserInfo = params[0];
			}
			saveCache();
			return null;
		}
		
	}
	
	class RemoveCacheTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params) {
			
			deleteCache();
			
			return null;
		}
		
	}

	
	@Override
	public void updateUserForwardings(String numberCalls,
			String numberSms, String flagUsr, NotifiedHttpRequest delegate) {
		doNotificateMethodNotSupported(delegate);		
	}

	@Override
	public void updateUserUrisWithPhone(String idUri, String flagUsr,
			String contactName, String numberPin, NotifiedHttpRequest delegate) {
		doNotificateMethodNotSupported(delegate);
	}

	@Override
	public void deleteUserUrisWithIdActive(String idActive,
			NotifiedHttpRequest delegate) {
		doNotificateMethodNotSupported(delegate);
	}

	@Override
	public void insertUserUrisWithIdActive(String valueToSave,
			String idType, String sourceURIS, String numberPin,
			NotifiedHttpRequest delegate) {
		doNotificateMethodNotSupported(delegate);		
	}

	@Override
	public void updateUserEmail(String newEmail,
			NotifiedHttpRequest delegate) {
		doNotificateMethodNotSupported(delegate);
	}

	@Override
	public void updateUserPassword(String oldPassword, String newPassword,
			NotifiedHttpRequest delegate) {
		doNotificateMethodNotSupported(delegate);
		
	}

	@Override
	public void updateVoiceEmailAndExtended(String emailVoice,
			String emailVoiceExtended, NotifiedHttpRequest delegate) {
		doNotificateMethodNotSupported(delegate);
	}
	
	@Override
	public void updateUserGreetingWithID(String idGreeting,
			String modeGreeting, NotifiedHttpRequest delegate) {
		doNotificateMethodNotSupported(delegate);
		
	}
	/**
	 * Reports refusal through notifyError with a null response and tag -1; nothing happens for a
	 * null delegate.
	 */
	private void doNotificateMethodNotSupported(NotifiedHttpRequest delegate){
		if(delegate!=null){
			delegate.notifyError(null, -1);
		}
	}
}
