package com.norrario.framework;

import android.content.Context;

/**
 * Values shared by the login, the HTTP set-up and the account and sync code.
 */
public class Constants {

	/** Android account type of the app's account: the literal the account code uses elsewhere. */
	public static final String ACCOUNT_TYPE = "com.norrario.mercury";

	/** Token type asked from the AccountManager by the sync adapters. */
	public static final String AUTHTOKEN_TYPE = ACCOUNT_TYPE;

	/** Value of the app's fixed "Authorization" header (a placeholder, like the code's other keys). */
	public static final String AUTHORIZATION = "YOUR_AUTHORIZATION_KEY";

	/** A Dutch mobile number: 06 and eight digits. */
	public static final String USERNAME_PATTERN = "06\\d{8}";

	/**
	 * Called first in the Application's onCreate. The values above are fixed, so there is nothing
	 * to load.
	 */
	public static void init(Context context) {
	}
}
