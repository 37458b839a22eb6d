/*
 * Serves an HTTP response from the shared response cache rather than the network. The constructor
 * strips the token parameter from the URL and fetches the cached entry once, and the body and
 * status accessors then read from that entry. Header lookups and unwrap return null because there
 * is no live HttpResponse behind this object.
 */
package com.github.droidfu.http;

import com.github.droidfu.cachefu.HttpResponseCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class NorrarioCachedHttpResponse implements BetterHttpResponse {

	private HttpResponseCache responseCache = NorrarioBetterHttp.getResponseCache();
    private CachedHttpResponse.ResponseData cachedData;

    public NorrarioCachedHttpResponse(String url) {
        cachedData = responseCache.get(getUrlWithoutToken(url));
    }

    @Override
    public String getHeader(String name) {
        return null;
    }

    @Override
    public InputStream getResponseBody() throws IOException {
        return new ByteArrayInputStream(cachedData.getResponseBody());
    }

    @Override
    public byte[] getResponseBodyAsBytes() throws IOException {
        return cachedData.getResponseBody();
    }

    @Override
    public String getResponseBodyAsString() throws IOException {
        // Decodes the bytes with the platform default charset, not with a charset taken from the
        // response headers.
        return new String(cachedData.getResponseBody());
    }

    @Override
    public int getStatusCode() {
        return cachedData.getStatusCode();
    }

    @Override
    public HttpResponse unwrap() {
        return null;
    }

    
    @Override
    public Header[] getAllHeaders() {
    	return null;
    }

    // Cache entries are keyed by the URL without its session token
    private String getUrlWithoutToken(String url){
		String url_without_token = url;
		if(url.contains("token")){
			// Removes token= plus up to 40 hex digits or hyphens, so h/p?token=ab-12&x=1 becomes
			// h/p?&x=1. The leading \b leaves names such as mytoken= untouched.
			url_without_token = url.replaceAll("\\btoken=[0-9abcdefABCDEF\\-]{0,40}", "");
		}
		return url_without_token;
	}
    
}
