/*
 * Describes one change to a path as an action plus a FileInfo state, serialised by JAXB.
 */
package com.fennerix.vsync.api;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FileChange {
	String path;
	FileAction action;
	FileInfo state;
	
	@SuppressWarnings("unused")
	FileChange() {
	}

	public FileChange(String path, FileAction action, FileInfo state) {
		this.path = path;
		this.action = action;
		this.state = state;
	}

	public String getPath() {
		return path;
	}
	public FileAction getAction() {
		return action;
	}
	public  FileInfo getState() {
		return state;
	}
	
	/**
	 * Only path and action are shown, for example "docs/a.txt:REMOVE". The state is left out.
	 */
	public String toString() {
		return path+":"+action;
	}
	
}
