/*
 * Stand-in for droid-fu's BetterHttp (the library is served by no registry), written from its
 * callers in this project (MyApplication, LoginRequest), which only configure it: its own client,
 * socket timeout and default headers. newHttpClient also builds the client of the project's
 * NorrarioBetterHttp.
 */
package com.github.droidfu.http;

import java.util.HashMap;

import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BetterHttp {

	public static final int DEFAULT_SOCKET_TIMEOUT = 30 * 1000;
	static final int CONNECTION_TIMEOUT = 20 * 1000;
	static final int MAX_CONNECTIONS = 10;

	private static AbstractHttpClient httpClient;
	private static HashMap<String, String> defaultHeaders = new HashMap<String, String>();
	private static int socketTimeout = DEFAULT_SOCKET_TIMEOUT;

	public static void setupHttpClient() {
		httpClient = newHttpClient(socketTimeout);
	}

	public static void setSocketTimeout(int socketTimeout) {
		BetterHttp.socketTimeout = socketTimeout;
		if (httpClient != null) {
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), socketTimeout);
		}
	}

	public static void setDefaultHeader(String header, String value) {
		defaultHeaders.put(header, value);
	}

	/**
	 * A thread-safe client for http and https. https trusts what the JVM (or the device) trusts
	 * and checks host names. It does no retries of its own: BetterHttpRequestBase does them.
	 */
	static DefaultHttpClient newHttpClient(int socketTimeout) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS));

		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		return client;
	}
}
