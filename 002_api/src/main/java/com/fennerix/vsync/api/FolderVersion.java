/*
 * Summarises one folder version by journal id, properties, file count and total size. Subclasses
 * extend it with a file map or a folder id.
 */
package com.fennerix.vsync.api;

import java.util.Date;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FolderVersion {
	long journalId;
	Map<String,String> properties;
	int fileCount;
	long totalSize;

	/**
	 * Protected so JAXB and the subclasses' no-argument constructors can reach it.
	 */
	@SuppressWarnings("unused")
	protected FolderVersion() {		
	}
	
	public FolderVersion(long journalId, Map<String,String> properties, int fileCount, long totalSize) {
		this.journalId=journalId;
		this.properties = properties;
		this.fileCount = fileCount;
		this.totalSize = totalSize;
	}

	public long getJournalId() {
		return journalId;
	}	 

	public Map<String, String> getProperties() {
		return properties;
	}

	public int getFileCount() {
		return fileCount;
	}
	
	public long getTotalSize() {
		return totalSize;
	}
	
	/**
	 * Date reads journalId as milliseconds since the epoch, so the text shows a timestamp. For
	 * example, journalId 0 prints as the epoch instant in the local time zone.
	 */
	public String toString() {
		return "Version["+new Date(journalId)+" files:"+fileCount+" size:"+totalSize+"]";
	}
}
