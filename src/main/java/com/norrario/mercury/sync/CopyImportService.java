/*
 * Runs a two-stage contact upload as a started service: a copy task collects raw contacts, then an
 * import task sends them and, on a 200 result, purges rows marked deleted and makes the user's
 * rows visible in HiContactsProvider. The public static Status is shared state: the copy stage's
 * onPreExecute sets RUNNING, the import stage's onPostExecute sets FINISHED, and onDestroy resets
 * it, so a start command that arrives while RUNNING is ignored. A run starts only when the network
 * is reachable, the user's stored last-sync time is above -1 and checkDeviceId returns 0. After a
 * 200 result, the last-sync time is set to the current time.
 */
package com.norrario.mercury.sync;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.norrario.framework.model.RawContact;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.utils.Utils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.providers.HiContactsProvider;

import java.util.Date;
import java.util.List;

public class CopyImportService extends Service{
	private final IBinder myBinder = new LocalBinder();

	public static final int STATUS_NOT_INITIALIZED = -1;
	public static final int STATUS_RUNNING = 0;
	public static final int STATUS_FINISHED = 1;

	/**
	 * Static, so every instance and any outside caller read and write the same value, one of the
	 * three STATUS_ constants.
	 */
	public static int Status = STATUS_NOT_INITIALIZED;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Example: a stored last-sync of -1 for the current user skips the run, while 0 or a past
		// timestamp goes on to the device check.
		if( Status != STATUS_RUNNING && Utils.isNetworkReachable(this)
				&& (UserInfoManager.getLastSyncUserContacts(getApplicationContext(),
						UserInfoManager.retrieveUsernameFromPrefs(getApplicationContext())) > -1 )) {
			// On a match, checkDeviceId itself calls startService. That nested start is delivered
			// later on the main thread, after CopyTask's onPreExecute has set RUNNING, so the
			// Status check above skips it.
			if (checkDeviceId() == 0)
				new CopyTask().execute(this);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/** Return 
	 * 0 if the stored device id matches this device, 
	 * 1 if need show dialog relogin
	 * -1 if no device id is stored 
	 * -2 otherwise or on exception
	 * */
	public int checkDeviceId(){
		// Any exception keeps this default of -2, including a null IMEI making the equals call
		// below throw.
		int result = -2;
		try{
			String deviceId = UserInfoManager.getDeviceId(this);
			// device imei
			TelephonyManager mTelephonyManager =((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
			String local_deviceid = mTelephonyManager.getDeviceId();
	        
	        if(local_deviceid.equals(deviceId)) {
	        	if(UserInfoManager.getLastSyncUserContacts(this, UserInfoManager.retrieveUsernameFromPrefs(this)) > -1) {
	        		Intent intent = new Intent(CopyImportService.this, CopyImportService.class);
	                startService(intent);
	        	}
	        	result = 0;
	        } else {
	        	// The literal string "null" is treated the same as a missing id.
	        	if( StringUtils.isNullOrEmpty(deviceId) || "null".equals(deviceId)) {
	        		result = -1;
	        	} else if( UserInfoManager.getLastSyncUserContacts(this, UserInfoManager.retrieveUsernameFromPrefs(this)) == -1) {
	        		result = 1;
	        	} else if( UserInfoManager.getLastSyncUserContacts(this, UserInfoManager.retrieveUsernameFromPrefs(this)) > 0) {
	        		// If the ids differ and last-sync is 0 or below -1, no branch matches and -2
	        		// is returned.
	        		result = 1;
	        	} 
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
        return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	public class LocalBinder extends Binder {
		public CopyImportService getService() {
			return CopyImportService.this;
		}
	}

	@Override
	public void onDestroy() {
		Status = STATUS_NOT_INITIALIZED;
		super.onDestroy();
	}
	
	class CopyTask extends CopyContactsTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mUsername = UserInfoManager.retrieveUsernameFromPrefs(CopyImportService.this);
			Status = STATUS_RUNNING;
		}
		
		@Override
		protected void onPostExecute(List<RawContact> result) {
			super.onPostExecute(result);
			// The copied list goes straight to the import stage, so Status stays RUNNING until
			// ImportTask finishes.
			new ImportTask().execute(result);
		}
	}
	
	class ImportTask extends ImportContactsTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The stored last-sync time becomes mInitialTime, which ImportContactsTask uses to
			// decide whether an empty list is still sent.
			mInitialTime = UserInfoManager.getLastSyncUserContacts(CopyImportService.this, 
					UserInfoManager.retrieveUsernameFromPrefs(CopyImportService.this));
			mUserName =UserInfoManager.retrieveUsernameFromPrefs(CopyImportService.this);
		}
		
		@Override
		protected Integer doInBackground(List<RawContact>... params) {
			int res = super.doInBackground(params);
			
			// Cleanup runs on the background thread and only for 200. Rows flagged deleted=1 for
			// this user are removed first, then every remaining row of the user gets visible=1.
			if( res == 200 ) {
				try {
					int del = getContentResolver().delete(HiContactsProvider.CONTENT_URI, 
							"deleted=? AND username=?",
					      new String[] { "1", mUserName });
					
					ContentValues values = new ContentValues();
					values.put("visible", 1);
					String where = "username=?";
					int visible = getContentResolver().update(HiContactsProvider.CONTENT_URI, values, where, new String[]{mUserName});
					
					System.out.println("deleted: "+del);
					System.out.println("visible: "+visible);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return res;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			System.out.println("*-****STATUS***** "+ result);
			if( result == 200) {
				Date d = new Date();
				UserInfoManager.setLastSyncUserContacts(CopyImportService.this,
						UserInfoManager.retrieveUsernameFromPrefs(CopyImportService.this),  
						d.getTime());
			}
			// Set for every result, so a failed import still lets a later start command begin a
			// new run.
			Status = STATUS_FINISHED;
		}
	}
}
