/*
 * Runs an upload of a folder as a job: it stores the optional comment and any positive retry count
 * as folder properties, then hands itself to the folder's syncUp while reporting progress from 1
 * to 100.
 */
package com.fennerix.vsync.relayed;

import com.fennerix.vsync.SyncUpJob;
import com.fennerix.vsync.client.SyncResult;
import com.fennerix.vsync.client.VSyncFolder;

public class SyncUpJobHttpService extends SyncUpJob {

	public SyncUpJobHttpService(VSyncFolder folder, String comment) {
		super(folder, comment);
	}

	public SyncUpJobHttpService(VSyncFolder folder, String comment, int retry) {
		super(folder, comment, retry);
	}

	/**
	 * Syncs the folder up, storing comment and retry count as folder properties
	 */
	@Override
	public Boolean call() throws Exception {
		setProgressAndInfo(1, "Started syncing up folder");
		if (comment != null) {
			folder.setProperty("comment", comment);
		}
		if (retry > 0) {
			folder.setProperty("retry", ""+retry);
		}
		final SyncResult ret = folder.syncUp(this);
		setProgressAndInfo(100, "Syncing up done: "+ret);
		// The SyncResult goes only into the progress text, so TRUE is returned whenever syncUp
		// returns normally.
		return Boolean.TRUE;
	}

}
