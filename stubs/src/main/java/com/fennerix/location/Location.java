/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.location;

import com.fennerix.vfs.impl.local.LocalFolder;

/**
 * The host's working folder.
 */
public class Location {

	private final LocalFolder folder;

	public Location(LocalFolder folder) {
		this.folder = folder;
	}

	public LocalFolder getFolder() {
		return folder;
	}
}
