/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.http;

import java.util.Map;

public class HttpResponseHeaders {

	private final int statusCode;
	private final String statusLine;
	private final Map<String, String> headers;

	public HttpResponseHeaders(int statusCode, String statusLine, Map<String, String> headers) {
		this.statusCode = statusCode;
		this.statusLine = statusLine;
		this.headers = headers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusLine() {
		return statusLine;
	}

	/**
	 * Header names are matched ignoring case, as HTTP has them.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}
}
