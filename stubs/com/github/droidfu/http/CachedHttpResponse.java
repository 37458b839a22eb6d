/*
 * Stand-in for droid-fu's CachedHttpResponse (the library is served by no registry), written from
 * its one caller, NorrarioCachedHttpResponse, the project's copy of it: only the cache entry,
 * ResponseData, is used.
 */
package com.github.droidfu.http;

public class CachedHttpResponse {

	/** What the response cache keeps of a response: its status and its body. */
	public static final class ResponseData {

		private int statusCode;
		private byte[] responseBody;

		public ResponseData(int statusCode, byte[] responseBody) {
			this.statusCode = statusCode;
			this.responseBody = responseBody;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public byte[] getResponseBody() {
			return responseBody;
		}
	}
}
