/*
 * Declares the client's view of a sync server: accessors for server address, client id and auth
 * header, reading a folder version (latest or by journal id), committing file changes, and
 * shutdown, with block transfer inherited from BlocksAPI.
 */
package com.fennerix.vsync.client;

import com.fennerix.vsync.api.CommitResponse;
import com.fennerix.vsync.api.FileChange;
import com.fennerix.vsync.api.FolderVersionExt;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public interface VSyncAPI extends BlocksAPI {

	/* SECURITY */
	public URI getServerURI();

	public String getClientId();

	public Supplier<String> getAuthHeaderSupplier();

	/* JOURNAL */
	public FolderVersionExt getLatest(String folderId, boolean requestHashes);

	public FolderVersionExt getFolder(String folderId, long journalId, boolean requestHashes);

	/**
	 * currentJournalId is the version the changes are based on; VSyncAPIHttpClient sends it as
	 * "journalId" in the request body.
	 */
	public CommitResponse commitChanges(String folderId, long currentJournalId, Map<String, String> properties,
			List<FileChange> changes);

	/* SHUTDOWN */
	public void shutdown();

}
