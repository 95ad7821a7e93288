/*
 * Lets the folder scan skip entries, judged by each entry's path relative to the folder.
 */
package com.fennerix.vsync.client;

import java.io.IOException;
import java.nio.file.Path;

public interface FileFilter {
	public boolean accept(Path relPath) throws IOException;
}
