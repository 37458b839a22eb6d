package com.norrario.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Environ {

	/**
	 * The directory for the app's own recordings: its folder on external storage when that is
	 * mounted, else its private files folder. Never null.
	 */
	public static File getBestStorageDirectory(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File dir = context.getExternalFilesDir(null);
			if (dir != null && (dir.isDirectory() || dir.mkdirs())) {
				return dir;
			}
		}
		return context.getFilesDir();
	}
}
