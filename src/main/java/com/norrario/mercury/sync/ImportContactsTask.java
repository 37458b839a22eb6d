/*
 * Background task that turns the given raw contacts into a basic JSON array and sends it, with the
 * login token and mInitialTime, through NetworkUtilities. It returns the call's status code, or 0
 * when nothing is sent or an exception occurs.
 */
package com.norrario.mercury.sync;

import android.os.AsyncTask;

import com.norrario.framework.daos.provider.DefaultHttpServerLoginProvider;
import com.norrario.framework.model.RawContact;
import com.norrario.mercury.platform.NetworkUtilities;

import java.util.List;

import org.json.JSONArray;

public class ImportContactsTask extends AsyncTask<List<RawContact>, Void, Integer> {
	
	protected long mInitialTime = 0L;
	protected String mUserName = "";

	@Override
	protected Integer doInBackground(List<RawContact>... params) {
		int result = 0;
		try {
			JSONArray arr = RawContact.rawContactsToBasicJsonArray(params[0]);
			System.out.println("SENDED: "+ arr.length());
			String auth_token = DefaultHttpServerLoginProvider.getToken();
			// Example: with mInitialTime 5000 and an empty list no call is made and 0 is returned;
			// with mInitialTime 0 even an empty array is sent.
			if (mInitialTime == 0 || arr.length() > 0)
				result = NetworkUtilities.syncBasicContacts2( 
					null, auth_token, mInitialTime, arr, "hi");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
