/*
 * Returns a new GreetingProvider chosen by a Provider constant. Only HTTPSERVER_CON, which is also
 * the no-argument default, yields the HTTP server implementation.
 */
package com.norrario.framework.daos;

import com.norrario.framework.daos.provider.DefaultHttpGreetingProvider;
import com.norrario.framework.daos.provider.DefaultHttpServerGreetingProvider;
import com.norrario.framework.daos.provider.GreetingProvider;

public class GreetingsFactory {
    public static GreetingProvider getFactory() {
        return getFactory(Provider.HTTPSERVER_CON);
    }

    public static GreetingProvider getFactory(int methodHttp) {
        GreetingProvider mFactory;
        switch (methodHttp) {
        case Provider.HTTP_CON:
            mFactory = new DefaultHttpGreetingProvider();
            break;
        case Provider.HTTPSERVER_CON:
            mFactory = new DefaultHttpServerGreetingProvider();
            break;
        // URL_CON, HTTP_CACHED and unknown values share the HttpClient provider that HTTP_CON also
        // gets.
        case Provider.URL_CON:
        case Provider.HTTP_CACHED:
        default:
            // Default utilizamos HttpClient
            mFactory = new DefaultHttpGreetingProvider();
            break;
        }
        return mFactory;
    }
}
