/*
 * Creates a LoginProvider bound to a Context and selected by a Provider constant. HTTP_CON returns
 * the HttpClient provider. Every other value, including the no-argument default, returns a
 * DefaultHttpServerLoginProvider.
 */
package com.norrario.framework.daos;

import android.content.Context;

import com.norrario.framework.daos.provider.DefaultHttpLoginProvider;
import com.norrario.framework.daos.provider.DefaultHttpServerLoginProvider;
import com.norrario.framework.daos.provider.LoginProvider;
import com.norrario.framework.daos.provider.URLConnectionLoginProvider;

public class LoginFactory {
    public static LoginProvider getFactory(Context ctx) {
        return getFactory(Provider.HTTPSERVER_CON, ctx);
    }

    public static LoginProvider getFactory(int methodHttp, Context ctx) {
        LoginProvider mFactory;
        switch (methodHttp) {
        case Provider.URL_CON:
            // The UrlConnection provider is created, but HttpServer is used
            new URLConnectionLoginProvider();
            mFactory = new DefaultHttpServerLoginProvider(ctx);
            break;
        case Provider.HTTP_CON:
            // Utilize HttpClient provider
            mFactory = new DefaultHttpLoginProvider(ctx);
            break;
        // HTTP_CACHED has no login provider of its own and falls into the HTTP server branch,
        // which receives the same Context.
        case Provider.HTTP_CACHED:
        case Provider.HTTPSERVER_CON:
        default:
            // Utilize HttpServer provider
            mFactory = new DefaultHttpServerLoginProvider(ctx);
            break;
        }
        return mFactory;
    }
}
