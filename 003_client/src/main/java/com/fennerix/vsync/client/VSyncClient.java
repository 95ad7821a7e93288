/*
 * Opens local directories for syncing against a server through one shared HTTP-backed VSyncAPI.
 * Each open call checks that the directory exists and then loads its stored folder metadata or
 * creates it. The result is a VSyncFolder in UP or DOWN mode, given the filter current at that
 * moment. The filter always rejects paths whose string form starts with ".vsync" before any
 * caller-supplied filter is asked. UP mode accepts metadata recorded for another client or folder
 * id with a warning, while DOWN mode refuses it.
 */
package com.fennerix.vsync.client;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSyncClient {

	private final Logger log = LoggerFactory.getLogger(getClass());

	private final String clientId;

	private final VSyncAPI api;

	/**
	 * Never null after construction, because the constructor installs the default through
	 * setFileFilter(null).
	 */
	private FileFilter filter = null;

	public VSyncClient(String clientId, URI serverUri, Supplier<String> authHeaderSupplier) {
		this.clientId = clientId;
		this.api = new VSyncAPIHttpClient(null, serverUri, clientId, authHeaderSupplier);
		setFileFilter(null);
	}

	/**
	 * Folders opened earlier keep the filter they were given, so a change affects only later open
	 * calls. The prefix test works on the path string, so ".vsync/meta" and ".vsyncX" are both
	 * rejected without consulting the caller's filter.
	 */
	public void setFileFilter(FileFilter filter) {
		if (filter == null) {
			this.filter = new FileFilter() {

				@Override
				public boolean accept(Path path) throws IOException {
					return !path.toString().startsWith(".vsync");
				}
			};
		} else {
			this.filter = new FileFilter() {

				@Override
				public boolean accept(Path path) throws IOException {
					if (path.toString().startsWith(".vsync")) {
						return false;
					}
					return filter.accept(path);
				}
			};
		}
	}

	/**
	 * Existing metadata is kept even when its client or folder id differs from the requested one;
	 * the mismatch is only logged.
	 */
	public VSyncFolder openFolderUp(Path folder, String folderId) throws IOException {
		if (Files.isDirectory(folder) == false) {
			throw new FileNotFoundException("Folder not existing: " + folder);
		}
		FolderMetadata metadata;
		if (FolderMetadataImpl.exists(folder) == false) {
			log.debug("No folder metadata found for " + folder + " creating new");
			metadata = FolderMetadataImpl.init(folder, clientId, folderId);
		} else {
			metadata = FolderMetadataImpl.open(folder);
			if (metadata.getClientId().equals(clientId) == false) {
				log.warn("Local folder has been synced with clientId:" + metadata.getClientId()
						+ " before, will now be synced with clientId:" + clientId);
			}
			if (metadata.getFolderId().equals(folderId) == false) {
				log.warn("Local folder has been synced with folderId:" + metadata.getFolderId()
						+ " before, will now be synced with folderId:" + folderId);
			}
		}
		return new VSyncFolder(new FileAccessor(folder), metadata, filter, VSyncFolder.Mode.UP, api);
	}

	/**
	 * Unlike openFolderUp, a client or folder id mismatch throws IllegalArgumentException before
	 * any VSyncFolder is built.
	 */
	public VSyncFolder openFolderDown(Path folder, String folderId) throws IOException {
		if (Files.isDirectory(folder) == false) {
			throw new FileNotFoundException("Folder not existing: " + folder);
		}
		FolderMetadata metadata;
		if (FolderMetadataImpl.exists(folder) == true) {
			metadata = FolderMetadataImpl.open(folder);
			if (metadata.getClientId().equals(clientId) == false) {
				throw new IllegalArgumentException("Trying to open sync down folder with not matching clientId (existing:"
						+ metadata.getClientId() + " requested:" + clientId + ")");
			}
			if (metadata.getFolderId().equals(folderId) == false) {
				throw new IllegalArgumentException("Trying to open sync down folder with not matching folderId (existing:"
						+ metadata.getFolderId() + " requested:" + folderId + ")");
			}
		} else {
			metadata = FolderMetadataImpl.init(folder, clientId, folderId);
		}
		return new VSyncFolder(new FileAccessor(folder), metadata, filter, VSyncFolder.Mode.DOWN, api);
	}

}
