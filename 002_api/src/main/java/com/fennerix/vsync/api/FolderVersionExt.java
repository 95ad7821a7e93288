/*
 * Extends a folder version with a map of FileInfo entries under string keys. The count and size
 * can be passed in, or derived from the map.
 */
package com.fennerix.vsync.api;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement	
public class FolderVersionExt extends FolderVersion {
	Map<String,FileInfo> files;
	
	@SuppressWarnings("unused")
	FolderVersionExt() {
		super();
	}
	
	public FolderVersionExt(long journalId, Map<String, String> properties, int fileCount,long totalSize, Map<String, FileInfo>files) {
		super(journalId, properties, fileCount,totalSize);
		this.files=files;		
	}

	/**
	 * Derives the file count from the map size and the total size from getTotalSize. Because of
	 * this, files must not be null.
	 */
	public FolderVersionExt(long journalId, Map<String, String> properties,  Map<String, FileInfo>files) {
		super(journalId, properties,files.size(),getTotalSize(files));
		this.files=files; 
	}

	public Map<String, FileInfo> getFiles() {
		return files;
	}

	/**
	 * Adds up each entry's metadata size, so an empty map gives 0. For example, entries of 10 and
	 * 32 bytes give 42.
	 */
	static long getTotalSize(Map<String, FileInfo>files) {
		long size=0;
		for(FileInfo fi: files.values()) {
			size+=fi.getMetadata().getSize();
		}
		return size;
	}

}
