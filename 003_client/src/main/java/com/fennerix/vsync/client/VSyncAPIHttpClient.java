/*
 * Talks to the sync server over HTTP with Apache HttpClient and org.json. Each public operation
 * builds a path relative to serverUri and hands it to one of four request helpers. Every helper
 * attaches the Authorization header from the supplier and maps status 204 to null and 200 to the
 * body; any other status becomes an IOException. The public journal methods wrap IOException and
 * JSONException in RuntimeException, while putBlock lets IOException through. Paired ser/deser
 * methods convert between JSON and the API value types, and the static debug flag prints URIs,
 * statuses and payloads to stdout.
 */
package com.fennerix.vsync.client;

import com.fennerix.vsync.api.CommitRequest;
import com.fennerix.vsync.api.CommitResponse;
import com.fennerix.vsync.api.FileChange;
import com.fennerix.vsync.api.FileInfo;
import com.fennerix.vsync.api.FileMetadata;
import com.fennerix.vsync.api.FolderVersionExt;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VSyncAPIHttpClient implements VSyncAPI {

	/**
	 * Static, so turning it on affects every instance at once; it only adds printing and never
	 * changes what is sent or returned.
	 */
	public static boolean debug = false;

	private final URI serverUri;

	private final String clientId;

	private final HttpClient client;

	/**
	 * May be null, in which case no Authorization header is sent. It is called once per request,
	 * so the header value can change between calls.
	 */
	private final Supplier<String> authHeaderSupplier;

	/**
	 * A null httpClient falls back to a new DefaultHttpClient. serverUri must not be null, because
	 * its path is read before any check. clientId is checked only after the other fields are set,
	 * but a throw still means no instance is returned.
	 */
	public VSyncAPIHttpClient(HttpClient httpClient, URI serverUri, String clientId,
			Supplier<String> authHeaderSupplier) {
		this.authHeaderSupplier = authHeaderSupplier;
		if (httpClient != null) {
			this.client = httpClient;
		} else {
			this.client = new DefaultHttpClient();
		}
		if (serverUri.getPath().endsWith("/") == false) {
			this.serverUri = URIUtils.resolve(serverUri, serverUri.getPath() + "/");
		} else {
			this.serverUri = serverUri;
		}
		if (clientId == null) {
			throw new IllegalArgumentException("clientId can not be null");
		}
		this.clientId = clientId;
	}

	@Override
	public URI getServerURI() {
		return serverUri;
	}

	@Override
	public String getClientId() {
		return clientId;
	}

	@Override
	public Supplier<String> getAuthHeaderSupplier() {
		return authHeaderSupplier;
	}

	@Override
	public FolderVersionExt getLatest(String folderId, boolean requestHashes) {
		// Example: folderId "abc", clientId "c1" and requestHashes true give
		// "folders/abc/latest/full?clientId=c1&hashes=true".
		String path = "folders/" + folderId + "/latest/full?clientId=" + clientId;
		if (requestHashes == true) {
			path += "&hashes=true";
		}
		String ret;
		try {
			ret = httpGet(path);
		} catch (IOException e) {
			throw new RuntimeException("Failed to request latest version of folder", e);
		}
		// httpGet returns null only on HTTP 204, and that null is passed to the caller rather than
		// parsed.
		if (ret == null) {
			return null;
		} else {
			try {
				JSONObject jobj = new JSONObject(ret);
				if (debug == true) {
					System.out.println(jobj.toString(2));
				}
				return deserFolderVersionExt(jobj);
			} catch (JSONException e) {
				throw new RuntimeException("Failed to parse JSON response", e);
			}
		}
	}

	@Override
	public FolderVersionExt getFolder(String folderId, long journalId, boolean requestHashes) {
		// Same as getLatest but addressed by journal id, e.g. journalId 42 gives
		// "folders/abc/42/full?clientId=c1".
		String path = "folders/" + folderId + "/" + journalId + "/full?clientId=" + clientId;
		if (requestHashes == true) {
			path += "&hashes=true";
		}
		String ret;
		try {
			ret = httpGet(path);
		} catch (IOException e) {
			throw new RuntimeException("Failed to request " + journalId + " version of folder", e);
		}
		if (ret == null) {
			return null;
		} else {
			try {
				JSONObject jobj = new JSONObject(ret);
				if (debug == true) {
					System.out.println(jobj.toString(2));
				}
				return deserFolderVersionExt(jobj);
			} catch (JSONException e) {
				throw new RuntimeException("Failed to parse JSON response", e);
			}
		}
	}

	@Override
	public CommitResponse commitChanges(String folderId, long currentJournalId, Map<String, String> properties,
			List<FileChange> changes) {
		String path = "commit?clientId=" + clientId + "&folderId=" + folderId;
		// The request is serialized before any network call, so a JSON failure means nothing is
		// sent to the server.
		CommitRequest req = new CommitRequest(currentJournalId, properties, changes);
		JSONObject jobj;
		try {
			jobj = serCommitRequest(req);
			if (debug == true) {
				System.out.println(jobj.toString(2));
			}
		} catch (JSONException e) {
			throw new RuntimeException("Failed to JSON serialize commit request", e);
		}
		String ret;
		try {
			ret = httpPost(path, jobj.toString());
		} catch (IOException e) {
			throw new RuntimeException("Failed to commit new version of folder", e);
		}
		if (ret == null) {
			return null;
		} else {
			try {
				jobj = new JSONObject(ret);
				if (debug == true) {
					System.out.println(jobj.toString(2));
				}
				// The result is either a list of blocks the server still needs or a new journal
				// id; deserCommitResponse decides which.
				return deserCommitResponse(jobj);
			} catch (JSONException e) {
				throw new RuntimeException("Failed to parse JSON response", e);
			}
		}
	}

	@Override
	public byte[] getBlock(String hash) {
		// Returns the raw body bytes on 200, or null on 204; other statuses surface as
		// RuntimeException.
		String path = "blocks/" + hash;
		try {
			return httpGetBinary(path);
		} catch (IOException e) {
			throw new RuntimeException("Failed download block: " + hash, e);
		}
	}

	@Override
	public void putBlock(String hash, InputStream data, int length) throws IOException {
		String path = "blocks/" + hash;

		InputStreamEntity body = new InputStreamEntity(data, length);
		body.setContentType("application/octet-stream");
		httpPut(path, body);
	}

	@Override
	public void shutdown() {
		// Closes the client's connection manager, which this instance shares with any caller that
		// passed in the same HttpClient.
		this.client.getConnectionManager().shutdown();
	}

	/**
	 * The body is decoded explicitly as UTF-8, unlike httpPost and httpPut, which leave the
	 * charset to EntityUtils.
	 */
	private String httpGet(String path) throws IOException {
		URI uri = URIUtils.resolve(serverUri, path);
		HttpGet req = new HttpGet(uri);
		if (authHeaderSupplier != null) {
			String authHeader = authHeaderSupplier.get();
			if (authHeader != null) {
				req.addHeader("Authorization", authHeader);
			}
		}
		HttpResponse resp = client.execute(req);
		if (debug == true) {
			System.out.println("GET " + uri + " >> " + resp.getStatusLine());
		}

		// 204 is checked before the entity is read, so a no-content reply never reaches the
		// decoding step.
		if (resp.getStatusLine().getStatusCode() == 204) {
			return null;
		}
		if (resp.getStatusLine().getStatusCode() == 200) {
			try {
				return EntityUtils.toString(resp.getEntity(), "UTF-8");
			} catch (ParseException e) {
				throw new IOException("Failed to parse HTTP response", e);
			}
		}
		// The appended text is the Header object's string form, so it carries both the header name
		// and its value.
		String errorStr = "";
		if (resp.containsHeader("Error-Message") == true) {
			errorStr = " > " + resp.getFirstHeader("Error-Message");
		}
		// Reading the rest of the answer releases the connection for the next request.
		EntityUtils.consume(resp.getEntity());
		throw new IOException("Server responded: " + resp.getStatusLine() + errorStr);
	}

	/**
	 * Mirrors httpGet but returns the body as bytes. With debug on it also prints every response
	 * header of a successful reply.
	 */
	private byte[] httpGetBinary(String path) throws IOException {
		URI uri = URIUtils.resolve(serverUri, path);
		HttpGet req = new HttpGet(uri);
		if (authHeaderSupplier != null) {
			String authHeader = authHeaderSupplier.get();
			if (authHeader != null) {
				req.addHeader("Authorization", authHeader);
			}
		}
		HttpResponse resp = client.execute(req);
		if (debug == true) {
			System.out.println("GET " + uri + " >> " + resp.getStatusLine());
		}

		if (resp.getStatusLine().getStatusCode() == 204) {
			return null;
		}
		if (resp.getStatusLine().getStatusCode() == 200) {
			if (debug) {
				for (Header header : resp.getAllHeaders()) {
					System.out.println("" + header);
				}
			}
			return EntityUtils.toByteArray(resp.getEntity());
		}
		String errorStr = "";
		if (resp.containsHeader("Error-Message") == true) {
			errorStr = " > " + resp.getFirstHeader("Error-Message");
		}
		// Reading the rest of the answer releases the connection for the next request.
		EntityUtils.consume(resp.getEntity());
		throw new IOException("Server responded: " + resp.getStatusLine() + errorStr);
	}

	/**
	 * The request body is sent as application/json in UTF-8. The reply is decoded with
	 * EntityUtils.toString without an explicit charset, so the response Content-Type or the
	 * library default decides it.
	 */
	private String httpPost(String path, String body) throws IOException {
		URI uri = URIUtils.resolve(serverUri, path);
		HttpPost req = new HttpPost(uri);
		req.setEntity(new StringEntity(body, "application/json", "UTF-8"));
		if (authHeaderSupplier != null) {
			String authHeader = authHeaderSupplier.get();
			if (authHeader != null) {
				req.addHeader("Authorization", authHeader);
			}
		}
		HttpResponse resp = client.execute(req);
		if (debug == true) {
			System.out.println("POST " + uri + " >> " + resp.getStatusLine());
		}

		if (resp.getStatusLine().getStatusCode() == 204) {
			return null;
		}
		if (resp.getStatusLine().getStatusCode() == 200) {
			try {
				return EntityUtils.toString(resp.getEntity());
			} catch (ParseException e) {
				throw new IOException("Failed to parse HTTP response", e);
			}
		}
		String errorStr = "";
		if (resp.containsHeader("Error-Message") == true) {
			errorStr = " > " + resp.getFirstHeader("Error-Message");
		}
		// Reading the rest of the answer releases the connection for the next request.
		EntityUtils.consume(resp.getEntity());
		throw new IOException("Server responded: " + resp.getStatusLine() + errorStr);
	}

	/**
	 * Accepts any HttpEntity, so callers choose the body's type and length; the status handling is
	 * the same as in the other helpers.
	 */
	private String httpPut(String path, HttpEntity body) throws IOException {
		URI uri = URIUtils.resolve(serverUri, path);
		HttpPut req = new HttpPut(uri);
		req.setEntity(body);
		if (authHeaderSupplier != null) {
			String authHeader = authHeaderSupplier.get();
			if (authHeader != null) {
				req.addHeader("Authorization", authHeader);
			}
		}
		HttpResponse resp = client.execute(req);
		if (debug == true) {
			System.out.println("PUT " + uri + " >> " + resp.getStatusLine());
		}

		if (resp.getStatusLine().getStatusCode() == 204) {
			return null;
		}
		if (resp.getStatusLine().getStatusCode() == 200) {
			try {
				return EntityUtils.toString(resp.getEntity());
			} catch (ParseException e) {
				throw new IOException("Failed to parse HTTP response", e);
			}
		}
		String errorStr = "";
		if (resp.containsHeader("Error-Message") == true) {
			errorStr = " > " + resp.getFirstHeader("Error-Message");
		}
		// Reading the rest of the answer releases the connection for the next request.
		EntityUtils.consume(resp.getEntity());
		throw new IOException("Server responded: " + resp.getStatusLine() + errorStr);
	}

	/**
	 * "files" and "properties" are optional and stay null when absent or JSON null. "journalId",
	 * "fileCount" and "totalSize" are required, and a missing one throws JSONException. Files keep
	 * the order in which JSONObject.keys() yields them.
	 */
	private FolderVersionExt deserFolderVersionExt(JSONObject jobj) throws JSONException {
		Map<String, FileInfo> files = null;
		if (jobj.has("files") == true && jobj.isNull("files") == false) {
			files = new LinkedHashMap<>();
			JSONObject jfile = jobj.getJSONObject("files");
			for (Iterator<?> iter = jfile.keys(); iter.hasNext();) {
				String key = iter.next().toString();
				files.put(key, deserFileInfo(jfile.getJSONObject(key)));
			}
		}
		Map<String, String> props = null;
		if (jobj.has("properties") == true && jobj.isNull("properties") == false) {
			props = deserProperties(jobj.getJSONObject("properties"));
		}
		return new FolderVersionExt(jobj.getLong("journalId"), props, jobj.getInt("fileCount"),
				jobj.getLong("totalSize"), files);
	}

	/**
	 * "metadata" is required. "hashes" stays null when absent, which keeps it apart from an empty
	 * list sent as [].
	 */
	private FileInfo deserFileInfo(JSONObject jobj) throws JSONException {
		FileMetadata metadata = deserFileMetadata(jobj.getJSONObject("metadata"));

		List<String> hashes = null;
		if (jobj.has("hashes") == true && jobj.isNull("hashes") == false) {
			JSONArray arr = jobj.getJSONArray("hashes");
			hashes = new ArrayList<>(arr.length());
			for (int i = 0; i < arr.length(); i++) {
				hashes.add(arr.getString(i));
			}
		}
		return new FileInfo(metadata, hashes);
	}

	private FileMetadata deserFileMetadata(JSONObject jobj) throws JSONException {
		return new FileMetadata(jobj.getLong("size"), jobj.getLong("creationTime"), jobj.getLong("lastModifiedTime"));
	}

	/**
	 * A non-null "needBlocks" wins even if "newJournalId" is also present. For example,
	 * {"needBlocks":["h1","h2"]} gives a response listing two blocks. Without it, "newJournalId"
	 * must be present or JSONException is thrown.
	 */
	private CommitResponse deserCommitResponse(JSONObject jobj) throws JSONException {
		if (jobj.has("needBlocks") && jobj.isNull("needBlocks") == false) {
			JSONArray arr = jobj.getJSONArray("needBlocks");
			ArrayList<String> needBlocks = new ArrayList<>(arr.length());
			for (int i = 0; i < arr.length(); i++) {
				needBlocks.add(arr.getString(i));
			}
			return new CommitResponse(needBlocks);
		} else {
			return new CommitResponse(jobj.getLong("newJournalId"));
		}
	}

	private Map<String, String> deserProperties(JSONObject jobj) throws JSONException {
		Map<String, String> props = new HashMap<>(jobj.length());
		for (Iterator<?> iter = jobj.keys(); iter.hasNext();) {
			String key = iter.next().toString();
			props.put(key, jobj.getString(key));
		}
		return props;
	}

	/**
	 * Writes the same three keys that deserFileMetadata reads, so the two stay symmetric.
	 */
	private JSONObject serFileMetadata(FileMetadata data) throws JSONException {
		JSONObject jobj = new JSONObject();
		jobj.put("size", data.getSize());
		jobj.put("creationTime", data.getCreationTime());
		jobj.put("lastModifiedTime", data.getLastModifiedTime());
		return jobj;
	}

	/**
	 * Null hashes are left out rather than written as JSON null, which deserFileInfo reads back as
	 * null.
	 */
	private JSONObject serFileInfo(FileInfo info) throws JSONException {
		JSONObject jobj = new JSONObject();
		jobj.put("metadata", serFileMetadata(info.getMetadata()));
		if (info.getHashes() != null) {
			jobj.put("hashes", new JSONArray(info.getHashes()));
		}
		return jobj;
	}

	/**
	 * The action is sent as its toString() text, and a null state is omitted.
	 */
	private JSONObject serFileChange(FileChange change) throws JSONException {
		JSONObject jobj = new JSONObject();
		jobj.put("path", change.getPath());
		jobj.put("action", change.getAction().toString());
		if (change.getState() != null) {
			jobj.put("state", serFileInfo(change.getState()));
		}
		return jobj;
	}

	/**
	 * props must be non-null; serCommitRequest checks this before calling.
	 */
	private JSONObject serProperties(Map<String, String> props) throws JSONException {
		JSONObject jobj = new JSONObject();
		for (Map.Entry<String, String> entry : props.entrySet()) {
			jobj.put(entry.getKey(), entry.getValue());
		}
		return jobj;
	}

	/**
	 * Null properties or changes are left out of the JSON entirely, while an empty change list is
	 * still sent as [].
	 */
	private JSONObject serCommitRequest(CommitRequest req) throws JSONException {
		JSONObject jobj = new JSONObject();
		jobj.put("journalId", req.getjournalId());
		if (req.getProperties() != null) {
			jobj.put("properties", serProperties(req.getProperties()));
		}
		if (req.getChanges() != null) {
			JSONArray arr = new JSONArray();
			for (FileChange change : req.getChanges()) {
				arr.put(serFileChange(change));
			}
			jobj.put("changes", arr);
		}
		return jobj;
	}
}
