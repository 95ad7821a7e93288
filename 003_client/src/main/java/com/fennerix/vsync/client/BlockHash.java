/*
 * Splits a file into blocks of at most 4 MiB and hashes each with SHA-256, returning them in file
 * order with their offsets and lengths. The file is read through read-only memory mappings of up
 * to 1 GiB, which are cut into blocks by slicing. An empty file yields an empty list.
 */
package com.fennerix.vsync.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class BlockHash {
	
	static final int BLOCK_SIZE = 4*1024*1024;
	
	private Path file;
	private long offset;
	private int length;
	private byte[] hash;
	
	public BlockHash(Path file, long offset, int length, byte[] hash) {
		this.file = file;
		this.offset = offset;
		this.length = length;
		this.hash = hash;
	}
	
	public Path getFile() {
		return file;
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
	
	public static List<BlockHash> hashBlocks(Path file) throws IOException {
		List<BlockHash> blocks = new ArrayList<>();
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		try (FileChannel in = FileChannel.open(file, StandardOpenOption.READ)) {
			// A mapping can't exceed 2 GiB, so at most 1 GiB (256 whole blocks) is mapped at a time.
			for (long offset = 0; offset < in.size(); offset += FileAccessor.MAX_MEMMAP_SIZE) {
				MappedByteBuffer bb = in.map(FileChannel.MapMode.READ_ONLY, offset, Math.min(in.size() - offset, FileAccessor.MAX_MEMMAP_SIZE));
				while (bb.remaining() > 0) {
					// slice() starts at the current position, and the limit trims it to one block;
					// since mappings hold whole blocks, only a file's final slice is shorter.
					ByteBuffer bb2 = bb.slice();
					if (bb.remaining() > BLOCK_SIZE)
						bb2.limit(BLOCK_SIZE);
					digest.update(bb2);
					// digest() also resets the digest, so each hash covers only its own block;
					// e.g. a 9 MiB file gives blocks at 0, 4 MiB and 8 MiB, the last 1 MiB long.
					blocks.add(new BlockHash(file, offset + bb.position(), bb2.limit(), digest.digest()));
					bb.position(bb.position() + bb2.limit());
				}
			}
		}
		return blocks;
	}
	
	
}
