/*
 * Stand-in for droid-fu's BetterHttpResponse (the library is served by no registry), written from
 * its callers in this project: the response of a request, as the app's listeners and
 * NorrarioCachedHttpResponse use it.
 */
package com.github.droidfu.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public interface BetterHttpResponse {

	public HttpResponse unwrap();

	public InputStream getResponseBody() throws IOException;

	public byte[] getResponseBodyAsBytes() throws IOException;

	public String getResponseBodyAsString() throws IOException;

	public int getStatusCode();

	public String getHeader(String header);

	public Header[] getAllHeaders();
}
