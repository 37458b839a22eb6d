package com.norrario.framework.daos.provider;

import com.norrario.framework.http.NotifiedHttpRequest;

public interface GreetingProvider {

	/**
	 * Return greeting with ID
	 */
	void greetingWithId(String idGreeting, NotifiedHttpRequest delegate);

	/**
	 * Delete the greeting with ID
	 */
	void deleteGreetingWithId(String idGreeting, NotifiedHttpRequest delegate);

	/**
	 * Return the greetings since the given greeting
	 */
	void greetingListSinceGreeting(String idGreeting, NotifiedHttpRequest delegate);

	/**
	 * Upload the greeting data with a name and title
	 */
	void uploadGreetingWithTitle(String greetingName, String title,
	                             byte[] data, NotifiedHttpRequest delegate);

}
