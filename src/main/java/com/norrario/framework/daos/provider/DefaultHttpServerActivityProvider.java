/*
 * Sends activity requests (marking one or many as new or not, deleting one or all, and fetching a
 * voice file) to a per-account activity resource, with the caller's delegate receiving each
 * response under a fixed tag per operation. Unlike the other providers, it takes its account id,
 * user id, number id and token from DefaultHttpServerLoginProvider and sends the token as a
 * request header instead of a parameter. Paths are built by filling four numbered placeholders in
 * order; leaving out the last one addresses the whole collection instead of a single activity.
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

public class DefaultHttpServerActivityProvider implements ActivityProvider {

	/**
	 @see com.norrario.framework.daos.provider.ActivityProvider#doUpdateActivityWithNew(java.lang.String, java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void doUpdateActivityWithNew(String bNew,String idActivity, NotifiedHttpRequest delegate)
	{
		// bNew is passed through as given; the date comes from DAOSUtils.
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("bnew", bNew);
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());
		
		Map<String, String> headers = new HashMap<String, String>();
		// The token travels in the header map, which only the header-taking HttpFactory overloads
		// accept.
		headers.put("token", DefaultHttpServerLoginProvider.getToken());
		
		
		// The placeholders fill in order; for idActivity "42" the path ends in act/42.
		String url = "https://vvm.provider.example/asapi/acc/{0}/usr/{1}/fyn/{2}/act/{3}".replace("{0}", DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}", DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", idActivity);
			
		
		// The header-taking overload wants the delegate wrapped in an array; tag 10 marks a
		// single-activity update.
		HttpFactory.doAsyncPut(url, headers,params, 10 ,new NotifiedHttpRequest[]{delegate});
				
	}

	/**
	 @see com.norrario.framework.daos.provider.ActivityProvider#doMasiveUpdateActivityWithNew(java.lang.String, java.util.ArrayList, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void doMasiveUpdateActivityWithNew(String bNew, ArrayList<String> activitiesArray, NotifiedHttpRequest delegate)
	{
		// Collects one object holding an id per activity, placed at the same index as in
		// activitiesArray.
		JSONArray arrayOfId = new JSONArray(); 
		
		//Set Body
		
		for (int i = 0; i < activitiesArray.size();i++)
		{
			String activity = activitiesArray.get(i);
			
			Map<String, String> param = new HashMap<String, String>();
			param.put("id", activity);			
			
			try {
				// The id is spliced into JSON text without quotes, so the parser decides its type:
				// a numeric id such as 42 becomes a number. On a parse error the stack trace is
				// printed and nothing is put at that index.
				arrayOfId.put(i, new JSONObject("{id:"+ activity+"}"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			param = null;
		}
		
		
		// Replacing "/{3}" rather than "{3}" also removes the slash, so the path stops at act with
		// no trailing separator.
		String url = "https://vvm.provider.example/asapi/acc/{0}/usr/{1}/fyn/{2}/act/{3}".replace("{0}", DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}", DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("/{3}", "");
		
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("bnew", bNew);
		// The whole id array goes in one request, so all listed activities get the same bNew value
		// at once.
		params.put("id_activity", arrayOfId);
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());
				
		// Tag 11 separates the bulk update from the single update's tag 10.
		HttpFactory.doAsyncPut(url,headers ,params, 11,new NotifiedHttpRequest[]{delegate});
		
	}

	/**
	 @see com.norrario.framework.daos.provider.ActivityProvider#doDeleteActivityWithIdActivity(java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void doDeleteActivityWithIdActivity(String idActivity,NotifiedHttpRequest delegate)
	{
		String url = "https://vvm.provider.example/asapi/acc/{0}/usr/{1}/fyn/{2}/act/{3}".replace("{0}", DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}", DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", idActivity);
		
		Map<String,Object> params = new HashMap<String, Object>();
		
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());
		
		
		// Tag 12 marks a single delete; the token is again in the header and the date in the
		// parameters.
		HttpFactory.doAsyncDelete(url, headers, params,12,new NotifiedHttpRequest[]{delegate});
	}

		/**
	 @see com.norrario.framework.daos.provider.ActivityProvider#getUrlVoiceMessageFileWithIdActivity(java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void getUrlVoiceMessageFileWithIdActivity(String idActivity, NotifiedHttpRequest delegate)
	{
		String urlString = "https://vvm.provider.example/asapi/acc/{0}/usr/{1}/fyn/{2}/act/{3}/voice".
			replace("{0}", DefaultHttpServerLoginProvider.getIdAccount()).
			replace("{1}", DefaultHttpServerLoginProvider.getUserId()).
			replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
			replace("{3}", idActivity);
		
		// This GET sends no parameters and uses the overload without headers or an array-wrapped
		// delegate; tag 13 marks it.
		HttpFactory.doAsyncGet(urlString, null, 13, delegate);
	}

    /**
	 @see com.norrario.framework.daos.provider.ActivityProvider#deleteAllVoicemails(com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void deleteAllVoicemails(NotifiedHttpRequest delegate)
	{
		
		// Only "{3}" is replaced here, so the path keeps the slash after act, unlike the bulk
		// update's path.
		String url = "https://vvm.provider.example/asapi/acc/{0}/usr/{1}/fyn/{2}/act/{3}".
				replace("{0}", DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}", DefaultHttpServerLoginProvider.getUserId()).
				replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", "");
		
		Map<String,Object> params = new HashMap<String, Object>();
		
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());

		// Tag 9 marks deletion of all voicemails.
		HttpFactory.doAsyncDelete(url, headers, params,9,new NotifiedHttpRequest[]{delegate});
		
	}
}
