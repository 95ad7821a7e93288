/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.http;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A request that the HttpRequestService sends: method, URI, headers and body.
 */
public class HttpRequest {

	public static class Builder {
		private final String uri;
		private final Map<String, String> headers = new HashMap<>();

		Builder(String uri) {
			this.uri = uri;
		}

		public Builder header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		public HttpRequest build() {
			return new HttpRequest(null, "GET", uri, headers, null);
		}
	}

	private final String method;
	private final String uri;
	private final Map<String, String> headers;
	private final byte[] body;

	/**
	 * The id is the host's name for the request; the stand-in sends without it.
	 */
	public HttpRequest(UUID id, String method, String uri, Map<String, String> headers, byte[] body) {
		this.method = method;
		this.uri = uri;
		this.headers = headers;
		this.body = body;
	}

	public static Builder GET(String uri) {
		return new Builder(uri);
	}

	public String getMethod() {
		return method;
	}

	public String getUri() {
		return uri;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public byte[] getBody() {
		return body;
	}
}
