/*
 * Starts a call to the given destination with a single asynchronous POST to the user's call
 * endpoint. The path is built from DefaultHttpLoginProvider's user id and number, and the result
 * reaches the caller only through the delegate.
 */
package com.norrario.framework.daos.provider;

import com.norrario.framework.http.HttpFactory;
import com.norrario.framework.http.NotifiedHttpRequest;

import java.util.HashMap;
import java.util.Map;

public class DefaultHttpWebCallProvider implements WebCallProvider {

	@Override
	public void doWebCallWithDestination(final String destination,
			NotifiedHttpRequest delegate) {

		String urlString = "http://203.0.113.10:7070/api/user/{0}/{1}/call".replace("{0}",
				DefaultHttpLoginProvider.getUserId());
		urlString = urlString.replace("{1}", DefaultHttpLoginProvider.getFonypounumber());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("destination", destination);
		params.put("token", DefaultHttpLoginProvider.getToken());

		// Unlike the user reads, the POST takes no cached flag.
		HttpFactory.doAsyncPost(urlString, params, 50, delegate);

	}

}
