/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.backend.job;

import java.util.concurrent.Future;

public interface PostRunnable<T> {
	public void postRun(BackendJob<T> job, Future<T> future);
}
