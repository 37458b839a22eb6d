/*
 * Stand-in for droid-fu's cachefu HttpResponseCache (the library is served by no registry),
 * written from its callers (NorrarioCachedHttpResponse reads, NorrarioBetterHttp writes): responses
 * kept in memory by URL, the least recently used dropped first.
 */
package com.github.droidfu.cachefu;

import com.github.droidfu.http.CachedHttpResponse.ResponseData;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpResponseCache {

	private final int capacity;
	private final Map<String, ResponseData> entries;

	public HttpResponseCache(int capacity) {
		this.capacity = capacity;
		this.entries = new LinkedHashMap<String, ResponseData>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, ResponseData> eldest) {
				return size() > HttpResponseCache.this.capacity;
			}
		};
	}

	/** The entry for this URL, or null. */
	public synchronized ResponseData get(String url) {
		return entries.get(url);
	}

	public synchronized void put(String url, ResponseData data) {
		entries.put(url, data);
	}
}
