/*
 * Hands out the password recovery provider. All four Provider constants and any other int lead to
 * one branch that builds a new DefaultHttpServerRecoveryProvider. The short form requests
 * HTTPSERVER_CON for the given Context.
 */
package com.norrario.framework.daos;

import android.content.Context;

import com.norrario.framework.daos.provider.DefaultHttpServerRecoveryProvider;
import com.norrario.framework.daos.provider.RecoveryPasswordProviver;

public class RecoveryPasswordFactory {
    public static RecoveryPasswordProviver getFactory(Context ctx) {
        return getFactory(Provider.HTTPSERVER_CON, ctx);
    }

    public static RecoveryPasswordProviver getFactory(int methodHttp,
            Context ctx) {
        RecoveryPasswordProviver mFactory;
        switch (methodHttp) {
        case Provider.URL_CON:
        case Provider.HTTP_CON:
        case Provider.HTTP_CACHED:
        case Provider.HTTPSERVER_CON:
        default:
            // Utilize HttpServer provider
            mFactory = new DefaultHttpServerRecoveryProvider();
            break;
        }
        return mFactory;
    }
}
