/*
 * Implements ActivityProvider by building REST URLs shaped like
 * user/{userId}/{number}/activity/{id} and issuing asynchronous PUT, DELETE and GET calls through
 * HttpFactory. The user id, number and token are read at call time from static getters on
 * DefaultHttpLoginProvider. The PUT and DELETE calls also send the current date in yyyyMMddHHmmss
 * form.
 */
package com.norrario.framework.daos.provider;

import com.norrario.framework.daos.DAOSUtils;
import com.norrario.framework.http.HttpFactory;
import com.norrario.framework.http.NotifiedHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultHttpActivityProvider implements ActivityProvider {

    @Override
    public void doUpdateActivityWithNew(String bNew, String idActivity,
            NotifiedHttpRequest delegate) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("bnew", bNew);
        params.put("token", DefaultHttpLoginProvider.getToken());
        params.put("date", DAOSUtils.getCurrentDateWithRESTFormat());

        // The placeholders are filled with String.replace. A null user id, number or idActivity
        // makes replace throw a NullPointerException before any request is made.
        String url = "http://172.20.3.10:7070/api/user/{0}/{1}/activity/{2}"
                .replace("{0}", DefaultHttpLoginProvider.getUserId())
                .replace("{1}",
                        DefaultHttpLoginProvider.getFonypounumber()).replace(
                        "{2}", idActivity);

        // The integer 10 goes with this request together with the delegate. The other methods pass
        // 11, 12 and 13.
        HttpFactory.doAsyncPut(url, params, 10, delegate);

    }

    @Override
    public void doMasiveUpdateActivityWithNew(String bNew,
            ArrayList<String> activitiesArray, NotifiedHttpRequest delegate) {
        JSONArray arrayOfId = new JSONArray();
        // An empty list still sends a request, with an empty id_activity array.
        for (int i = 0; i < activitiesArray.size(); i++) {
            String activity = activitiesArray.get(i);
            Map<String, String> id = new HashMap<String, String>();
            id.put("id", activity);

            try {
                // Each id is spliced into a JSON literal and parsed. A numeric id such as 42 gives
                // an object whose id is the number 42, not a string. A JSONException is swallowed,
                // and the loop moves on to the next id.
                arrayOfId.put(i, new JSONObject("{id:" + activity + "}"));
            } catch (JSONException e) {
            }

        }

        // {2} is replaced with an empty string, so the URL ends in "activity/" and the ids travel
        // in the id_activity field instead.
        String url = "http://172.20.3.10:7070/api/user/{0}/{1}/activity/{2}"
                .replace("{0}", DefaultHttpLoginProvider.getUserId())
                .replace("{1}",
                        DefaultHttpLoginProvider.getFonypounumber()).replace(
                        "{2}", "");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("bnew", bNew);
        params.put("id_activity", arrayOfId);
        params.put("token", DefaultHttpLoginProvider.getToken());
        params.put("date", DAOSUtils.getCurrentDateWithRESTFormat());

        HttpFactory.doAsyncPut(url, params, 11, delegate);
    }

    @Override
    public void doDeleteActivityWithIdActivity(String idActivity,
            NotifiedHttpRequest delegate) {
        // Uses the same URL as the single update, but the DELETE sends only the token and date,
        // with no bnew.
        String url = "http://172.20.3.10:7070/api/user/{0}/{1}/activity/{2}"
                .replace("{0}", DefaultHttpLoginProvider.getUserId())
                .replace("{1}",
                        DefaultHttpLoginProvider.getFonypounumber()).replace(
                        "{2}", idActivity);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", DefaultHttpLoginProvider.getToken());
        params.put("date", DAOSUtils.getCurrentDateWithRESTFormat());
        HttpFactory.doAsyncDelete(url, params, 12, delegate);
    }

    @Override
    public void getUrlVoiceMessageFileWithIdActivity(String idActivity,
            NotifiedHttpRequest delegate) {
        // Appends /voice after the activity id.
        String urlString = "http://172.20.3.10:7070/api/user/{0}/{1}/activity/{2}/voice"
                .replace("{0}", DefaultHttpLoginProvider.getUserId())
                .replace("{1}",
                        DefaultHttpLoginProvider.getFonypounumber()).replace(
                        "{2}", idActivity);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", DefaultHttpLoginProvider.getToken());
        // Sends only the token, with no date parameter, unlike the PUT and DELETE calls.
        HttpFactory.doAsyncGet(urlString, params,
                13, delegate);
    }

	@Override
	public void deleteAllVoicemails(NotifiedHttpRequest delegate) {
		
	}
	
	
	
}
