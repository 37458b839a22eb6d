/*
 * Builds greeting requests against the signed-in user's greeting resource and sends them
 * asynchronously through HttpFactory, with each response going to the caller's delegate under a
 * fixed tag per operation. Every request reads the user id and token from
 * DefaultHttpLoginProvider's static getters, so a login must already have stored them (or they
 * must be retrievable through its fallback store) before any method here runs.
 */
package com.norrario.framework.daos.provider;

import com.norrario.framework.daos.DAOSUtils;
import com.norrario.framework.http.HttpFactory;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.utils.Base64Coder;

import java.util.HashMap;
import java.util.Map;

public class DefaultHttpGreetingProvider implements GreetingProvider {

	/**
	 @see com.norrario.framework.daos.provider.GreetingProvider#greetingWithId(java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void greetingWithId(String idGreeting, NotifiedHttpRequest delegate)
	{		
		// The user id fills the first placeholder and the greeting id the second, giving a path
		// that ends in that greeting's file.
		String urlString = "http://203.0.113.10:7070/api/user/{0}/greeting/{1}/file".replace("{0}", DefaultHttpLoginProvider.getUserId()).replace("{1}", idGreeting);

		Map<String,Object> params = new HashMap<String, Object>();
		params.put("token", DefaultHttpLoginProvider.getToken());
		
		// Tag 41 lets a delegate shared across several requests tell this file download apart from
		// the list and upload responses.
		HttpFactory.doAsyncGet(urlString, params, 41,delegate);
		
	}

	/**
	 @see com.norrario.framework.daos.provider.GreetingProvider#greetingListSinceGreeting(java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void greetingListSinceGreeting(String idGreeting, NotifiedHttpRequest delegate) 
	{
		String urlString = "http://203.0.113.10:7070/api/user/{0}/greeting".replace("{0}", DefaultHttpLoginProvider.getUserId());

		Map<String,Object> params = new HashMap<String, Object>();
		// The list is paged from idGreeting with a page size of 20 items, passed as text; the date
		// value below is fixed and sent unchanged on every call.
		params.put("id_greeting", idGreeting);
		params.put("items", "20");
		params.put("token", DefaultHttpLoginProvider.getToken());
		params.put("date", "19700101120000");
		
		// Tag 40 marks the list response.
		HttpFactory.doAsyncGet(urlString, params, 40,delegate);	
		
	}

	/**
	 @see com.norrario.framework.daos.provider.GreetingProvider#uploadGreetingWithTitle(java.lang.String, java.lang.String, byte[], com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void uploadGreetingWithTitle(String title, String desc,byte[] audioData, NotifiedHttpRequest delegate) 
	{
		String urlString = "http://203.0.113.10:7070/api/user/{0}/greeting".replace("{0}", DefaultHttpLoginProvider.getUserId());
		
		// The raw audio bytes are sent as Base64 text in the "file" parameter of the same request,
		// not as a separate binary part.
		String encoding = new String(Base64Coder.encode(audioData));
		
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("name",title);
		params.put("description",desc);
		params.put("token",DefaultHttpLoginProvider.getToken());
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());//Fecha
		params.put("file",encoding);
		
		// Tag 42 marks the upload response.
		HttpFactory.doAsyncPost(urlString, params, 42,delegate);
		
	}

	/**
	 @see com.norrario.framework.daos.provider.GreetingProvider#deleteGreetingWithId(java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void deleteGreetingWithId(String idGreeting, NotifiedHttpRequest delegate)
	{
		
	}

}
