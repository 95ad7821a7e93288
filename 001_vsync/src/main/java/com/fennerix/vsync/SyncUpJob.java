/*
 * Runs one upload of a VSyncFolder as a backend job that returns true on success, while failures
 * propagate as exceptions. It first records its comment and retry count as folder properties. As
 * the progress listener, it turns fractional progress into whole-percent updates and throws once
 * the job is cancelled.
 */
package com.fennerix.vsync;

import com.fennerix.backend.job.BackendJob;
import com.fennerix.customer.CustomerUtil;
import com.fennerix.vsync.client.ProgressListener;
import com.fennerix.vsync.client.SyncResult;
import com.fennerix.vsync.client.VSyncFolder;

public class SyncUpJob extends BackendJob<Boolean> implements ProgressListener {
    protected VSyncFolder folder;
    protected final String comment;
    protected final int retry;
    /**
     * Starting at -1 means the first progress report always updates.
     */
    protected int lastProgressPercent = -1;

    public SyncUpJob(VSyncFolder folder, String comment) {
        this(folder, comment, 0);
    }

    public SyncUpJob(VSyncFolder folder, String comment, int retry) {
        super("Syncing up folder");
        this.folder = folder;
        this.comment = comment;
        this.retry = retry;
    }

    public String getComment() {
        return this.comment;
    }

    public int getRetry() {
        return this.retry;
    }

    @Override
    public Boolean call() throws Exception {
        setProgressAndInfo(1, "Started syncing up folder");
        if (this.comment != null) {
            this.folder.setProperty("comment", this.comment);
        }
        // The property is set only for retries, so a first run carries no retry value.
        if (this.retry > 0) {
            this.folder.setProperty("retry", "" + this.retry);
        }
        SyncResult result = this.folder.syncUp(CustomerUtil.getHttpClient(), this);
        setProgressAndInfo(100, "Syncing up done: " + result);

        return true;
    }

    public void progress(double progress) throws ProgressListener.CancelledException {
        if (isCancelled()) {
            // Throwing from the listener carries the cancellation into syncUp's call chain.
            throw new ProgressListener.CancelledException();
        }
        // Example: 0.374 truncates to 37; later reports that still give 37 do not call
        // setProgress.
        int progressPercent = (int) (progress * 100.0);
        if (progressPercent != this.lastProgressPercent) {
            setProgress(progressPercent);
            this.lastProgressPercent = progressPercent;
        }
    }

    public void blockUploadProgress(int blocksDone, int blocksTotal,
                                    long bytesDone, long bytesTotal) {

    }

}
