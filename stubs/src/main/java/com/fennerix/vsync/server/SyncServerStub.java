/*
 * Stand-in for the sync server, which is not part of this project. It keeps every folder version
 * and block in memory and serves only the calls that VSyncAPIHttpClient and VSyncAPIHttpService
 * make.
 */
package com.fennerix.vsync.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncServerStub {

	/**
	 * One stored version of a folder: its properties and its files, path -> {metadata, hashes}.
	 */
	private static class Version {
		final long journalId;
		final JSONObject properties;
		final Map<String, JSONObject> files;

		Version(long journalId, JSONObject properties, Map<String, JSONObject> files) {
			this.journalId = journalId;
			this.properties = properties;
			this.files = files;
		}
	}

	private final HttpServer server;
	private final Map<String, byte[]> blocks = new HashMap<>();
	private final Map<String, TreeMap<Long, Version>> folders = new HashMap<>(); // clientId/folderId -> versions

	private SyncServerStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
	}

	/**
	 * Serves http://localhost:PORT/ until stopped; port 0 takes a free one.
	 */
	public static SyncServerStub start(int port) throws IOException {
		SyncServerStub stub = new SyncServerStub(port);
		stub.server.start();
		return stub;
	}

	public URI getUri() {
		return URI.create("http://localhost:" + server.getAddress().getPort() + "/");
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		SyncServerStub stub = start(Integer.parseInt(args[0]));
		System.out.println("Sync server stand-in serving " + stub.getUri());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if (path[0].equals("blocks") && path.length == 2) {
			if (method.equals("PUT")) {
				blocks.put(path[1], exchange.getRequestBody().readAllBytes());
				send(exchange, 200, null);
			} else if (blocks.containsKey(path[1])) {
				send(exchange, 200, blocks.get(path[1]));
			} else {
				error(exchange, 404, "Unknown block: " + path[1]);
			}
		} else if (path[0].equals("folders") && path.length == 4 && path[3].equals("full")) {
			TreeMap<Long, Version> versions = folders.get(query.get("clientId") + "/" + path[1]);
			Version version = null;
			if (versions != null && !versions.isEmpty()) {
				version = path[2].equals("latest") ? versions.lastEntry().getValue() : versions.get(Long.valueOf(path[2]));
			}
			if (version == null) {
				send(exchange, 204, null);
			} else {
				send(exchange, 200, toJson(version, "true".equals(query.get("hashes"))).toString().getBytes(StandardCharsets.UTF_8));
			}
		} else if (path[0].equals("commit") && method.equals("POST")) {
			commit(exchange, query.get("clientId") + "/" + query.get("folderId"),
					new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		} else {
			error(exchange, 404, "Unknown path: " + exchange.getRequestURI().getPath());
		}
	}

	private void commit(HttpExchange exchange, String key, JSONObject request) throws IOException {
		TreeMap<Long, Version> versions = folders.computeIfAbsent(key, k -> new TreeMap<>());
		long latest = versions.isEmpty() ? -1 : versions.lastKey();
		if (request.getLong("journalId") != latest) {
			error(exchange, 409, "Commit is based on journalId " + request.getLong("journalId") + ", latest is " + latest);
			return;
		}
		JSONArray changes = request.optJSONArray("changes", new JSONArray());
		Set<String> needBlocks = new LinkedHashSet<>();
		for (int i = 0; i < changes.length(); i++) {
			JSONObject state = changes.getJSONObject(i).optJSONObject("state");
			JSONArray hashes = state == null ? null : state.optJSONArray("hashes");
			for (int j = 0; hashes != null && j < hashes.length(); j++) {
				if (!blocks.containsKey(hashes.getString(j)))
					needBlocks.add(hashes.getString(j));
			}
		}
		JSONObject response = new JSONObject();
		if (!needBlocks.isEmpty()) {
			response.put("needBlocks", new JSONArray(needBlocks));
		} else {
			Map<String, JSONObject> files = new TreeMap<>();
			if (!versions.isEmpty())
				files.putAll(versions.lastEntry().getValue().files);
			for (int i = 0; i < changes.length(); i++) {
				JSONObject change = changes.getJSONObject(i);
				if (change.getString("action").equals("REMOVE"))
					files.remove(change.getString("path"));
				else
					files.put(change.getString("path"), change.getJSONObject("state"));
			}
			long journalId = Math.max(System.currentTimeMillis(), latest + 1);
			versions.put(journalId, new Version(journalId, request.optJSONObject("properties", new JSONObject()), files));
			response.put("newJournalId", journalId);
		}
		send(exchange, 200, response.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject toJson(Version version, boolean withHashes) {
		JSONObject files = new JSONObject();
		long totalSize = 0;
		for (Map.Entry<String, JSONObject> entry : version.files.entrySet()) {
			JSONObject metadata = entry.getValue().getJSONObject("metadata");
			JSONObject file = new JSONObject().put("metadata", metadata);
			if (withHashes)
				file.put("hashes", entry.getValue().optJSONArray("hashes", new JSONArray()));
			files.put(entry.getKey(), file);
			totalSize += metadata.getLong("size");
		}
		return new JSONObject().put("journalId", version.journalId).put("properties", version.properties)
				.put("fileCount", version.files.size()).put("totalSize", totalSize).put("files", files);
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static void error(HttpExchange exchange, int status, String message) throws IOException {
		exchange.getResponseHeaders().set("Error-Message", message);
		send(exchange, status, null);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		// -1 announces an empty body; 0 would mean a chunked one.
		exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
