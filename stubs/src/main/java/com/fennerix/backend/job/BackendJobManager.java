/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.backend.job;

/**
 * Runs each job on a thread of its own, then hands the finished job to its PostRunnable.
 */
public class BackendJobManager {

	public <T> JobFuture<T> execute(BackendJob<T> job, JobGroup group, PostRunnable<T> postRunnable) {
		JobFuture<T> future = new JobFuture<>(job);
		new Thread(() -> {
			future.run();
			if (postRunnable != null)
				postRunnable.postRun(job, future);
		}, group + " job").start();
		return future;
	}
}
