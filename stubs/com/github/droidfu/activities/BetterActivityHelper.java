/*
 * Stand-in for droid-fu's BetterActivityHelper (the library is served by no registry), written
 * from its one caller, MyApplication.isApplicationBroughtToBackground.
 */
package com.github.droidfu.activities;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class BetterActivityHelper {

	/**
	 * True when this app's process is not the one in the foreground (none of its screens shows).
	 */
	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (RunningAppProcessInfo process : processes) {
				if (process.pid == Process.myPid() || context.getPackageName().equals(process.processName)) {
					return process.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}
}
