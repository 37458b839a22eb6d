package com.norrario.framework.utils;

import android.util.Base64;

/**
 * Standard Base64 without line breaks, as the JSON bodies embed it (android.util.Base64).
 */
public class Base64Coder {

	public static char[] encode(byte[] in) {
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}
}
