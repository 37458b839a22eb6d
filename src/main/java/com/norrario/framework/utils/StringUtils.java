/*
 * String helpers for blank checks, for mapping "1" or "true" strings to and from booleans, and for
 * turning a string's bytes into hex.
 */
package com.norrario.framework.utils;

import android.text.TextUtils;

import java.math.BigInteger;

public class StringUtils {

	public static final String EMPTY = "";
	public static final String ZERO_BOOLEAN = "0";	
	public static final String ONE_BOOLEAN = "1";	
	public static final String FALSE_BOOLEAN = "false";
	public static final String TRUE_BOOLEAN = "true";

	// ================== Hex String Methods ===========================
	//
	private static final String TO_HEX = "%x";

	/**
	 * True for null and for strings that are empty after trimming, such as "  ".
	 */
	public static boolean isNullOrEmpty(String str) {
		return str != null ? TextUtils.isEmpty(str.trim()) : true;
	}

	public static boolean isOneOrTrue(String value) {
		return ONE_BOOLEAN.equals(value) || TRUE_BOOLEAN.equalsIgnoreCase(value);
	}

	public static boolean isOne(String value) {
		return ONE_BOOLEAN.equals(value);
	}

	public static boolean isTrue(String value) {
		return TRUE_BOOLEAN.equalsIgnoreCase(value);
	}

	public static String boolToNumberString(boolean value) {
		return value ? ONE_BOOLEAN : ZERO_BOOLEAN;
	}


	/**
	 * Convert String to format Hexadecimal String
	 */
	public static String toHex(String arg) {
		// The default-charset bytes are read as one signed big-endian number, so "A" (byte 0x41)
		// gives "41". On any exception, null input included, the result stays empty.
		String result = EMPTY;
		try {
			result = String.format(TO_HEX, new BigInteger(arg.getBytes()));
		} catch (Exception e) {
			// lets return empty string
		}
		return result;
	}

}
