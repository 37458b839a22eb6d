/*
 * Builds an AddressBookProvider for a given Context. Every Provider constant and any other int
 * reach the same branch, so the result is always a new DefaultHttpServerAddressBookProvider.
 */
package com.norrario.framework.daos;

import android.content.Context;

import com.norrario.framework.daos.provider.AddressBookProvider;
import com.norrario.framework.daos.provider.DefaultHttpServerAddressBookProvider;

public class AddressBookFactory {
    public static AddressBookProvider getFactory(Context ctx) {
        return getFactory(Provider.HTTPSERVER_CON, ctx);
    }

    public static AddressBookProvider getFactory(int methodHttp, Context ctx) {
        AddressBookProvider mFactory;
        // All labels share one branch, so the Context is the only argument that reaches the
        // provider.
        switch (methodHttp) {
        case Provider.URL_CON:
        case Provider.HTTP_CON:
            // Default utilizamos HttpServer
        case Provider.HTTP_CACHED:
        case Provider.HTTPSERVER_CON:
        default:
            // Utilize HttpServer provider
            mFactory = new DefaultHttpServerAddressBookProvider(ctx);
            break;
        }
        return mFactory;
    }
}
