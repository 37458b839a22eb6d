/*
 * Maps a Provider constant to a new ContactsProvider. URL_CON, HTTP_CON, HTTP_CACHED and
 * HTTPSERVER_CON each get their own implementation, and the no-argument form asks for the HTTP
 * server one.
 */
package com.norrario.framework.daos;

import com.norrario.framework.daos.provider.ContactsProvider;
import com.norrario.framework.daos.provider.DefaultHttpContactsProvider;
import com.norrario.framework.daos.provider.DefaultHttpServerContactsProvider;
import com.norrario.framework.daos.provider.URLConnectionContactsProvider;
import com.norrario.framework.daos.provider.cache.CachedContactsProvider;

public class ContactsFactory {
    public static ContactsProvider getFactory() {
        return getFactory(Provider.HTTPSERVER_CON);
    }

    public static ContactsProvider getFactory(int methodHttp) {
        ContactsProvider mFactory;
        // Each branch constructs a fresh instance, so two calls never share a provider object.
        switch (methodHttp) {
        case Provider.URL_CON:
            // Utilize UrlConnection provider
            mFactory = new URLConnectionContactsProvider();
            break;
        case Provider.HTTP_CON:
            // Utilize HttpClient provider
            mFactory = new DefaultHttpContactsProvider();
            break;
        case Provider.HTTP_CACHED:
            // Utilize Cached provider
            mFactory = new CachedContactsProvider();
            break;
        case Provider.HTTPSERVER_CON:
            // Utilize Http Server Provider
            mFactory = new DefaultHttpServerContactsProvider();
            break;
        // Values outside the four constants, for example 3, fall back to the HttpClient provider,
        // the same class that HTTP_CON returns.
        default:
            // Utilize HttpClient provider as default
            mFactory = new DefaultHttpContactsProvider();
            break;
        }
        return mFactory;
    }
}
