/*
 * Asks the service to place a call to the given destination for the signed-in user. The
 * destination is posted as a parameter to the user's /call path, which is built from the login
 * provider's session ids. The post uses tag 50 and a null headers argument, so no token header is
 * added here.
 */
package com.norrario.framework.daos.provider;

import com.norrario.framework.http.HttpFactory;
import com.norrario.framework.http.NotifiedHttpRequest;

import java.util.HashMap;
import java.util.Map;

public class DefaultHttpServerWebCallProvider implements WebCallProvider {

	@Override
    public void doWebCallWithDestination(String destination, NotifiedHttpRequest delegate) {

		String strServiceUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/call"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("destination", destination);

		HttpFactory.doAsyncPost(strServiceUrl, null, params, 50, new NotifiedHttpRequest[]{
                delegate});

	}

}
