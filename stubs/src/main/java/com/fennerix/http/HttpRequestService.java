/*
 * Stand-in for the backend host's relay service: the host is not part of this project. It sends
 * each request itself, straight to its URI, through Apache HttpClient.
 */
package com.fennerix.http;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpRequestService {

	private final CloseableHttpClient client = HttpClients.createDefault();
	private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "http-request");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Writes the response body into the handler; the future gives the status and headers.
	 */
	public Future<HttpResponseHeaders> executeHttpRequest(HttpRequest request, OutputStreamBodyHandler bodyHandler) {
		return executor.submit(() -> {
			RequestBuilder builder = RequestBuilder.create(request.getMethod()).setUri(request.getUri());
			request.getHeaders().forEach(builder::addHeader);
			if (request.getBody() != null)
				builder.setEntity(new ByteArrayEntity(request.getBody()));
			try (CloseableHttpResponse response = client.execute(builder.build())) {
				if (response.getEntity() != null)
					response.getEntity().writeTo(bodyHandler.getOutputStream());
				Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (Header header : response.getAllHeaders())
					headers.put(header.getName(), header.getValue());
				return new HttpResponseHeaders(response.getStatusLine().getStatusCode(),
						response.getStatusLine().toString(), headers);
			}
		});
	}
}
