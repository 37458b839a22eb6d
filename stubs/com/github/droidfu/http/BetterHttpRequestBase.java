/*
 * Stand-in for droid-fu's BetterHttpRequestBase (the library is served by no registry), written
 * from its callers in this project: a request over an Apache HttpClient with its headers, its
 * retries and its id, and MyRedirect, the redirect handler whose last target LoginRequest reads.
 */
package com.github.droidfu.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class BetterHttpRequestBase implements BetterHttpRequest {

	public static final int DEFAULT_RETRIES = 3;
	static final long RETRY_PAUSE_MS = 1000;

	protected AbstractHttpClient httpClient;
	protected HttpRequestBase request;
	protected int maxRetries = DEFAULT_RETRIES;
	private int id;

	/**
	 * The headers are copied onto the request now, so later changes to the map don't reach it.
	 */
	public BetterHttpRequestBase(AbstractHttpClient httpClient, HttpRequestBase request, Map<String, String> headers) {
		this.httpClient = httpClient;
		this.request = request;
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				request.setHeader(header.getKey(), header.getValue());
			}
		}
	}

	public BetterHttpResponse send() throws ConnectException {
		IOException failure = null;
		for (int attempt = 0; attempt <= maxRetries; attempt++) {
			if (attempt > 0) {
				try {
					Thread.sleep(RETRY_PAUSE_MS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			try {
				return new BetterHttpResponseImpl(httpClient.execute(request));
			} catch (IOException e) {
				failure = e;
				// A wrong host name, a refused certificate or a timeout won't mend by trying again.
				if (e instanceof UnknownHostException || e instanceof SSLException || e instanceof InterruptedIOException) {
					break;
				}
			}
		}
		ConnectException e = new ConnectException(String.valueOf(failure));
		e.initCause(failure);
		throw e;
	}

	public BetterHttpRequest retries(int retries) {
		maxRetries = Math.max(0, retries);
		return this;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Follows redirects as Apache's default handler does, and records where the last redirect
	 * answer pointed to, whether it was followed or not (a POST's 302 is not).
	 */
	public static class MyRedirect extends DefaultRedirectHandler {

		public volatile URI lastRedirectedUri;

		@Override
		public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
			int status = response.getStatusLine().getStatusCode();
			Header location = response.getFirstHeader("location");
			if (location != null && (status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_MOVED_TEMPORARILY
					|| status == HttpStatus.SC_SEE_OTHER || status == HttpStatus.SC_TEMPORARY_REDIRECT)) {
				try {
					URI uri = new URI(location.getValue().trim());
					HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
					if (!uri.isAbsolute() && target != null) {
						uri = new URI(target.toURI()).resolve(uri);
					}
					lastRedirectedUri = uri;
				} catch (Exception e) {
					// not a URI: nothing to record
				}
			}
			return super.isRedirectRequested(response, context);
		}
	}
}
