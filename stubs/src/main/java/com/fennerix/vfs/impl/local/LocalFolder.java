/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.vfs.impl.local;

import java.io.File;

public class LocalFolder {

	private final File file;

	public LocalFolder(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
