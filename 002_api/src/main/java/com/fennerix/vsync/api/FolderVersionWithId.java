/*
 * Adds a folder id string to the version summary, so a version can travel with the folder it
 * belongs to.
 */
package com.fennerix.vsync.api;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FolderVersionWithId extends FolderVersion {
	String folderId;
	
	/**
	 * This public no-argument constructor serves JAXB, and folderId stays null until unmarshalling
	 * fills it.
	 */
	public FolderVersionWithId() {
		super();
	}
	
	public FolderVersionWithId(String folderId, long journalId, Map<String,String> properties,  int fileCount,long totalSize) {
		super(journalId,properties, fileCount,totalSize);
		this.folderId=folderId;
	}
	
	public String getFolderId() {
		return folderId;
	}
}
