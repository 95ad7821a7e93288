/*
 * Captures a file's size, creation time and modification time in milliseconds. Equality over
 * exactly these three values serves as the change test, so an edit that leaves size and both times
 * unchanged goes unseen.
 */
package com.fennerix.vsync.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Size and times of a file, times in milliseconds since the epoch. Changes are detected by
 * comparing these values with equals.
 */
@XmlRootElement
public class FileMetadata {
	long size;
	long creationTime;
	long lastModifiedTime;

	@SuppressWarnings("unused")
	FileMetadata() {
	}

	public FileMetadata(long size, long creationTime, long lastModifiedTime) {
		this.size = size;
		this.creationTime = creationTime;
		this.lastModifiedTime = lastModifiedTime;
	}

	/**
	 * Times are cut to whole milliseconds by toMillis, so two timestamps that differ by less than
	 * a millisecond compare equal.
	 */
	public static FileMetadata get(Path file) throws IOException {
		BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
		return new FileMetadata(attrs.size(), attrs.creationTime().toMillis(), attrs.lastModifiedTime().toMillis());
	}

	public long getSize() {
		return size;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is also false for null, so equals(null) returns false without throwing.
		if (!(obj instanceof FileMetadata))
			return false;
		FileMetadata other = (FileMetadata) obj;
		return size == other.size && creationTime == other.creationTime && lastModifiedTime == other.lastModifiedTime;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal metadata always gets equal
		// hash codes.
		return Objects.hash(size, creationTime, lastModifiedTime);
	}
}
