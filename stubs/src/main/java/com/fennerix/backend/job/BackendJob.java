/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.backend.job;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named job of the host; its progress is logged, the way the host shows it.
 */
public abstract class BackendJob<T> implements Callable<T> {

	private final Logger log = LoggerFactory.getLogger(getClass());
	private final String name;
	private volatile boolean cancelled = false;

	protected BackendJob(String name) {
		this.name = name;
	}

	protected void setProgress(int percent) {
		log.info(name + ": " + percent + "%");
	}

	protected void setProgressAndInfo(int percent, String info) {
		log.info(name + ": " + percent + "% " + info);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	void cancel() {
		cancelled = true;
	}
}
