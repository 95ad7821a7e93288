/*
 * Holds the location of one file region, meaning its path, byte offset and length, together with
 * the region's hash, which is shown in HashUtil's string form.
 */
package com.fennerix.vsync.client;

import java.nio.file.Path;

public class Block {
	
	/**
	 * 4 MiB, i.e. 4194304 bytes; FileAccessor cuts files into blocks of this size.
	 */
	static final int BLOCK_SIZE = 4*1024*1024;
	
	private Path path;
	private long offset;
	private int length;
	private byte[] hash;
	
	public Block(Path path, long offset, int length, byte[] hash) {
		this.path = path;
		this.offset = offset;
		this.length = length;
		this.hash = hash;
	}
	
	public Path getPath() {
		return path;
	}

	public long getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public byte[] getHash() {
		return hash;
	}
	
	public String getHashString() {
		return HashUtil.toString(hash);
	}

	@Override
	public String toString() {
		return "Block["+path+" offs:"+offset+" len:"+length+" hash:"+getHashString()+"]";
	}
	
	
}
