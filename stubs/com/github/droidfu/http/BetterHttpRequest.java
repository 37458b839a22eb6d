/*
 * Stand-in for droid-fu's BetterHttpRequest (the library is served by no registry), written from
 * its callers in this project (HttpFactory, AsyncRequest).
 */
package com.github.droidfu.http;

import java.net.ConnectException;

public interface BetterHttpRequest {

	/**
	 * Sends the request and waits for the answer. Any transport failure, after the retries, comes
	 * as a ConnectException whose cause is the original exception.
	 */
	public BetterHttpResponse send() throws ConnectException;

	/** How many more times a request is tried after a transport failure. */
	public BetterHttpRequest retries(int retries);

	/** The caller's tag, handed back to the listeners with the response. */
	public void setId(int id);

	public int getId();
}
