/*
 * Assembles GET, POST, PUT and DELETE requests for NorrarioBetterHttp, putting parameters into a
 * URL query, a JSON body or a form body, and building a header map. Many methods start from a copy
 * of NorrarioBetterHttp's default headers and add a Content-type. Where caller headers are also
 * taken, the order in which they are put decides which value wins for a shared name. Async methods
 * tag the request with an id and pass it to sendAsynch, which wraps it in an AsyncRequest and
 * queues it on the shared pool; results then reach the NotifiedHttpRequest listeners through
 * AsyncRequest.
 */
package com.norrario.framework.http;

import com.github.droidfu.http.BetterHttpRequest;
import com.github.droidfu.http.BetterHttpResponse;
import com.github.droidfu.http.NorrarioBetterHttp;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Builds requests through NorrarioBetterHttp. generate* methods send on the calling thread and block
 * until the response arrives; doAsync* methods hand the request to the shared pool.
 */
public class HttpFactory {
	/**
	 * Fixed pool size: at most four queued requests run at once, and further ones wait in the
	 * executor's queue.
	 */
	protected static final int NUM_THREADS = 4;
	/**
	 * Shared by every async method through sendAsynch and created once when the class loads.
	 */
	protected static ThreadPoolExecutor mPoolExecutor;

	public static final String DEVICE_ID = "Android-Id";
	
	protected static String deviceID;

	static {
		// newFixedThreadPool returns a ThreadPoolExecutor, which is what lets this cast succeed.
		mPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(NUM_THREADS);
	}

	public static BetterHttpResponse generateGETRequest(String url, Map<String, Object> params) throws ConnectException {
		return generateGETRequest(url, params, false);
	}

	public static BetterHttpResponse generateGETRequest(String url, Map<String, Object> params, boolean cached) throws ConnectException {
		url = appendGetParams(url, params);
		
		// The parameters are already in url, so no body and no header map are passed; cached goes
		// straight to getWithoutToken.
		BetterHttpRequest req = NorrarioBetterHttp.getWithoutToken(url, cached);
		
		return req.send();
	}

	public static BetterHttpResponse generateDELETERequest(String url, Map<String, Object> params) throws ConnectException {
		// DELETE parameters also travel in the query string, and no header map is passed here,
		// unlike doAsyncDelete.
		url = appendGetParams(url, params);
		
		BetterHttpRequest req = NorrarioBetterHttp.delete(url);
		
		return req.send();
	}

	public static BetterHttpResponse generatePUTRequestWithJSON(String url, Map<String, Object> params) throws ConnectException {
		return generatePUTRequestWithJSONandParamComunication(url, params);
	}

	public static BetterHttpResponse generatePUTRequestWithJSONandParamComunication(String url, Map<String, Object> params) throws ConnectException {

		// JSONObject serialises the map, so {a=1, b=x} becomes {"a":1,"b":"x"}; the key order in
		// the output is not guaranteed.
		JSONObject jsonParams = new JSONObject(params);
		String jsonInString = jsonParams.toString();
		
		try {
			jsonInString = new String(jsonInString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {}
		
		HttpEntity payload = null;

		try {
			payload = new StringEntity(jsonInString, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		
		HashMap<String, String> headers = new HashMap<String, String>();
		// Copying into a fresh map means the Content-type added below goes only into this
		// request's headers.
		HashMap<String, String> defHeaders = NorrarioBetterHttp.getDefaultHeaders();
		if (defHeaders != null) {
			for (Map.Entry<String, String> entry : defHeaders.entrySet()) {
				headers.put(entry.getKey(), entry.getValue());
			}
		}
		// Put after the defaults, so it replaces any default Content-type; no charset is stated,
		// unlike the POST methods.
		headers.put("Content-type", "application/json");

		BetterHttpRequest req = NorrarioBetterHttp.put(url, payload, headers);
		
		return req.send();
	}

	public static void doAsyncGet(String url, Map<String, Object> params, int id, NotifiedHttpRequest... listener) {
		doAsyncGet(url, params, false, id, listener);
	}

	public static void doAsyncGet(String url, Map<String, Object> params, boolean cached, int id, NotifiedHttpRequest... listener) {
		url = appendGetParams(url, params);

		BetterHttpRequest req = NorrarioBetterHttp.getWithoutToken(url, cached);
		// The id is what AsyncRequest hands back to each listener as requestId, letting one
		// listener tell several requests apart.
		req.setId(id);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		HashMap<String, String> defHeaders = NorrarioBetterHttp.getDefaultHeaders();
		if (defHeaders != null) {
			for (Map.Entry<String, String> entry : defHeaders.entrySet()) {
				headers.put(entry.getKey(), entry.getValue());
			}
		}
		
		sendAsynch(req, listener);
	}

	public static void doAsyncGet(String url, HashMap<String, String> customHeaders, Map<String, Object> params, boolean cached, int id, NotifiedHttpRequest... listener) {
		url = appendGetParams(url, params);

		HashMap<String, String> headers = new HashMap<String, String>();
		HashMap<String, String> defHeaders = NorrarioBetterHttp.getDefaultHeaders();
		if (defHeaders != null) {
			for (Map.Entry<String, String> entry : defHeaders.entrySet()) {
				headers.put(entry.getKey(), entry.getValue());
			}
		}
		// Caller headers go in after the defaults, so for a shared name the caller's value wins:
		// default token=A with custom token=B sends token=B.
		if (customHeaders != null) {
			for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
				headers.put(entry.getKey(), entry.getValue());
			}
		}

		BetterHttpRequest req = NorrarioBetterHttp.getWithoutToken(url, cached, headers);
		req.setId(id);
		
		sendAsynch(req, listener);
	}

	/**
	 * Sends the form body with only the caller's headers: no defaults are merged in, and a null
	 * map becomes an empty one.
	 */
	public static void doAsyncSimplePost(String url, List<NameValuePair> nameValuePairs, HashMap<String, String> headers, int id, NotifiedHttpRequest... listener) {
		UrlEncodedFormEntity payload = null;
		try {
			// UrlEncodedFormEntity joins the pairs as key=value with '&', so [(a,1),(b,x y)] gives
			// a=1&b=x+y.
			payload = new UrlEncodedFormEntity(nameValuePairs);
		} catch (UnsupportedEncodingException e) {}
		
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		
		BetterHttpRequest req = NorrarioBetterHttp.post(url, payload, headers);
		req.setId(id);
		
		sendAsynch(req, listener);
	}

	/**
	 * Form-encoded POST with a copy of the default headers and no caller headers.
	 */
	public static void doAsyncPostNoJSON(String url, List<NameValuePair> nameValuePairs, int id, NotifiedHttpRequest... listener) {
		UrlEncodedFormEntity payload = null;
		try {
			payload = new UrlEncodedFormEntity(nameValuePairs);
		} catch (UnsupportedEncodingException e) {}
		
		HashMap<String, String> headers = new HashMap<String, String>();
		HashMap<String, String> defHeaders = NorrarioBetterHttp.getDefaultHeaders();
		if (defHeaders != null) {
			for (Map.Entry<String, String> entry : defHeaders.entrySet()) {
				headers.put(entry.getKey(), entry.getValue());
			}
		}
		
		BetterHttpRequest req = NorrarioBetterHttp.post(url, payload, headers);
		req.setId(id);
		
		sendAsynch(req, listener);
	}

	/**
	 * Default headers are written into the caller's own map, so that map is changed and defaults
	 * override caller entries with the same name; headers must not be null.
	 */
	public static void doAsyncPostNoJSON(String url, HashMap<String, String> headers, List<NameValuePair> nameValuePairs, int id, NotifiedHttpRequest... listener) {
		UrlEncodedFormEntity payload = null;
		try {
			payload = new UrlEncodedFormEntity(nameValuePairs);
		} catch (UnsupportedEncodingException e) {}
		
		HashMap<String, String> defHeaders = NorrarioBetterHttp.getDefaultHeaders();
		if (defHeaders != null) {
			for (Map.Entry<String, String> entry : defHeaders.entrySet()) {
				headers.put(entry.getKey(), entry.getValue());
			}
		}
		
		BetterHttpRequest req = NorrarioBetterHttp.post(url, payload, headers);
		req.setId(id);
		
		sendAsynch(req, listener);
	}

	/**
	 * Takes a ready-made entity; as in the overload above, defaults go into the caller's map and
	 * override matching caller entries.
	 */
	public static void doAsyncPostNoJSON(String url, HashMap<String, String> headers, HttpEntity payload, int id, NotifiedHttpRequest... listener) {
		HashMap<String, String> defHeaders = NorrarioBetterHttp.getDefaultHeaders();
		if (defHeaders != null) {
			for (Map.Entry<String, String> entry : defHeaders.entrySet()) {
				headers.put(entry.getKey(), entry.getValue());
			}
		}
		
		BetterHttpRequest req = NorrarioBetterHttp.post(url, payload, headers);
		req.setId(id);
		
		sendAsynch(req, listener);
	}

	public static void doAsyncPost(String url, Map<String, Object> params, int id, NotifiedHttpRequest... listener) {
		// A null customHeaders map is skipped below, so only the defaults and the JSON
		// Content-type are sent.
		doAsyncPost(url, null, params, id, listener);
	}

	public static void doAsyncPost(String url, Map<String, String> customHeaders, Map<String, Object> params, int id, NotifiedHttpRequest... listener) {
		JSONObject jsonParams = new JSONObject(params);
		String jsonInString = jsonParams.toString();
		
		try {
			jsonInString = new String(jsonInString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {}
		
		HttpEntity payload = null;

		try {
			payload = new StringEntity(jsonInString, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		
		HashMap<String, String> headers = new HashMap<String, String>();
		HashMap<String, String> defHeaders = NorrarioBetterHttp.getDefaultHeaders();
		if (defHeaders != null) {
			for (Map.Entry<String, String> entry : defHeaders.entrySet()) {
				headers.put(entry.getKey(), entry.getValue());
			}
		}
		// The order is defaults, then the JSON Content-type, then caller headers, so a caller can
		// also replace the Content-type.
		headers.put("Content-type", "application/json; charset=utf-8");
		if (customHeaders != null) {
			for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
				headers.put(entry.getKey(), entry.getValue());
			}
		}

		BetterHttpRequest req = NorrarioBetterHttp.post(url, payload, headers);
		req.setId(id);
		
		sendAsynch(req, listener);
	}

	public static BetterHttpResponse generatePOSTRequest(String url, Map<String, Object> params) throws ConnectException {
		// Five is the retry count used when none is given; it reaches req.retries below.
		return generatePOSTRequest(url, params, 5);
	}

	public static BetterHttpResponse generatePOSTRequest(String url, Map<String, Object> params, int retries) throws ConnectException {
		return generatePOSTRequest(url, null, params, retries);
	}

	public static BetterHttpResponse generatePOSTRequest(String url, Map<String, String> customHeaders, Map<String, Object> params) throws ConnectException {
		return generatePOSTRequest(url, customHeaders, params, 5);
	}

	public static BetterHttpResponse generatePOSTRequest(String url, Map<String, String> customHeaders, Map<String, Object> params, int retries) throws ConnectException {
		JSONObject jsonParams = new JSONObject(params);
		String jsonInString = jsonParams.toString();
		
		try {
			jsonInString = new String(jsonInString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {}
		
		HttpEntity payload = null;

		try {
			payload = new StringEntity(jsonInString, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		
		HashMap<String, String> headers = new HashMap<String, String>();
		HashMap<String, String> defHeaders = NorrarioBetterHttp.getDefaultHeaders();
		if (defHeaders != null) {
			for (Map.Entry<String, String> entry : defHeaders.entrySet()) {
				headers.put(entry.getKey(), entry.getValue());
			}
		}
		headers.put("Content-type", "application/json; charset=utf-8");
		if (customHeaders != null) {
			for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
				headers.put(entry.getKey(), entry.getValue());
			}
		}

		BetterHttpRequest req = NorrarioBetterHttp.post(url, payload, headers);
		// Only the blocking POST path sets retries; the async methods never call it.
		req.retries(retries);
		
		return req.send();
	}

	public static void doAsyncPut(String url, Map<String, Object> params, int id, NotifiedHttpRequest... listener) {
		doAsyncPut(url, null, params, id, listener);
	}

	public static void doAsyncPut(String url, Map<String, String> customHeaders, Map<String, Object> params, int id, NotifiedHttpRequest... listener) {
		JSONObject jsonParams = new JSONObject(params);
		String jsonInString = jsonParams.toString();
		
		try {
			jsonInString = new String(jsonInString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {}
		
		HttpEntity payload = null;

		try {
			payload = new StringEntity(jsonInString, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		
		HashMap<String, String> headers = new HashMap<String, String>();
		HashMap<String, String> defHeaders = NorrarioBetterHttp.getDefaultHeaders();
		if (defHeaders != null) {
			for (Map.Entry<String, String> entry : defHeaders.entrySet()) {
				headers.put(entry.getKey(), entry.getValue());
			}
		}
		// PUT sends application/json without a charset, whereas doAsyncPost adds charset=utf-8;
		// caller headers applied next can override it.
		headers.put("Content-type", "application/json");
		if (customHeaders != null) {
			for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
				headers.put(entry.getKey(), entry.getValue());
			}
		}

		BetterHttpRequest req = NorrarioBetterHttp.put(url, payload, headers);
		req.setId(id);
		
		sendAsynch(req, listener);
	}

	public static void doAsyncDelete(String url, Map<String, Object> params, int id, NotifiedHttpRequest... listener) {
		doAsyncDelete(url, null, params, id, listener);
	}

	public static void doAsyncDelete(String url, Map<String, String> customHeaders, Map<String, Object> params, int id, NotifiedHttpRequest... listener) {
		url = appendGetParams(url, params);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		HashMap<String, String> defHeaders = NorrarioBetterHttp.getDefaultHeaders();
		if (defHeaders != null) {
			for (Map.Entry<String, String> entry : defHeaders.entrySet()) {
				headers.put(entry.getKey(), entry.getValue());
			}
		}
		// DELETE carries its parameters in the query string, yet sets a form Content-type, which
		// caller headers may replace.
		headers.put("Content-type", "application/x-www-form-urlencoded");
		if (customHeaders != null) {
			for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
				headers.put(entry.getKey(), entry.getValue());
			}
		}
		
		BetterHttpRequest req = NorrarioBetterHttp.delete(url, headers);
		req.setId(id);

		sendAsynch(req, listener);
	}

	/**
	 * The AsyncRequest is built on the calling thread, so its Handler binds to that thread's
	 * Looper and results are delivered there; the pool thread only runs send.
	 */
	protected static void sendAsynch(BetterHttpRequest request, NotifiedHttpRequest... listener) {
		mPoolExecutor.execute(new AsyncRequest(request, listener));
	}

	protected static boolean isConnected() {
		return true;
	}

	/**
	 * A null map returns url unchanged; otherwise each non-null value is written as key=value via
	 * toString and URL-encoding, and null values are skipped and printed.
	 */
	public static String appendGetParams(String url, Map<String, Object> params) {
		if (params != null) {
			// The '?' is added whenever params is non-null, so an empty map, or one holding only
			// null values, yields url followed by a bare '?'.
			String toReturn = url + "?";

			boolean isFirst = true;

			// Pair order follows the map's iteration order, which for a HashMap is unspecified.
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// isFirst turns false at the first non-null value, so '&' falls only between
				// written pairs: iterating a=1, b=null, c="x y" gives url?a=1&c=x+y.
				if (!isFirst && entry.getValue() != null) {
					toReturn += "&";
				} else if (entry.getValue() != null) {
					isFirst = false;
				}
				Object value = entry.getValue();
				if (value != null) {
					// The one-argument URLEncoder.encode uses the platform default charset and
					// turns spaces into '+'.
					toReturn += entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString());
				} else {
					System.out.println(entry.getKey() + "null value");
				}

			}
			return toReturn;
		}
		return url;
	}
}
