/*
 * Part of the droid-fu stand-in (written from the callers of BetterHttpResponse): a live response.
 * The body is read at once, so the connection goes back to the pool and the body can be read as
 * often as the listeners like, on any thread.
 */
package com.github.droidfu.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class BetterHttpResponseImpl implements BetterHttpResponse {

	private HttpResponse response;
	private byte[] body;
	private String charset;

	public BetterHttpResponseImpl(HttpResponse response) throws IOException {
		this.response = response;
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			charset = EntityUtils.getContentCharSet(entity);
			body = EntityUtils.toByteArray(entity);
		}
		if (body == null) {
			body = new byte[0];
		}
		if (charset == null) {
			charset = "UTF-8";
		}
	}

	public HttpResponse unwrap() {
		return response;
	}

	public InputStream getResponseBody() throws IOException {
		return new ByteArrayInputStream(body);
	}

	public byte[] getResponseBodyAsBytes() throws IOException {
		return body;
	}

	public String getResponseBodyAsString() throws IOException {
		return new String(body, charset);
	}

	public int getStatusCode() {
		return response.getStatusLine().getStatusCode();
	}

	public String getHeader(String header) {
		Header h = response.getFirstHeader(header);
		return h == null ? null : h.getValue();
	}

	public Header[] getAllHeaders() {
		return response.getAllHeaders();
	}
}
