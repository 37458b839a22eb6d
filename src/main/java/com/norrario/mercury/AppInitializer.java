/*
 * Keeps the application Context taken from the Application passed to the constructor, and exposes
 * the account type string as a constant. init takes an Activity.
 */
package com.norrario.mercury;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class AppInitializer {

    public static final String ACCOUNT_TYPE = "com.norrario.mercury";
    private static final String TAG_LOG = "AppInitializer";
    
    public AppInitializer(Application app) {
        mContext = app.getApplicationContext();
    }
    
    public void init(Activity activity) {
        
    }
    
    private Context mContext;
    
}
