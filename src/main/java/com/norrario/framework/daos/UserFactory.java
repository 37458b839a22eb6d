/*
 * Selects a UserProvider by Provider constant. The no-argument form gives the HTTP server
 * implementation.
 */
package com.norrario.framework.daos;

import com.norrario.framework.daos.provider.DefaultHttpServerUserProvider;
import com.norrario.framework.daos.provider.DefaultHttpUserProvider;
import com.norrario.framework.daos.provider.UserProvider;
import com.norrario.framework.daos.provider.cache.CachedUserProvider;

public class UserFactory {
	public static UserProvider getFactory() {
		return getFactory(Provider.HTTPSERVER_CON);
	}

	public static UserProvider getFactory(int methodHttp) {
		UserProvider mFactory = null;
		switch (methodHttp) {
		// URL_CON leaves mFactory at its initial null, so a caller passing it must handle a null
		// result.
		case Provider.URL_CON:
			// No UrlConnection provider, returns null
			break;
		case Provider.HTTP_CON:
			mFactory = new DefaultHttpUserProvider();
			break;
		case Provider.HTTP_CACHED:
			mFactory = new CachedUserProvider();
			break;
		case Provider.HTTPSERVER_CON:
			mFactory = new DefaultHttpServerUserProvider();
			break;
		// Unknown values, such as 3, use the HttpClient provider, the same class HTTP_CON gets.
		default:
			mFactory = new DefaultHttpUserProvider();
			break;
		}
		return mFactory;
	}
}
