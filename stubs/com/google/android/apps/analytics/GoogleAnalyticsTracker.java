/*
 * Stand-in for the Google Analytics for Android v1 tracker (a tracking service, not rebuilt),
 * written from its one caller, MainTabFragment. It sends nothing: it keeps and logs the session
 * it is asked to start.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker instance;

	private String accountId;
	private int dispatchPeriod;
	private long sessionStart;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		this.dispatchPeriod = dispatchPeriod;
		this.sessionStart = System.currentTimeMillis();
		Log.d(TAG, "session not sent: " + accountId + " of " + context.getPackageName() + ", every " + dispatchPeriod + " s");
	}
}
