package com.norrario.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ContextHelper {

	/**
	 * True when the app is built debuggable (android:debuggable in the manifest).
	 */
	public static boolean isDebugMode(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
