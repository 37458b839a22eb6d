package com.norrario.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a number to the phone's own dialer or SMS app.
 */
public class TelephonyHelper {

	/**
	 * Calls the number (ACTION_CALL, tel: with '#' and '*' encoded).
	 */
	public static void startNativeCall(Context context, String number) {
		start(context, new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
	}

	/**
	 * Opens a new SMS to the number (ACTION_SENDTO, smsto:).
	 */
	public static void startNativeSms(Context context, String number) {
		start(context, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)));
	}

	private static void start(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
