package com.github.droidfu.http;

import android.content.Context;

import com.github.droidfu.cachefu.HttpResponseCache;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * The app's HTTP client, beside droid-fu's BetterHttp but with its own client, default headers
 * and response cache. GETs carry the default headers unless given a map of their own; post, put
 * and delete(url, headers) send exactly the caller's map, which HttpFactory fills with the
 * defaults where it wants them.
 */
public class NorrarioBetterHttp {

	public static final int DEFAULT_SOCKET_TIMEOUT = 30 * 1000;
	public static final int CACHE_SIZE = 50;

	private static AbstractHttpClient httpClient;
	private static HashMap<String, String> defaultHeaders = new HashMap<String, String>();
	private static int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
	private static HttpResponseCache responseCache = new HttpResponseCache(CACHE_SIZE);
	private static Context appContext;

	/**
	 * Builds the client. Its redirect handler is a MyRedirect, whose last target LoginRequest
	 * reads after a failed login. Default headers set before stay.
	 */
	public static void setupHttpClient() {
		AbstractHttpClient client = BetterHttp.newHttpClient(socketTimeout);
		client.setRedirectHandler(new BetterHttpRequestBase.MyRedirect());
		httpClient = client;
	}

	public static AbstractHttpClient getHttpClient() {
		return httpClient;
	}

	public static void setSocketTimeout(int socketTimeout) {
		NorrarioBetterHttp.socketTimeout = socketTimeout;
		if (httpClient != null) {
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), socketTimeout);
		}
	}

	public static void setDefaultHeader(String header, String value) {
		defaultHeaders.put(header, value);
	}

	public static HashMap<String, String> getDefaultHeaders() {
		return defaultHeaders;
	}

	public static HttpResponseCache getResponseCache() {
		return responseCache;
	}

	public static void setContext(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * A GET with the default headers. The cache is keyed by the URL less its token, so an answer
	 * stays valid from one session to the next. When cached, an answer in the cache is given
	 * without asking the server, and a 200 from the server is kept for the next time.
	 */
	public static BetterHttpRequest getWithoutToken(final String url, boolean cached) {
		return getWithoutToken(url, cached, defaultHeaders);
	}

	/** The same GET with the caller's headers in place of the defaults. */
	public static BetterHttpRequest getWithoutToken(final String url, boolean cached, HashMap<String, String> headers) {
		final String key = getUrlWithoutToken(url);
		if (!cached) {
			return new BetterHttpRequestBase(httpClient, new HttpGet(url), headers);
		}
		if (responseCache.get(key) != null) {
			return new CachedRequest(url);
		}
		return new BetterHttpRequestBase(httpClient, new HttpGet(url), headers) {
			@Override
			public BetterHttpResponse send() throws ConnectException {
				BetterHttpResponse response = super.send();
				if (response.getStatusCode() == HttpStatus.SC_OK) {
					try {
						responseCache.put(key, new CachedHttpResponse.ResponseData(HttpStatus.SC_OK, response.getResponseBodyAsBytes()));
					} catch (IOException e) {
						// an unreadable body isn't kept
					}
				}
				return response;
			}
		};
	}

	public static BetterHttpRequest post(String url, HttpEntity payload, HashMap<String, String> headers) {
		HttpPost request = new HttpPost(url);
		request.setEntity(payload);
		return new BetterHttpRequestBase(httpClient, request, headers);
	}

	public static BetterHttpRequest put(String url, HttpEntity payload, HashMap<String, String> headers) {
		HttpPut request = new HttpPut(url);
		request.setEntity(payload);
		return new BetterHttpRequestBase(httpClient, request, headers);
	}

	public static BetterHttpRequest delete(String url) {
		return delete(url, defaultHeaders);
	}

	public static BetterHttpRequest delete(String url, HashMap<String, String> headers) {
		return new BetterHttpRequestBase(httpClient, new HttpDelete(url), headers);
	}

	// The key NorrarioCachedHttpResponse looks its entry up by.
	private static String getUrlWithoutToken(String url) {
		if (url.contains("token")) {
			return url.replaceAll("\\btoken=[0-9abcdefABCDEF\\-]{0,40}", "");
		}
		return url;
	}

	/** Answers from the response cache. */
	private static class CachedRequest implements BetterHttpRequest {
		private String url;
		private int id;

		CachedRequest(String url) {
			this.url = url;
		}

		public BetterHttpResponse send() {
			return new NorrarioCachedHttpResponse(url);
		}

		public BetterHttpRequest retries(int retries) {
			return this;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}
}
