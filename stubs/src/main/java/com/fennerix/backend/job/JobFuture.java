/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.backend.job;

import java.util.concurrent.FutureTask;

/**
 * Cancelling also marks the job cancelled, so that a running job sees it and stops.
 */
public class JobFuture<T> extends FutureTask<T> {

	private final BackendJob<T> job;

	JobFuture(BackendJob<T> job) {
		super(job);
		this.job = job;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		job.cancel();
		return super.cancel(mayInterruptIfRunning);
	}
}
