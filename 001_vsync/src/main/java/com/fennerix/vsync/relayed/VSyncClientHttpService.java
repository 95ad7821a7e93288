package com.fennerix.vsync.relayed;

import com.fennerix.http.HttpRequestService;
import com.fennerix.vsync.client.FileAccessor;
import com.fennerix.vsync.client.FileFilter;
import com.fennerix.vsync.client.FolderMetadata;
import com.fennerix.vsync.client.FolderMetadataImpl;
import com.fennerix.vsync.client.VSyncAPI;
import com.fennerix.vsync.client.VSyncFolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the entry point for using VSync to exchange data between a client and a server.
 * It creates a VSyncAPIHttpService which is then used to access the VSync-Server.
 * Folders are opened either for transporting changes from the Client to the Server
 * (method call <i>openFolderUp</i>) or vice versa (method call <i>openFolderDown</i>).
 */
public class VSyncClientHttpService {

	private final Logger log = LoggerFactory.getLogger(this.getClass());
	
	private final String clientId;
	private final VSyncAPI api;

	private FileFilter filter = null;


	/**
	 * Constructor
	 * 
	 * @param httpService The HttpRequestService used for server access
	 * @param clientId The client identifier for the folders we are hosting
	 * @param serverUri The URI of th VSync server
	 * @param authHeaderSupplier Authorization information OPTIONAL
	 */
	public VSyncClientHttpService(
		HttpRequestService httpService,
		String clientId,
		URI serverUri, 
		Supplier<String> authHeaderSupplier
	) {
		this.clientId = clientId;
		// A null clientId is rejected here by VSyncAPIHttpService with IllegalArgumentException.
		this.api = new VSyncAPIHttpService(httpService, serverUri, clientId, authHeaderSupplier);
		// A null argument installs the default filter, which excludes only VSync metadata.
		setFileFilter(null);
	}

	
	/**
	 * The filter is captured when a folder is opened, so changing it affects only folders opened
	 * afterwards.
	 */
	public void setFileFilter(FileFilter filter) {
		// Explicitly exclude VSync client meta data from sync'ing
		if ( filter == null ) {
			this.filter = new FileFilter(){
				@Override
				public boolean accept(Path pathname) throws IOException {
					// This is a string prefix test, so any relative path whose text starts with
					// .vsync, such as .vsync-old, is excluded too.
					return ! pathname.toString().startsWith(".vsync");
				}
			};
		} else {
			this.filter = new FileFilter(){
				@Override
				public boolean accept(Path pathname) throws IOException {
					// The caller's filter is consulted only for paths not already excluded, so it
					// cannot re-include .vsync entries.
					if ( pathname.toString().startsWith(".vsync") ) return false;
					return filter.accept(pathname);
				}
			};
		}
	}


	/**
	 * Open a folder for sync'ing changes up to the server.
	 * Folder meta data is created if it does not exist yet.
	 * 
	 * @param folderPath Path to the folder to be exported
	 * @param folderId The ID of the folder on the server
	 * @return The instance of the VSyncFolder which must be used to start the sync process
	 * @throws IOException May be thrown in case of I/O errors
	 */
	public VSyncFolder openFolderUp(final Path folderPath, final String folderId) throws IOException
	{
		// Checked first so that no metadata is created for a missing folder.
		if ( !Files.isDirectory(folderPath) ) throw new FileNotFoundException("Folder not existing: "+folderPath);

		final FolderMetadata folderMeta;
		if ( ! FolderMetadataImpl.exists(folderPath) ) {
			// We export the folder for the first time -> will create folder metadata
			log.debug("No folder metadata found for "+folderPath+" creating new");
			folderMeta = FolderMetadataImpl.init(folderPath, this.clientId, folderId);
		}
		else {
			folderMeta = FolderMetadataImpl.open(folderPath);

			// Mismatching IDs are accepted but may lead to undefined behaviour -> warn
			if ( ! folderMeta.getClientId().equals(this.clientId) ) {
				log.warn("Local folder has been synced with clientId:"+folderMeta.getClientId()+" before, will now be synced with clientId:"+this.clientId);
			}
			if ( ! folderMeta.getFolderId().equals(folderId) ) {
				log.warn("Local folder has been synced with folderId:"+folderMeta.getFolderId()+" before, will now be synced with folderId:"+folderId);
			}
		}

		return new VSyncFolder(new FileAccessor(folderPath), folderMeta, this.filter, VSyncFolder.Mode.UP, this.api);
	}
	
	
	/**
	 * Open a folder for sync'ing changes down from the server.
	 * Folder meta data is created if it does not exist yet.
	 * 
	 * @param folderPath the local file system target folder path
	 * @param folderId The ID of the folder on the server
	 * @return {@link VSyncFolder} the folder to be used for sync'ing
	 * @throws IOException On failure to open the folder
	 */
	public VSyncFolder openFolderDown(final Path folderPath, final String folderId) throws IOException
	{
		if ( !Files.isDirectory(folderPath) )
			throw new FileNotFoundException("Folder not existing: "+folderPath);
		
		final FolderMetadata folderMeta;
		if ( FolderMetadataImpl.exists(folderPath) ) {
			// This folder has been sync'ed before
			folderMeta = FolderMetadataImpl.open(folderPath);

			// Sync down must match both stored ids exactly, otherwise opening fails before any
			// VSyncFolder is created.
			if ( ! folderMeta.getClientId().equals(this.clientId) ) {
				throw new IllegalArgumentException("Trying to open sync down folder with not matching clientId (existing:"+
					folderMeta.getClientId()+" requested:"+this.clientId+")");
			}
			if ( ! folderMeta.getFolderId().equals(folderId) ) {
				throw new IllegalArgumentException("Trying to open sync down folder with not matching folderId (existing:"+
						folderMeta.getFolderId()+" requested:"+folderId+")");
			}
		}
		else {
			// We import the folder for the first time -> will create folder metadata
			folderMeta = FolderMetadataImpl.init(folderPath, this.clientId, folderId);
		}

		return new VSyncFolder(new FileAccessor(folderPath), folderMeta, this.filter, VSyncFolder.Mode.DOWN, this.api);
	}
	

}
