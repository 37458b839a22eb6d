/*
 * Runs HttpFactory against a real JDK HttpServer on a free loopback port. The server logs each
 * request as one line in seen and answers "answer to " plus the method, with a 404 for /missing.
 * The client is configured as the app configures it. The tests then check the synchronous POST and
 * GET calls, and the asynchronous PUT and DELETE calls, whose results arrive through the main
 * looper.
 */
package com.norrario.framework.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.github.droidfu.http.BetterHttpResponse;
import com.github.droidfu.http.NorrarioBetterHttp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.norrario.mercury.harness.AppRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** HttpFactory's requests through NorrarioBetterHttp, against a local server. */
@RunWith(AppRunner.class)
public class HttpFactoryTest {

	private HttpServer server;
	private String base;
	/** One line per request: method, URI, the headers asked for and the body. */
	private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange ex) -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			// getFirst returns null for an absent header, so the logged line reads "custom=null"
			// or "type=null", as the assertions expect.
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " auth=" + ex.getRequestHeaders().getFirst("Authorization")
					+ " custom=" + ex.getRequestHeaders().getFirst("X-Custom") + " type=" + ex.getRequestHeaders().getFirst("Content-Type")
					+ " body=" + body.toString("UTF-8"));
			byte[] answer = ("answer to " + ex.getRequestMethod()).getBytes("UTF-8");
			// The response length is declared up front as the exact byte count written next.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		// The base URL is built from the port actually bound, because it differs from run to run.
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		// as MyApplication.onCreate sets it up
		NorrarioBetterHttp.setupHttpClient();
		NorrarioBetterHttp.setSocketTimeout(5000);
		// This default header goes out with every request, which is why every logged line contains
		// auth=auth-1.
		NorrarioBetterHttp.setDefaultHeader("Authorization", "auth-1");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void requestsReachTheServerWithMethodHeadersAndBody() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("n", 5);
		HashMap<String, String> custom = new HashMap<String, String>();
		custom.put("X-Custom", "c1");
		BetterHttpResponse post = HttpFactory.generatePOSTRequest(base + "/p", custom, params);
		assertEquals(200, post.getStatusCode());
		assertEquals("answer to POST", post.getResponseBodyAsString());

		// The same map is reused with a new value for n. In the GET it becomes a query parameter,
		// and the space is encoded as "+".
		params.put("n", "a b");
		BetterHttpResponse get = HttpFactory.generateGETRequest(base + "/g", params);
		assertEquals("answer to GET", get.getResponseBodyAsString());

		// The POST carries its parameters as a JSON body plus the custom header. The GET carries
		// neither a body nor a content type.
		assertEquals("POST /p auth=auth-1 custom=c1 type=application/json; charset=utf-8 body={\"n\":5}", seen.get(0));
		assertEquals("GET /g?n=a+b auth=auth-1 custom=null type=null body=", seen.get(1));
	}

	@Test
	public void asyncRequestHandsTheResponseToItsListenersWithTheId() throws Exception {
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		NotifiedHttpRequest listener = new NotifiedHttpRequest() {
			public void notifySuccess(BetterHttpResponse data, int requestId) {
				try {
					calls.add("success " + requestId + " " + data.getResponseBodyAsString());
				} catch (Exception e) {
					calls.add(e.toString());
				}
			}

			public void notifyError(BetterHttpResponse data, int requestId) {
				calls.add("error " + requestId + " " + data.getStatusCode());
			}

			public void notifyNoConnection(int requestId) {
				calls.add("no connection " + requestId);
			}

			public void notifyErrorConnecting(Exception e, int requestId) {
				calls.add("error connecting " + requestId);
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("k", "v");
		// The same listener is passed twice, so one PUT must produce two identical success calls
		// with id 7.
		HttpFactory.doAsyncPut(base + "/u", params, 7, listener, listener);
		waitFor(calls, 2);
		// With null parameters the request still goes out. Its 404 must reach notifyError,
		// carrying request id 8 and the status code.
		HttpFactory.doAsyncDelete(base + "/missing", null, 8, listener);
		waitFor(calls, 3);

		assertEquals("success 7 answer to PUT", calls.get(0));
		assertEquals("success 7 answer to PUT", calls.get(1));
		assertEquals("error 8 404", calls.get(2));
		// Only a prefix is checked here. PUT sends JSON without a charset, while DELETE is sent as
		// form-encoded.
		assertTrue(seen.get(0).startsWith("PUT /u auth=auth-1 custom=null type=application/json body={\"k\":\"v\"}"));
		assertTrue(seen.get(1).startsWith("DELETE /missing auth=auth-1 custom=null type=application/x-www-form-urlencoded"));
	}

	// The answer comes through the main looper, which Robolectric keeps paused.
	private static void waitFor(List<String> calls, int count) throws InterruptedException {
		// Waits up to 1000 rounds of 10 ms, about ten seconds, running the main looper's queued
		// callbacks after each sleep.
		for (int i = 0; i < 1000 && calls.size() < count; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// The count must match exactly, so an extra listener call fails the test too.
		assertEquals(count, calls.size());
	}
}
