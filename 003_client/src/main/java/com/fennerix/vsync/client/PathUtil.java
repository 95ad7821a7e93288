/*
 * Joins a relative path's names with "/" whatever the platform separator, e.g. a\b on Windows
 * becomes a/b; absolute paths are rejected.
 */
package com.fennerix.vsync.client;

import java.nio.file.Path;
import java.nio.file.Paths;

public class PathUtil {

	public static String toUnixString(Path path) {
		if (path.isAbsolute()) {
			throw new IllegalArgumentException("Path is absolute: "+path);
		}
		String str = null;
		for (Path part : path) {
			if (str == null)
				str = part.toString();
			else
				str += "/"+part.toString();
		}
		return str;
	}

	public static Path fromUnixString(String pathStr) {
		return Paths.get(pathStr);
	}

}
