package com.norrario.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Identifies this installation to the server: a random UUID made on first use and kept in the
 * app's own preferences (apart from the user's, which logout clears).
 */
public class DeviceHelper {

	private static final String PREFS_NAME = "device";
	private static final String K_UUID = "uuid";

	private final Context mContext;

	public DeviceHelper(Context context) {
		mContext = context;
	}

	public String getUUID() {
		synchronized (DeviceHelper.class) {
			SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String uuid = prefs.getString(K_UUID, null);
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
				prefs.edit().putString(K_UUID, uuid).commit();
			}
			return uuid;
		}
	}
}
