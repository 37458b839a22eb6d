package com.norrario.framework.daos.provider;

import com.norrario.framework.http.NotifiedHttpRequest;

public interface UserProvider {

	String kTagUserActivitySent = "kTagUserActivitySent";
	String kTagUserActivityReceived = "kTagUserActivityReceived";
	String kTagUserActivityAll = "kTagUserActivityAll";

	/**
	 * Return user data since a date
	 */
	void userInfoSinceDate(String date, NotifiedHttpRequest delegate);

	/**
	 * Return user data since a date
	 */
	void userInfoSinceDate(String date, boolean cached, NotifiedHttpRequest delegate);

	/**
	 * Return all activity since date
	 */
	void userActivityWithTypeAndDate(String type, String date,
			NotifiedHttpRequest delegate);

	/**
	 * Return all activity since date
	 */
	void userActivityWithTypeAndDate(String type, String date, boolean cached,
			NotifiedHttpRequest delegate);

	/**
	 * Updates the user call forwarding
	 */
	void updateUserForwardings(String forwardingCalls, String forwardingSms,
			String applyAll, NotifiedHttpRequest delegate);

	/**
	 * Updates current user phone number and label
	 */
	void updateUserUrisWithPhone(String phoneNumber, String phoneLabel,
			String phonePin, String activeID, NotifiedHttpRequest delegate);

	/**
	 * Deletes the current user phone number uri
	 */
	void deleteUserUrisWithIdActive(String activeID, NotifiedHttpRequest delegate);

	/**
	 * Inserts a new phone number for the user
	 */
	void insertUserUrisWithIdActive(String activeID, String phoneNumber,
			String phoneLabel, String phonePin, NotifiedHttpRequest delegate);

	/**
	 * Updates the user email address
	 */
	void updateUserEmail(String email, NotifiedHttpRequest delegate);

	/**
	 * Updates the user password
	 */
	void updateUserPassword(String oldPassword, String newPassword,
			NotifiedHttpRequest delegate);

	/**
	 * Changes the calls greeting using greeting id
	 */
	void updateUserGreetingWithID(String welcomeID, String applyAll,
			NotifiedHttpRequest delegate);

	/**
	 * Updates the voicemail to email and extended settings
	 */
	void updateVoiceEmailAndExtended(String voiceToEmail, String voicemailEmail,
			NotifiedHttpRequest delegate);

	/**
	 * Applies the default greeting to all
	 */
	void applyAllDefaultGreeting(NotifiedHttpRequest delegate);
}
