package com.fennerix.vsync.client;

public interface ProgressListener {
	
	/**
	 * Unchecked so cancellation can pass through code that does not declare it.
	 */
	public static class CancelledException extends RuntimeException {
		private static final long serialVersionUID = -4127684410623432257L;
	}

	/**
	 * @param pct				percent done 0..1 inclusive
	 * @throws CancelledException if the sync process needs to be cancelled
	 */
	public void progress(double pct) throws CancelledException;
	/**
	 * Reports how much block data has been uploaded.
	 */
	public void blockUploadProgress(int doneBlocks, int totalBlocks, long doneBytes, long totalBytes);

}
