/*
 * Chooses which ActivityProvider implementation handles activity requests, keyed by an int from
 * Provider. Each call builds and returns a new instance, and nothing is kept between calls.
 */
package com.norrario.framework.daos;

import com.norrario.framework.daos.provider.ActivityProvider;
import com.norrario.framework.daos.provider.DefaultHttpActivityProvider;
import com.norrario.framework.daos.provider.DefaultHttpServerActivityProvider;
import com.norrario.framework.daos.provider.URLConnectionActivityProvider;

public class ActivityFactory {
    public static ActivityProvider getFactory() {
        // With no argument, HTTPSERVER_CON is used, so callers get a
        // DefaultHttpServerActivityProvider.
        return getFactory(Provider.HTTPSERVER_CON);
    }

    public static ActivityProvider getFactory(int methodHttp) {
        ActivityProvider mFactory;
        switch (methodHttp) {
        case Provider.URL_CON:
            // The UrlConnection provider is created, but HttpClient is used
            new URLConnectionActivityProvider();
            mFactory = new DefaultHttpActivityProvider();
            break;
        case Provider.HTTPSERVER_CON:
            // Utilize HttpServer provider
            mFactory = new DefaultHttpServerActivityProvider();
            break;
        // HTTP_CACHED, HTTP_CON and any value outside the Provider constants, such as 3, all fall
        // through to the HttpClient provider.
        case Provider.HTTP_CACHED:
        case Provider.HTTP_CON:
            // Default utilizamos HttpClient
        default:
            // Utilize HttpClient provider as default
            mFactory = new DefaultHttpActivityProvider();
            break;
        }
        return mFactory;
    }
}
