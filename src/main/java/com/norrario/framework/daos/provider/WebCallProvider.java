/*
 * Contract for starting a call to a destination, with the outcome delivered through the
 * NotifiedHttpRequest delegate.
 */
package com.norrario.framework.daos.provider;

import com.norrario.framework.http.NotifiedHttpRequest;

public interface WebCallProvider {

	int READ_TIME_OUT = 1;

	/**
	 * Do web call with destination
	 */
	void doWebCallWithDestination(String destination, NotifiedHttpRequest delegate);

}
