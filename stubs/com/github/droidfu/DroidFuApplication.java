/*
 * Stand-in for droid-fu's DroidFuApplication (the library is served by no registry), written from
 * its callers (NorrarioApplication extends it, MyApplication overrides the two hooks): an
 * Application that calls onBroughtToForeground when the first of its activities starts and
 * onBroughtToBackground when the last one stops.
 */
package com.github.droidfu;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class DroidFuApplication extends Application {

	private int startedActivities;

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity activity) {
				if (startedActivities++ == 0) {
					onBroughtToForeground();
				}
			}

			public void onActivityStopped(Activity activity) {
				if (startedActivities > 0 && --startedActivities == 0) {
					onBroughtToBackground();
				}
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	public void onBroughtToBackground() {
	}

	public void onBroughtToForeground() {
	}
}
