package com.fennerix.vsync.api;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Metadata of a file and the hex SHA-256 hashes of its blocks, in file order.
 */
@XmlRootElement
public class FileInfo {
	FileMetadata metadata;
	protected List<String> hashes;

	@SuppressWarnings("unused")
	FileInfo() {
	}

	public FileInfo(FileMetadata metadata, List<String> hashes) {
		this.metadata = metadata;
		this.hashes = hashes;
	}

	public FileMetadata getMetadata() {
		return metadata;
	}

	public List<String> getHashes() {
		return hashes;
	}
}
