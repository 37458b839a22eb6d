/*
 * Static shortcuts that show a short toast from either a string resource id or literal text. The
 * showIfDebug overloads show it only when ContextHelper.isDebugMode reports debug mode for the
 * given context.
 */
package com.norrario.framework.widgets;

import android.content.Context;
import android.widget.Toast;

import com.norrario.common.ContextHelper;

public class ToastHelper {
	
	public static void showIfDebug(Context context, int resource) {
		if (ContextHelper.isDebugMode(context)) {
			ToastHelper.show(context, resource);
		}
	}
	
	public static void showIfDebug(Context context, String resource) {
		if (ContextHelper.isDebugMode(context)) {
			ToastHelper.show(context, resource);
		}
	}
	
	public static void show(Context context, int resource) {
		Toast.makeText(context, resource, Toast.LENGTH_SHORT).show();
	}
	
	public static void show(Context context, String resource) {
		Toast.makeText(context, resource, Toast.LENGTH_SHORT).show();
	}

}
