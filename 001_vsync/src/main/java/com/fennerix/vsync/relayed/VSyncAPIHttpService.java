/*
 * Implements VSyncAPI over an HttpRequestService by mapping each call to a relative REST path
 * resolved against the server URI: folder versions are fetched with GET, commits are POSTed as
 * JSON, and blocks are downloaded or uploaded as raw bytes. The four private helpers httpGet,
 * httpGetBinary, httpPost and httpPut share one pattern: resolve the path, send, wait on the
 * returned future with a timeout, return null on 204, return the body on 200, and otherwise throw
 * an IOException that carries any Error-Message header. Public methods wrap IOException and
 * JSONException in RuntimeException, except putBlock, which lets IOException through. The
 * ser/deser helpers translate between org.json objects and the API value types using the same
 * field names in both directions. After shutdown the client reference is null, so later requests
 * fail with an IOException.
 */
package com.fennerix.vsync.relayed;

import com.fennerix.http.HttpRequest;
import com.fennerix.http.HttpRequestService;
import com.fennerix.http.HttpResponseHeaders;
import com.fennerix.http.OutputStreamBodyHandler;
import com.fennerix.http.StringBodyHandler;
import com.fennerix.vsync.api.CommitRequest;
import com.fennerix.vsync.api.CommitResponse;
import com.fennerix.vsync.api.FileChange;
import com.fennerix.vsync.api.FileInfo;
import com.fennerix.vsync.api.FileMetadata;
import com.fennerix.vsync.api.FolderVersionExt;
import com.fennerix.vsync.client.VSyncAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.http.ParseException;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.InputStreamEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of VSyncAPI protocol interface using an HttpService.
 */
public class VSyncAPIHttpService implements VSyncAPI {
	
	/**
	 * Static, so it is shared by every instance; when true, status lines, headers and the JSON
	 * sent and received are printed to standard output.
	 */
	public static boolean debug = false;
	
	private final URI serverUri;
	private final String clientId;
	/**
	 * Not final because shutdown clears it.
	 */
	private HttpRequestService client;
	/**
	 * Asked for a fresh value on every GET request, so the header can change between requests;
	 * either the supplier or its result may be null, and then no Authorization header is sent.
	 */
	private final Supplier<String> authHeaderSupplier;

	/**
	 * Constructor
	 * 
	 * @param service (Http)RequestService to use for HTTP access
	 * @param serverUri VSync Server URI, a trailing slash is appended if missing
	 * @param clientId client identifier, must not be null
	 * @param authHeaderSupplier supplier of the Authorization header value, may be null
	 */
	public VSyncAPIHttpService(HttpRequestService service, URI serverUri, String clientId, Supplier<String> authHeaderSupplier) {
		this.authHeaderSupplier = authHeaderSupplier;
		this.client = service;
		if (!serverUri.getPath().endsWith("/")) {
			this.serverUri = URIUtils.resolve(serverUri, serverUri.getPath()+"/");
		}
		else {
			this.serverUri = serverUri;
		}
		// The check comes after the other fields are assigned, but the exception means no instance
		// is ever returned.
		if (clientId == null) {
			throw new IllegalArgumentException("clientId can not be null");
		}
		this.clientId = clientId;
	}
	
	/**
	 * Get the Uri of the server hosting VSYnc
	 */
	public URI getServerURI() {
		return this.serverUri;
	}

	/**
	 * Get the client ID for the folders we are hosting
	 */
	public String getClientId() {
		return this.clientId;
	}
	
	public Supplier<String> getAuthHeaderSupplier() {
		return this.authHeaderSupplier;
	}

	@Override
	public FolderVersionExt getFolder(
		final String folderId,
		final long journalId,
		final boolean withHashes
	) {
		// For example, folderId "f1", journalId 7 and clientId "c" give
		// "folders/f1/7/full?clientId=c". The ids are inserted as they are, so they must already
		// be valid in a URI path and query.
		String path = "folders/"+folderId+"/"+journalId+"/full?clientId="+this.clientId;
		if ( withHashes ) path += "&hashes=true";
		final String resp;
		try {
			resp = httpGet(path);
		} catch (IOException e) {
			throw new RuntimeException("Failed to request latest version of folder", e);
		}
		// httpGet maps a 204 response to null, and that null is passed on to the caller unchanged.
		if ( resp == null ) return null; // 204 -> null
		
		try {
			final JSONObject json = new JSONObject( resp );
			if (debug) System.out.println( json.toString(2) );
			return deserFolderVersionExt( json );
		} catch (JSONException e) {
			throw new RuntimeException("Failed to parse JSON response", e);
		}
	}
		

	@Override
	public FolderVersionExt getLatest(
		final String folderId,
		final boolean withHashes
	) {
		// Same request as getFolder, but with the literal "latest" in place of a journal id.
		String path = "folders/"+folderId+"/latest/full?clientId="+this.clientId;
		if ( withHashes ) path += "&hashes=true";
		final String resp;
		try {
			resp = httpGet(path);
		} catch (IOException e) {
			throw new RuntimeException("Failed to request latest version of folder", e);
		}
		if ( resp == null ) return null; // 204 -> null
		
		try {
			final JSONObject json = new JSONObject( resp );
			if (debug) System.out.println( json.toString(2) );
			return deserFolderVersionExt( json );
		} catch (JSONException e) {
			throw new RuntimeException("Failed to parse JSON response", e);
		}
	}
	

	@Override
	public CommitResponse commitChanges(
		final String folderId,
		final long journalId,
		final Map<String, String> folderProperties,
		final List<FileChange> fileChanges
	) {
		// Both ids travel in the query string, while the journal id, properties and changes go in
		// the JSON body.
		final String path = "commit?clientId="+this.clientId+"&folderId="+folderId;
		final CommitRequest req = new CommitRequest(journalId, folderProperties, fileChanges);
		final JSONObject jsonReq;
		try {
			jsonReq = serCommitRequest(req);
			if (debug) System.out.println( jsonReq.toString(2) );
		} catch (JSONException e) {
			throw new RuntimeException("Failed to JSON serialize commit request", e);
		}
		final String jsonResp;
		try {
			jsonResp = httpPost(path, jsonReq.toString());
		} catch (IOException e) {
			throw new RuntimeException("Failed to commit new version of folder", e);
		}
		if ( jsonResp == null ) return null; // 204 -> null
		
		try {
			final JSONObject json = new JSONObject( jsonResp );
			if (debug) System.out.println( json.toString(2) );
			// The response is either a list of needed blocks or a new journal id; see
			// deserCommitResponse.
			return deserCommitResponse( json );
		} catch (JSONException e) {
			throw new RuntimeException("Failed to parse JSON response", e);
		}
	}
	

	@Override
	public byte[] getBlock(String blockId) {
		// Returns null if the server answers 204, because httpGetBinary maps that status to null.
		final String path = "blocks/"+blockId;
		try {
			return httpGetBinary(path);
		} catch (IOException e) {
			throw new RuntimeException("Failed download block: "+blockId, e);
		}
	}

	
	@Override
	public void putBlock(String blockId, InputStream data, int size) throws IOException {
		final String path = "blocks/"+blockId;
		// The entity reads the stream with the given length; httpPut copies it fully into memory
		// before sending, and its return value is ignored here.
		final InputStreamEntity entity = new InputStreamEntity(data, size);
		entity.setContentType("application/octet-stream");
		httpPut(path, entity);
	}

	  
	@Override
	public void shutdown() {
		// Requests made after this reach a null client. The resulting NullPointerException is
		// caught and rethrown as an IOException by each helper.
		this.client = null;
	}

    
	private String httpGet( String path ) throws IOException {
		// Resolve path to absolute URI
		final URI uri = URIUtils.resolve(this.serverUri, path);
		
		// Collects the response body decoded as UTF-8; it is read only after the future completes.
		final StringBodyHandler bodyHandler = new StringBodyHandler("UTF-8");

		final HttpResponseHeaders response;
		try {
			HttpRequest.Builder b =  HttpRequest.GET(uri.toString());
			if ( this.authHeaderSupplier != null ) {
				final String authHeader = this.authHeaderSupplier.get();
				if ( authHeader != null ) {
					b = b.header("Authorization", authHeader);
				}
			}
			// Waits at most 60 seconds. A timeout, an interruption or a failed execution are all
			// rethrown as an IOException that names the path.
			response = client.executeHttpRequest(b.build(), bodyHandler).get(60, TimeUnit.SECONDS);
		} catch(Exception e) {
			throw new IOException("Failed to GET path: "+path, e);
		}

		if ( debug ) System.out.println( "GET "+uri+" >> "+response.getStatusLine() );

		// A 204 has no body, so null signals "no content" to the public methods.
		if ( response.getStatusCode() == 204 ) return null;
		
		if ( response.getStatusCode() == 200 ) {
			try {
				return bodyHandler.getString();
			} catch (ParseException e) {
				throw new IOException("Failed to parse HTTP response", e);
			}
		}

		// Any other status becomes an error. For example, a 404 with Error-Message "x" gives
		// "Server responded: <status line> > x".
		String msg = "";		
		if ( response.getHeaders().containsKey("Error-Message") ) {
			msg = " > "+response.getHeaders().get("Error-Message");
		}
		throw new IOException("Server responded: "+response.getStatusLine()+msg);
	}
	
	
	private byte[] httpGetBinary( String path ) throws IOException {
		// Resolve path to absolute URI
		final URI uri = URIUtils.resolve(this.serverUri, path);

		// The whole block is buffered in memory and returned as a single array.
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		final OutputStreamBodyHandler bodyHandler = new OutputStreamBodyHandler(os);

		final HttpResponseHeaders response;
		try {
			HttpRequest.Builder b = HttpRequest.GET(uri.toString());
			if ( this.authHeaderSupplier != null ) {
				final String authHeader = this.authHeaderSupplier.get();
				if ( authHeader != null ) {
					b = b.header("Authorization", authHeader);
				}
			}
			// The timeout here is 300 seconds, against 60 for text GETs.
			response = client.executeHttpRequest(b.build(), bodyHandler).get(300, TimeUnit.SECONDS);
		} catch(Exception e) {
			throw new IOException("Failed to GET path: "+path, e);
		}

		if ( debug ) System.out.println( "GET "+uri+" >> "+response.getStatusLine() );

		if ( response.getStatusCode() == 204 ) return null;
		
		if ( response.getStatusCode() == 200 ) {
			// The header dump is debug-only and does not change the returned bytes.
			if (debug) for( Map.Entry<?, ?> h : response.getHeaders().entrySet() ) {
				System.out.println( ""+h );
			}
			return os.toByteArray();
		}

		String msg = "";
		
		if ( response.getHeaders().containsKey("Error-Message") ) {
			msg = " > "+response.getHeaders().get("Error-Message");
		}
		throw new IOException("Server responded: "+response.getStatusLine()+msg);
	}

	
	private String httpPost( String path, String jsonPayload ) throws IOException {
		// Resolve path to absolute URI
		final URI uri = URIUtils.resolve(this.serverUri, path);

		final StringBodyHandler bodyHandler = new StringBodyHandler("UTF-8");
		// Only a Content-Type header is set here; the body bytes below are encoded as UTF-8 to
		// match it.
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json; charset=UTF-8");
		
		// A new random UUID is passed with each request.
		final HttpRequest req = new HttpRequest(UUID.randomUUID(), "POST", uri.toString(), headers, jsonPayload.getBytes("UTF-8") );

		final HttpResponseHeaders response;
		try {
			response = client.executeHttpRequest(req, bodyHandler).get(300, TimeUnit.SECONDS);
		} catch(Exception e) {
			throw new IOException("Failed to POST path: "+path, e);
		}

		if ( debug ) System.out.println( "POST "+uri+" >> "+response.getStatusLine() );

		if ( response.getStatusCode() == 204 ) return null;
		
		if ( response.getStatusCode() == 200 ) {
			try {
				return bodyHandler.getString();
			} catch (ParseException e) {
				throw new IOException("Failed to parse HTTP response", e);
			}
		}

		String msg = "";
		if ( response.getHeaders().containsKey("Error-Message") ) {
			msg = " > "+response.getHeaders().get("Error-Message");
		}
		throw new IOException("Server responded: "+response.getStatusLine()+msg);
	}

	
	private String httpPut( String path, InputStreamEntity entity ) throws IOException {
		// Resolve path to absolute URI
		final URI uri = URIUtils.resolve(this.serverUri, path);

		final StringBodyHandler bodyHandler = new StringBodyHandler("UTF-8");
		
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Drains the entity's stream into memory so it can be sent as a byte array. This call is
		// outside the try block, so a read failure propagates as the stream's own IOException,
		// without the path in the message.
		entity.writeTo(os);
		
		final Map<String, String> headers = new HashMap<String, String>();
		// putBlock always sets a content type; an entity without one would throw a
		// NullPointerException here.
		headers.put("Content-Type", entity.getContentType().getValue());
		
		final HttpRequest req = new HttpRequest(UUID.randomUUID(), "PUT", uri.toString(), headers, os.toByteArray() );

		final HttpResponseHeaders response;
		try {
			 response = client.executeHttpRequest(req, bodyHandler).get(300, TimeUnit.SECONDS);
		} catch(Exception e) {
			throw new IOException("Failed to PUT path: "+path, e);
		}

		if ( debug ) System.out.println( "PUT "+uri+" >> "+response.getStatusLine() );

		if ( response.getStatusCode() == 204 ) return null;
		
		if ( response.getStatusCode() == 200 ) {
			try {
				return bodyHandler.getString();
			} catch (ParseException e) {
				throw new IOException("Failed to parse HTTP response", e);
			}
		}

		String msg = "";
		if ( response.getHeaders().containsKey("Error-Message") ) {
			msg = " > "+response.getHeaders().get("Error-Message");
		}
		throw new IOException("Server responded: "+response.getStatusLine()+msg);
	}
	
	
	/**
	 * The "files" and "properties" fields are optional and become null when they are absent or
	 * JSON null. The "journalId", "fileCount" and "totalSize" fields are required, and a missing
	 * one throws a JSONException.
	 */
	private FolderVersionExt deserFolderVersionExt(final JSONObject json) throws JSONException {
		Map<String, FileInfo> files = null;
		if (json.has("files") && !json.isNull("files")) {
			// The LinkedHashMap keeps the order in which the JSON object yields its keys.
			files = new LinkedHashMap<String, FileInfo>();
			final JSONObject filesObj = json.getJSONObject("files"); 
			for ( final Iterator<?> iter = filesObj.keys(); iter.hasNext(); ) {
				final String fname = iter.next().toString();
				files.put(fname, deserFileInfo(filesObj.getJSONObject(fname)));
			}
		}
		Map<String,String> props = null;
		if (json.has("properties") && !json.isNull("properties")) {
			props = deserProperties(json.getJSONObject("properties"));
		}
		return new FolderVersionExt(
			json.getLong("journalId"),
			props, 
			json.getInt("fileCount"),
			json.getLong("totalSize"),
			files
		);
	}
	
	
	/**
	 * The "metadata" field is required; "hashes" is optional and stays null when absent, matching
	 * serFileInfo, which leaves it out when null.
	 */
	private FileInfo deserFileInfo(final JSONObject json) throws JSONException {
		final FileMetadata meta = deserFileMetadata(json.getJSONObject("metadata"));
		List<String> hashes = null;
		if (json.has("hashes") && !json.isNull("hashes")) {
			final JSONArray hashAry = json.getJSONArray("hashes");
			hashes = new ArrayList<String>(hashAry.length());
			for ( int i=0; i < hashAry.length(); i++ ) hashes.add( hashAry.getString(i) );
		}
		return new FileInfo(meta, hashes);
	}
	
	
	private FileMetadata deserFileMetadata(final JSONObject json) throws JSONException {
		return new FileMetadata(
			json.getLong("size"),
			json.getLong("creationTime"),
			json.getLong("lastModifiedTime")
		);			
	}
	
	
	/**
	 * A non-null "needBlocks" array takes precedence, so {"needBlocks":[]} yields an empty list
	 * and not a journal id. Otherwise "newJournalId" is required; for example, {"newJournalId":8}
	 * yields 8.
	 */
	private CommitResponse deserCommitResponse(final JSONObject json) throws JSONException {
		if (json.has("needBlocks") && !json.isNull("needBlocks")) {
			final JSONArray hashAry = json.getJSONArray("needBlocks");
			final List<String> needBlocks = new ArrayList<String>(hashAry.length());
			for ( int i=0; i < hashAry.length(); i++ ) needBlocks.add( hashAry.getString(i) );
			return new CommitResponse(needBlocks);
		}
		else {
			return new CommitResponse( json.getLong("newJournalId") );
		}
	}
	
	
	/**
	 * Every key of the object becomes one map entry, with its value read as a string.
	 */
	private Map<String,String> deserProperties(final JSONObject obj) throws JSONException {
		final Map<String,String> props = new HashMap<String,String>(obj.length());
		for ( final Iterator<?> iter = obj.keys(); iter.hasNext(); ) {
			 final String key = iter.next().toString();
			 props.put(key,obj.getString(key));
		}
		return props;
	}
	

	/**
	 * The field names must match those read in deserFileMetadata.
	 */
	private JSONObject serFileMetadata(final FileMetadata fMeta) throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("size", fMeta.getSize());
		json.put("creationTime", fMeta.getCreationTime());
		json.put("lastModifiedTime", fMeta.getLastModifiedTime());
		return json;
	}

	
	private JSONObject serFileInfo(final FileInfo fInfo) throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("metadata", serFileMetadata(fInfo.getMetadata()));
		if (fInfo.getHashes() != null ) json.put("hashes", new JSONArray(fInfo.getHashes()));
		return json;
	}

	
	/**
	 * The action is sent by its toString() name, and "state" is left out when the change has none.
	 */
	private JSONObject serFileChange(final FileChange fChange) throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("path", fChange.getPath());
		json.put("action", fChange.getAction().toString());
		if (fChange.getState() != null ) json.put("state", serFileInfo(fChange.getState()));
		return json;
	}

	/**
	 * org.json's put removes the key when the value is null, so entries with a null value are not
	 * sent.
	 */
	private JSONObject serProperties(final Map<String, String> properties) throws JSONException {
		final JSONObject json = new JSONObject();
		for ( Map.Entry<String, String> entry : properties.entrySet() ) {
			json.put(entry.getKey(), entry.getValue());
		}
		return json;
	}
	
	/**
	 * "journalId" is always written, while "properties" and "changes" are left out when null. An
	 * empty change list is still sent as an empty array.
	 */
	private JSONObject serCommitRequest(final CommitRequest req) throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("journalId", req.getjournalId());
		if (req.getProperties() != null ) json.put("properties", serProperties(req.getProperties()));
		if ( req.getChanges() != null) {
			final JSONArray chgAry = new JSONArray();
			for ( final FileChange chg : req.getChanges() ) chgAry.put(serFileChange(chg));
			json.put("changes", chgAry);
		}
		return json;
	}

}
