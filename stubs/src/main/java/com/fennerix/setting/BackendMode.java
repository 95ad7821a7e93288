/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.setting;

/**
 * How the host reaches outside servers; this stand-in host always runs as a proxy.
 */
public enum BackendMode {
	PROXY;

	public static BackendMode getCurrent() {
		return PROXY;
	}
}
