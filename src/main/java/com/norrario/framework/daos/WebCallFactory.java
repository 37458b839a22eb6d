/*
 * Returns a new WebCallProvider. HTTPSERVER_CON, which the no-argument overload passes, gives the
 * HTTP server implementation. Every other value gives the HttpClient one.
 */
package com.norrario.framework.daos;

import com.norrario.framework.daos.provider.DefaultHttpServerWebCallProvider;
import com.norrario.framework.daos.provider.DefaultHttpWebCallProvider;
import com.norrario.framework.daos.provider.WebCallProvider;

public class WebCallFactory {
    public static WebCallProvider getFactory() {
        return getFactory(Provider.HTTPSERVER_CON);
    }

    public static WebCallProvider getFactory(int methodHttp) {
        WebCallProvider mFactory;
        switch (methodHttp) {
        case Provider.HTTP_CON:
            // Utilize HttpClient provider
            mFactory = new DefaultHttpWebCallProvider();
            break;
        case Provider.HTTPSERVER_CON:
            // Utilize Http Server provider
            mFactory = new DefaultHttpServerWebCallProvider();
            break;

        // URL_CON and HTTP_CACHED have no label of their own and reach this branch.
        default:
            // Utilize HttpClient provider as default
            mFactory = new DefaultHttpWebCallProvider();
            break;
        }
        return mFactory;
    }
}
