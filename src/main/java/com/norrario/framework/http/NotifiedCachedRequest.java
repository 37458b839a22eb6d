/*
 * Extends NotifiedHttpRequest with a callback that carries cached data for a request id.
 */
package com.norrario.framework.http;

public interface NotifiedCachedRequest extends NotifiedHttpRequest {
	public void onLoadedCache(int requestId, Object cachedData);
}
