package com.fennerix.vsync.client;

import com.fennerix.vsync.api.CommitResponse;
import com.fennerix.vsync.api.FileAction;
import com.fennerix.vsync.api.FileChange;
import com.fennerix.vsync.api.FileInfo;
import com.fennerix.vsync.api.FolderVersionExt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a local top-level folder in a VSync cloud.
 */
public class VSyncFolder {
	/**
	 * UP folders reject both syncDown methods with IllegalStateException, and DOWN folders reject
	 * syncUp.
	 */
	public enum Mode {UP, DOWN}

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	private final FileAccessor fileAccessor;
	private final FolderMetadata metadata;
	private final FileFilter filter;
	private final Mode mode;
	private final VSyncAPI api;

	/**
	 * Create a folder and scan its local files.
	 *
	 * @param fileAccessor Access to the files of the local folder
	 * @param metadata Metadata of the folder
	 * @param filter Include/exclude filter to use when reading files
	 * @param mode Direction of syncing
	 * @param api Interface to the server
	 * @throws java.io.IOException On failure to scan the files in the local folder
	 */
	public VSyncFolder(FileAccessor fileAccessor, FolderMetadata metadata,
			FileFilter filter, Mode mode, VSyncAPI api)
					throws IOException
	{
		if (metadata == null) throw new IllegalArgumentException("Folder metadata can not be null");

		this.metadata = metadata;
		this.filter = filter;
		this.mode = mode;
		this.api = api;
		this.fileAccessor = fileAccessor;
		// The folder is scanned once here so its files are known right after construction; syncUp
		// scans again before comparing.
		fileAccessor.scan(filter);
	}

	public void setProperty(String key, String value) {
		metadata.setProperty(key, value);
	}

	public SyncResult syncUp() throws IOException {
		return syncUp(this.api, null);
	}

	public SyncResult syncUp(ProgressListener listener) throws IOException {
		return syncUp(this.api, listener);
	}

	public SyncResult syncUp(HttpClient httpClient, ProgressListener listener) throws IOException {
		return syncUp(new VSyncAPIHttpClient(httpClient, this.api.getServerURI(),
				this.api.getClientId(), this.api.getAuthHeaderSupplier()),
						listener);
	}

	public FileAccessor getFileAccessor() {
		return fileAccessor;
	}

	public FolderMetadata getMetadata() {
		return metadata;
	}

	/**
	 * Maps a 0..1 sub-progress into the range offset..offset+length of the backing listener, e.g.
	 * offset 0.1, length 0.2, progress 0.5 gives 0.2. A null backing listener makes every call a
	 * no-op, so callers can pass this wrapper without checking for null.
	 */
	private class SubProgressListener implements ProgressListener {
		final ProgressListener backing;
		final double offset;
		double length;

		public SubProgressListener(ProgressListener backing, double offset, double length) {
			this.backing = backing;
			this.offset = offset;
			this.length = length;
		}
		@Override
		public void progress(double progress) throws CancelledException {
			if (backing == null) return;
			this.backing.progress(offset + progress * length);
		}
		@Override
		public void blockUploadProgress(int doneBlocks, int totalBlocks, long doneBytes, long totalBytes) {
			if (backing == null) return;
			this.backing.blockUploadProgress(doneBlocks, totalBlocks, doneBytes, totalBytes);
		}
	}

	private SyncResult syncUp(VSyncAPI api, ProgressListener listener) throws IOException {
		if (mode == Mode.DOWN) throw new IllegalStateException("Folder is in down-sync mode");

		// Scan filesystem, update state
		fileAccessor.scan(filter);
		// Progress milestones across syncUp are 0.05 scan, 0.1 fetch, 0.1–0.3 change detection,
		// 0.35 first commit, 0.35–0.95 block upload, and 1.0 done.
		if (listener != null) listener.progress(0.05);

		// Get latest journal info from server
		// May return null
		long t1 = System.currentTimeMillis();
		FolderVersionExt remote = api.getLatest(metadata.getFolderId(), false);
		long t2 = System.currentTimeMillis();
		// A folder unknown to the server is treated as journal -1 with no files and no properties,
		// so every accepted local file becomes NEW.
		if (remote == null) remote = new FolderVersionExt(-1, null, new HashMap<>());
		log.debug("Latest remote journalId:" + remote.getJournalId()
				+ " files:" + remote.getFiles().size() + " (" + (t2-t1) + "ms)");
		if (listener != null) listener.progress(0.1);

		// Find local changes
		List<FileChange> changes = findLocalChanges(remote, new SubProgressListener(listener, 0.1, 0.2));
		// A commit is skipped only when there are no file changes and the properties also match; a
		// property change alone still commits.
		if (changes.isEmpty() && Objects.equals(remote.getProperties(), metadata.getProperties())) {
			log.debug("No local changes to sync up");
			return SyncResult.NO_CHANGES;
		}

		// Attempt commit
		CommitResponse resp = commitChanges(api, remote.getJournalId(), changes);
		// No response at all fails the sync as well.
		if (resp == null) return SyncResult.FAILED;
		if (listener != null) listener.progress(0.35);
		// The server asked for content blocks it lacks. After uploading them, the same changes are
		// committed again against the same journal id, and a second response without a new journal
		// id counts as a failure.
		if (resp.getNeedBlocks() != null) {
			// Upload missing blocks
			uploadBlocks(api, resp.getNeedBlocks(), new SubProgressListener(listener, 0.35, 0.6));
			// Attempt second commit, should be completed directly now
			resp = commitChanges(api, remote.getJournalId(), changes);
			if (resp == null || resp.getNewJournalId() == null) return SyncResult.FAILED;
		}
		if (listener != null) listener.progress(1.0);
		log.debug("Sync completed");
		return SyncResult.SYNCED;
	}

	/**
	 * Sync down a single remote path.
	 * @param relativePath local relative path (i.e. where to save it)
	 * @param journalid remote version to use, or null for the latest
	 * @param overwrite whether an existing local file is overwritten instead of writing a ".bak" copy
	 * @throws IOException on io error
	 */
	public void syncDown(String relativePath, Long journalid, boolean overwrite) throws IOException {
		if (mode == Mode.UP) throw new IllegalStateException("Folder is in up-sync mode");
		Path fullPath = fileAccessor.resolve(relativePath);
		Path relPath = fileAccessor.relativize(fullPath);

		if (Files.exists(fullPath) && Files.isDirectory(fullPath)) {
			throw new IllegalStateException("Can only sync files, not folders");
		}

		FolderVersionExt remote;
		if (journalid == null) remote = api.getLatest(metadata.getFolderId(), true);
		else remote = api.getFolder(metadata.getFolderId(), journalid, true);

		final Path relDestPath;
		// When the local file exists and overwrite is false, the remote copy goes to "<path>.bak"
		// and the local file is left alone.
		if (overwrite || !Files.exists(fullPath)) relDestPath = relPath;
		else relDestPath = fileAccessor.relativize(fileAccessor.resolve(relativePath+".bak"));

		// The change is found by comparing the remote entry for relPath with the local file at the
		// destination path, which may be the ".bak" path.
		FileChange change = findRemoteChange(remote, relDestPath, relPath);
		if (change == null) {
			log.debug("No remote changes to sync down");
			throw new IllegalStateException("No remote changes to sync down");
		}
		FileInfo destFileInfo = fileAccessor.getFile(relPath);
		// Hashes are computed now, before any write, so the comparison below reflects the local
		// content as it was.
		if (destFileInfo != null) destFileInfo.getHashes(); // may trigger recalculation of hashes
		if (change.getAction() == FileAction.NEW) {
			fileAccessor.writeFile(relDestPath, change.getState(), api);
			log.debug("Wrote new file: " + relDestPath);
		} else if (change.getAction() == FileAction.CHANGE) {
			// Content hashes are compared, not metadata; when they match, not even the attributes
			// are updated here.
			if (destFileInfo.getHashes().equals(change.getState().getHashes())) {
				// Local file content matches and only the attributes differ;
				// the local copy is kept as it is.
				log.debug("Only attributes differ, will not overwrite local copy");
			} else {
				fileAccessor.writeFile(relDestPath, change.getState(), api);
				log.debug("Updated file: " + relDestPath);
			}
		} else if (change.getAction() == FileAction.REMOVE) {
			log.debug("Remote path did not exist, will not remove local copy");
			throw new IllegalStateException("Remote path did not exist, will not remove local copy");
		} else {
			log.debug("Unknown change: " + change.getAction());
			throw new IllegalStateException("Unknown change: " + change.getAction());
		}
	}

	public void syncDown() throws IOException {
		if (mode == Mode.UP) throw new IllegalStateException("Folder is in up-sync mode");
		FolderVersionExt remote = api.getLatest(metadata.getFolderId(), true);
		if (remote == null) {
			log.warn("Remote does not know about folder");
			return;
		}

		Collection<FileChange> changes = findRemoteChanges(remote);
		if (changes.isEmpty()) {
			log.debug("No remote changes to sync down");
			return;
		}
		// All local hashes are computed before any change is applied, so later comparisons see the
		// pre-sync content.
		for (FileInfo fInfo : fileAccessor.getFiles().values()) {
			// compute the hashes of all local files before applying changes
			fInfo.getHashes();
		}
		for (FileChange change : changes) {
			Path path = Paths.get(change.getPath());
			// Remote paths are applied only when they resolve inside this folder; others are
			// skipped, not fatal.
			if (!isInsideFolder(path)) {
				log.warn("Remote path outside of folder (ignoring): " + change.getPath());
				continue;
			}
			if (change.getAction() == FileAction.NEW) {
				fileAccessor.writeFile(path, change.getState(), api);
			} else if (change.getAction() == FileAction.CHANGE) {
				FileInfo lfile = fileAccessor.getFile(path);
				// A local file with a later modification time than the remote copy is kept.
				if (lfile.getMetadata().getLastModifiedTime() > change.getState().getMetadata().getLastModifiedTime()) {
					log.debug("Newer local (ignoring): " + path);
					continue;
				}
				// Same content means only the metadata differs, so the attributes are updated
				// without rewriting the data.
				if (lfile.getHashes().equals(change.getState().getHashes())) {
					fileAccessor.updateAttributes(path, change.getState().getMetadata());
				} else {
					fileAccessor.writeFile(path, change.getState(), api);
				}
			} else if (change.getAction() == FileAction.REMOVE) {
				fileAccessor.removeFile(path);
			} else {
				throw new RuntimeException("Unknown change: " + change.getAction());
			}
		}
	}

	/**
	 * Rejects absolute or rooted paths, paths that normalize to empty (e.g. "." or "a/.."), and
	 * paths that climb out (e.g. "a/../../b" becomes "../b"). "a/./b" is accepted.
	 */
	private static boolean isInsideFolder(Path path) {
		if (path.isAbsolute() || path.getRoot() != null) return false;
		Path normalized = path.normalize();
		return !normalized.toString().isEmpty() && !normalized.startsWith("..");
	}

	/**
	 * Try to commit a set of local changes to the VSync API. The commit
	 * may fail if:
	 * <ul>
	 * <li>The current journal id is behind what the server currently
	 * thinks, i.e. there were some successful commits done from another client
	 * since the current commit was created.
	 * <li>The change set references content blocks that are not yet known
	 * by the server. These blocks must be uploaded before the server can
	 * apply the changes. See #uploadBlocks.
	 * </ul>
	 *
	 * @param api VSyncAPI interface
	 * @param currentJournalId Current journalId to commit against
	 * @param changes List of changes to apply
	 * @return Commit response, either containing the new journal id or
	 * a list of content block hashes that the server needs uploaded before
	 * changes can be applied.
	 */
	CommitResponse commitChanges(VSyncAPI api, long currentJournalId,
			List<FileChange> changes)
	{
		long t1 = System.currentTimeMillis();
		CommitResponse resp = api.commitChanges(metadata.getFolderId(),
				currentJournalId,
				metadata.getProperties(),
				changes);
		long t2 = System.currentTimeMillis();
		if (resp == null) {
			log.debug("Empty commit response (" + (t2-t1) + "ms)");
			return null;
		}
		if (resp.getNewJournalId() != null) {
			log.debug("Commit complete journalId:" + resp.getNewJournalId() + " (" + (t2-t1) + "ms)");
		} else {
			// A response without a new journal id is taken to carry the list of needed blocks.
			log.debug("Commit need " + resp.getNeedBlocks().size() + " block(s) (" + (t2-t1) + "ms)");
		}
		return resp;
	}

	void uploadBlocks(VSyncAPI api, Collection<String> hashes,
			ProgressListener listener) throws IOException
	{
		// Every block is resolved locally before anything is sent, so a missing block fails before
		// any upload starts.
		List<Block> blocks = new ArrayList<>(hashes.size());
		long total = 0;
		for (String hash : hashes) {
			Block block = fileAccessor.getBlock(hash);
			if (block == null) {
				throw new IOException("Block not found locally: " + hash);
			}
			total += block.getLength();
			blocks.add(block);
		}
		long current = 0;
		int count = 0;
		listener.blockUploadProgress(0, blocks.size(), 0, total);
		long t1 = System.currentTimeMillis();
		for (Block block : blocks) {
			try (InputStream in = fileAccessor.readBlock(block)) {
				api.putBlock(block.getHashString(), in, block.getLength());
			} catch (IOException e) {
				throw new IOException("Failed upload block: " + block, e);
			}
			current += block.getLength();
			count++;
			// Fraction of bytes sent, e.g. 3,000 of 12,000 bytes gives 0.25.
			listener.progress((double)current / total);
			listener.blockUploadProgress(count, blocks.size(), current, total);
		}
		long t2 = System.currentTimeMillis();
		// at least 1ms to avoid dividing by zero for very fast uploads
		long elapsed = Math.max(1, t2-t1);
		if (blocks.size() > 1) {
			log.debug("Done uploading " + count + " blocks (" + (total/1000) + "kB) in " +
					((t2-t1)/1000) + "s" + " (" + (total / elapsed) + " kB/sec)");
		} else {
			log.debug("Done uploading 1 block (" + (total/1000) + "kB) in " +
					((t2-t1)/1000) + "s" + " (" + (total/elapsed) + " kB/sec)");

		}
	}

	/**
	 * Finds local file changes in respect to a remote version. Doesn't actually change
	 * any data on disk or otherwise - it merely detects differences and returns a
	 * list of changes. A list of these changes will be sent to a server with the
	 * {@link #commitChanges(VSyncAPI, long, java.util.List)} function.
	 * The returned changes include the updated attributes and hashes for each file
	 * action.
	 *
	 * @param remote a folder version
	 * @return a list of file changes
	 */
	List<FileChange> findLocalChanges(FolderVersionExt remote,  ProgressListener listener)
			throws IOException
	{
		List<FileChange> changes = new ArrayList<>();
		Map<String, FileInfo> remoteFiles = new HashMap<>(remote.getFiles());
		int count = 0;
		int countNew = 0;
		int countChanged = 0;
		int countRemoved = 0;
		for (Entry<Path, FileInfo> entry : fileAccessor.getFiles().entrySet()) {
			if (listener != null) listener.progress((double)count / fileAccessor.getFiles().size());
			count++;
			// The remote entry is removed before the filter check, so a local file that the filter
			// excludes is never reported as REMOVE.
			FileInfo rfile = remoteFiles.remove(
					PathUtil.toUnixString(entry.getKey()));
			if (filter != null && !filter.accept(entry.getKey())) continue;
			if (rfile == null) {
				countNew++;
				FileInfo finfo = new FileInfo(entry.getValue().getMetadata(), entry.getValue().getHashes());
				changes.add(new FileChange(
						PathUtil.toUnixString(entry.getKey()), FileAction.NEW, finfo));
				continue;
			}
			// Changes are detected on metadata only; hashes are sent along but not compared.
			if (!(entry.getValue().getMetadata().equals(rfile.getMetadata()))) {
				countChanged++;
				FileInfo finfo = new FileInfo(entry.getValue().getMetadata(), entry.getValue().getHashes());
				changes.add(new FileChange(
						PathUtil.toUnixString(entry.getKey()), FileAction.CHANGE, finfo));
				continue;
			}
		}
		if (listener != null) listener.progress(1.0);
		// Remote files left in the map have no local counterpart and become REMOVE, unless the
		// filter excludes them.
		for (String path : remoteFiles.keySet()) {
			if (filter != null && !filter.accept(Paths.get(path))) continue;
			countRemoved++;
			changes.add(new FileChange(path, FileAction.REMOVE, null));
		}
		log.debug("Local files new:" + countNew + " changed:" + countChanged + " removed:" + countRemoved);
		return changes;
	}

	FileChange findRemoteChange(FolderVersionExt remote, Path relDestPath, Path relRemotePath) throws IOException {
		String strRelRemotePath = PathUtil.toUnixString(relRemotePath);

		FileInfo lfile = fileAccessor.getFile(relDestPath);
		FileInfo rfile = remote.getFiles().get(strRelRemotePath);
		// A path missing from the remote version is a REMOVE, which the caller refuses.
		if (rfile == null) return new FileChange(strRelRemotePath, FileAction.REMOVE, null);
		if (lfile == null) {
			log.debug("New remote: " + rfile);
			return new FileChange(strRelRemotePath, FileAction.NEW, rfile);
		} else if (!(rfile.getMetadata().equals(lfile.getMetadata()))) {
			log.debug("Differ: " + relDestPath + " / " + relRemotePath);
			return new FileChange(strRelRemotePath, FileAction.CHANGE, rfile);
		}
		// Null means the metadata matches, and the caller treats this as having nothing to sync.
		return null; // no change
	}

	Collection<FileChange> findRemoteChanges(FolderVersionExt remote) throws IOException {
		Collection<FileChange> changes = new ArrayList<>();

		// Local entries are removed as remote paths are matched; the ones left afterwards exist
		// only locally.
		Map<Path, FileInfo> localFiles = new HashMap<>(fileAccessor.getFiles());
		for (Entry<String, FileInfo> entry : remote.getFiles().entrySet()) {
			Path path = Paths.get(entry.getKey());
			// The lookup relies on Paths.get of the remote key matching the local Path key.
			FileInfo lfile = localFiles.remove(path);
			if (filter != null && !filter.accept(path)) continue;
			if (lfile == null) {
				log.debug("New remote: " + entry.getKey());
				changes.add(new FileChange(entry.getKey(), FileAction.NEW, entry.getValue()));
				continue;
			}
			if (!(entry.getValue().getMetadata().equals(lfile.getMetadata()))) {
				log.debug("Differ: " + entry.getKey());
				changes.add(new FileChange(entry.getKey(), FileAction.CHANGE, entry.getValue()));
				continue;
			}
		}
		// Local files missing from the remote version become REMOVE, so syncDown deletes them
		// locally.
		for (Path path : localFiles.keySet()) {
			if (filter != null && !filter.accept(path)) continue;
			log.debug("Removed remote: " + path);
			changes.add(new FileChange(PathUtil.toUnixString(path), FileAction.REMOVE, null));
		}
		return changes;
	}
}
