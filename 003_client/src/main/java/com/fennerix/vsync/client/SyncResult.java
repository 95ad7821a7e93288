package com.fennerix.vsync.client;

/**
 * Outcome of one sync run as reported to the caller.
 */
public enum SyncResult {
	NO_CHANGES,			// No files were synced with cloud, no new files in cloud
	SYNCED,				// Files were synced with cloud
	FAILED,				// Sync failed
}
