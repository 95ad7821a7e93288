/*
 * A FileInfo whose hash list is filled on the first getHashes call and cached for later calls. The
 * list comes from FileAccessor.scanBlocks, which also indexes the blocks.
 */
package com.fennerix.vsync.client;

import com.fennerix.vsync.api.FileInfo;
import com.fennerix.vsync.api.FileMetadata;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class FileInfoLazy extends FileInfo {

	private FileAccessor accessor;
	private Path relPath;

	FileInfoLazy(FileAccessor accessor, Path relPath, FileMetadata metadata) {
		super(metadata, null);
		this.accessor = accessor;
		this.relPath = relPath;
	}

	@Override
	public List<String> getHashes() {
		if (hashes == null) {
			try {
				List<Block> blocks = accessor.scanBlocks(relPath);
				hashes = new ArrayList<>(blocks.size());
				for (Block block : blocks) {
					hashes.add(HashUtil.toString(block.getHash()));
				}
			} catch (IOException e) {
				// Leaving hashes null makes the next call try the scan again.
				hashes = null;
				throw new RuntimeException("Failed to scan block in: "+relPath, e);
			}
			
		}
		return hashes;
	}
	
}
