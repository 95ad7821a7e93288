/*
 * Lists the three actions a FileChange can record for a path.
 */
package com.fennerix.vsync.api;

public enum FileAction {
	NEW, 
	CHANGE, 
	REMOVE;
}
