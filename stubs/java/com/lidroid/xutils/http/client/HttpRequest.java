/* Stand-in for xUtils 2's HttpRequest: only its HttpMethod enum is used, and only POST. */
package com.lidroid.xutils.http.client;

/**
 * Only POST here; xUtils 2's HttpMethod also has GET, PUT, DELETE and others.
 */
public final class HttpRequest {

	private HttpRequest() {
	}

	public enum HttpMethod {
		POST
	}
}
