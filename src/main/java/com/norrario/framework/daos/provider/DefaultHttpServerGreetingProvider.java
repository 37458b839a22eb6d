/*
 * Sends the signed-in user's greeting requests to the remote service: fetch one greeting file,
 * list greetings, upload a new greeting and delete one. Each method fills the {0}, {1} and {2}
 * placeholders with the account, user and number ids from DefaultHttpServerLoginProvider's static
 * getters. A session must therefore exist first, because String.replace throws
 * NullPointerException when one of those ids is null. Requests run asynchronously through
 * HttpFactory, and results reach the caller's delegate with a tag that is fixed for each method.
 */
package com.norrario.framework.daos.provider;

import com.norrario.framework.daos.DAOSUtils;
import com.norrario.framework.http.HttpFactory;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.utils.Base64Coder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class DefaultHttpServerGreetingProvider implements GreetingProvider {

	@Override
	public void greetingWithId(String idGreeting, NotifiedHttpRequest delegate) {

		// {3} is the greeting id, so the path ends in /grt/<idGreeting>/file; no query parameters
		// are passed.
		String strUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/grt/{3}/file"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).replace("{3}", idGreeting);

		HttpFactory.doAsyncGet(strUrl, null, 42, delegate);

	}

	@Override
	public void greetingListSinceGreeting(String idGreeting, NotifiedHttpRequest delegate) {

		String strUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/grt"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());

		Map<String, Object> params = new HashMap<String, Object>();
		// The fixed date value is sent on every call, so only id_greeting changes from one list
		// request to the next.
		params.put("id_greeting", idGreeting);
		params.put("date", "19700101120000");

		HttpFactory.doAsyncGet(strUrl, params, 41, delegate);

	}

	@Override
	public void uploadGreetingWithTitle(String title, String description, final byte[] source,
			NotifiedHttpRequest delegate) {

		String strUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/grt"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());

		// Base64 output holds only letters, digits, '+', '/' and '=', so it can sit between quotes
		// in the JSON below without escaping.
		String audioData = new String(Base64Coder.encode(source));

		HashMap<String, String> headers = new HashMap<String, String>();
		// The session token from the login provider goes in a header, and the content type matches
		// the hand-built JSON body.
		headers.put("token", DefaultHttpServerLoginProvider.getToken());
		headers.put("Content-type", "application/json; charset=utf-8");
		HttpEntity entity = null;
		// user supplied texts are quoted and escaped so they cannot break the JSON body
		String jsonBody = "{ \"name\":" + JSONObject.quote(title) + ",\"description\":" + JSONObject.quote(description)
				+ ",\"date\":\"" + DAOSUtils.getYear3000DateWithRESTFormat() + "\",\"file\":\"" + audioData + "\"}";
		try {
			entity = new StringEntity(jsonBody, "UTF-8");
			HttpFactory.doAsyncPostNoJSON(strUrl, headers, entity, 43, delegate);
		} catch (UnsupportedEncodingException e) {
			// The failure is reported with tag 43, the same tag the post would have used, and a
			// null delegate is skipped.
			if (delegate != null)
				delegate.notifyError(null, 43);
		}

	}

	@Override
	public void deleteGreetingWithId(String idGreeting, NotifiedHttpRequest delegate) {

		String strUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/grt"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());
		// Here the greeting id is appended as a plain path segment rather than through a
		// placeholder.
		strUrl += "/" + idGreeting;

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());

		HttpFactory.doAsyncDelete(strUrl, headers, null, 44, new NotifiedHttpRequest[]{
                delegate});

	}
}
