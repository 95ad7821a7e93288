/*
 * Mirrors one folder on disk. scan walks the tree and keeps a FileInfo per relative path, whose
 * hashes come lazily from scanBlocks; scanBlocks also indexes each block by hash in blockMap.
 * writeFile rebuilds a file from a hash list: it copies the blocks that blockMap already locates
 * on disk and fetches the rest through BlocksAPI. Both maps are unsynchronized HashMaps shared by
 * these methods.
 */
package com.fennerix.vsync.client;

import com.fennerix.vsync.api.FileInfo;
import com.fennerix.vsync.api.FileMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.input.BoundedInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileAccessor {
	
	private final Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * 1 GiB holds exactly 256 blocks, so every mapping starts on a block boundary and only a
	 * file's final block can be short.
	 */
	static final long MAX_MEMMAP_SIZE = 1 * 1024*1024*1024;  // A MappedByteBuffer can't exceed 2GB, so map at most 1GB at a time

	private final Path dir;
	private Map<Path, FileInfo> fileMap = new HashMap<>();
	/**
	 * Holds one location per hash: scanBlocks overwrites an existing entry, so for duplicate
	 * content the most recently hashed copy wins.
	 */
	private Map<String, Block> blockMap = new HashMap<>(); // hash -> block
	private AtomicLong statHashedBlocksCount = new AtomicLong();
	private AtomicLong statHashedBlocksTotalSize = new AtomicLong();

	public FileAccessor(Path dir) {
		this.dir = dir;
	}
	
	public Map<String, Object> getStats() {
		Map<String, Object> ret = new HashMap<>(3);
		ret.put("activeFiles", fileMap.size());
		ret.put("hashedBlocks", statHashedBlocksCount.get());
		ret.put("hashedBlocksTotalSize", statHashedBlocksTotalSize.get());
		return ret;
	}
	
	public Map<Path, FileInfo> getFiles() {
		return fileMap;
	}
	public FileInfo getFile(Path path) {
		return fileMap.get(path);
	}

	/**
	 * Files whose metadata is unchanged keep their FileInfo and any hashes already computed. New
	 * or changed files get a FileInfoLazy that hashes nothing until asked, and changed files first
	 * lose their old block entries.
	 */
	public void scan(FileFilter filter) throws IOException {
		List<Path> files = scanFolder(dir, filter);
		// Whatever is still left here after the loop no longer exists on disk.
		Map<Path, FileInfo> oldFiles = new HashMap<>(fileMap);
		for (Path file : files) {
			Path relPath = relativize(file);
			FileMetadata metadata = FileMetadata.get(file);
			FileInfo old = oldFiles.remove(relPath);
			if (old != null) {
				if (metadata.equals(old.getMetadata())) {
					continue;
				}
				else {
					removeBlockRefs(relPath);
					FileInfo finfo = new FileInfoLazy(this, relPath, metadata);
					fileMap.put(relPath, finfo);
				}
			}
			else {
				FileInfo finfo = new FileInfoLazy(this, relPath, metadata);
				fileMap.put(relPath, finfo);
			}
		}
		for (Path relPath : oldFiles.keySet()) {
			removeBlockRefs(relPath);
			fileMap.remove(relPath);
		}
	}

	/**
	 * Keys are collected first and removed afterwards, not during iteration over blockMap.
	 */
	private void removeBlockRefs(Path relPath) {
		Set<String> hashes = new HashSet<>();
		for (Map.Entry<String, Block> entry : blockMap.entrySet()) {
			if (entry.getValue().getPath().equals(relPath))
				hashes.add(entry.getKey());
		}
		blockMap.keySet().removeAll(hashes);
	}
	
	public Block getBlock(String hash) {
		return blockMap.get(hash);
	}
	
	/**
	 * The returned stream owns the opened file and yields at most the block's length; the caller
	 * closes it.
	 */
	public InputStream readBlock(Block block) throws IOException {
		Path file = dir.resolve(block.getPath());
		InputStream in = Files.newInputStream(file, StandardOpenOption.READ);
		in.skip(block.getOffset());
		return new BoundedInputStream(in, block.getLength());
	}
	
	/**
	 * Blocks are written back to back in hash order: for blocks of 4 MiB, 4 MiB and 1 MiB the
	 * writes land at 0, 4194304 and 8388608, and the file ends at 9437184.
	 */
	public void writeFile(Path path, FileInfo finfo, BlocksAPI fetcher) throws IOException {
		Path file = resolveInFolder(path);
		if (!Files.isDirectory(file.getParent()))
			Files.createDirectories(file.getParent());
		// No TRUNCATE_EXISTING, so bytes already in place survive and a matching block at the same
		// offset can be skipped; the truncate below removes any tail.
		try (FileChannel out = FileChannel.open(file, StandardOpenOption.WRITE, StandardOpenOption.CREATE)) {
			long outPosition = 0;
			for (String hash : finfo.getHashes()) {
				long position = outPosition;
				// Other blocks recorded at this offset of this file are overwritten now, so they are
				// dropped and fetched again if a later block needs them.
				blockMap.values().removeIf(b -> b.getPath().equals(path) && b.getOffset() == position && !b.getHashString().equals(hash));
				Block block = blockMap.get(hash);
				if (block != null) {
					Path blockFile = dir.resolve(block.getPath());
					// The block already sits where it would be written, so copying it onto itself
					// is skipped.
					if (block.getPath().equals(path) && outPosition == block.getOffset()) {
						log.debug("Skipped copying block locally from same offset:" +block.getOffset()+" in same file: "+path);
					}
					else {
						long t1 = System.currentTimeMillis();
						long copied = 0;
						try (FileChannel in = FileChannel.open(blockFile, StandardOpenOption.READ)) {
							// transferTo writes at the output channel's current position, so it is
							// moved to this block's slot first.
							out.position(outPosition);
							copied = in.transferTo(block.getOffset(), block.getLength(), out);
						}
						long t2 = System.currentTimeMillis();
						log.debug("Copied block locally "+hash+" ("+(t2-t1)+"ms) len:"+copied);
					}
				}
				else {
					long t1 = System.currentTimeMillis();
					byte[] data = fetcher.getBlock(hash);
					long t2 = System.currentTimeMillis();
					// Records where the fetched bytes now live, letting later hashes in this or
					// another file copy them locally instead of fetching again.
					block = new Block(path, outPosition, data.length, HashUtil.fromString(hash));

					out.write(ByteBuffer.wrap(data), outPosition);
					long t3 = System.currentTimeMillis();
					log.debug("Fetched block remotely "+hash+" length:"+data.length+" (fetch: "+(t2-t1)+"ms, "+(data.length / Math.max(1, t2-t1))+" kB/sec, write: "+(t3-t2)+"ms)");
					if (!blockMap.containsKey(hash))
						blockMap.put(hash, block);
				}
				outPosition += block.getLength();
			}
			out.truncate(finfo.getMetadata().getSize());
			// Blocks recorded in that tail are gone with it.
			blockMap.values().removeIf(b -> b.getPath().equals(path) && b.getOffset() >= finfo.getMetadata().getSize());
		}
		updateAttributes(path, finfo.getMetadata());
	}
	
	/**
	 * Sets only the last-modified time, and only when it is positive; the null arguments leave the
	 * access and creation times unchanged.
	 */
	public void updateAttributes(Path path, FileMetadata metadata) throws IOException {
		Path file = resolveInFolder(path);
		if (metadata.getLastModifiedTime() > 0) {
			BasicFileAttributeView view = Files.getFileAttributeView(file, BasicFileAttributeView.class);
			FileTime lastModifiedTime = FileTime.fromMillis(metadata.getLastModifiedTime());
			view.setTimes(lastModifiedTime, null, null);
		}
	}
	
	public void removeFile(Path path) throws IOException {
		Path file = resolveInFolder(path);
		Files.delete(file);
	}

	/**
	 * Normalizes an absolute form of the path to reject anything that climbs out of dir, such as
	 * "a/../../x", or that names dir itself, such as "."; the returned path is the plain
	 * dir.resolve(path).
	 */
	private Path resolveInFolder(Path path) throws IOException {
		Path base = dir.toAbsolutePath().normalize();
		Path file = base.resolve(path).normalize();
		if (!file.startsWith(base) || file.equals(base))
			throw new IOException("Path is outside of folder: "+path);
		return dir.resolve(path);
	}

	/**
	 * Called by FileInfoLazy on first access to its hashes. Besides returning the blocks in file
	 * order, it registers each block in blockMap and adds to the statistics.
	 */
	protected List<Block> scanBlocks(Path path) throws IOException {
		Path file = dir.resolve(path);
		List<Block> blocks = new ArrayList<>();
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		long t1 = System.currentTimeMillis();
		long fileSize;
		try (FileChannel in = FileChannel.open(file, StandardOpenOption.READ)) {
			fileSize = in.size();
			long offset = 0;
			while (offset < fileSize) {
				long left = fileSize - offset;
				long mappedSize; 
				if (left > MAX_MEMMAP_SIZE)
					mappedSize = MAX_MEMMAP_SIZE;
				else
					mappedSize = left;
				
				MappedByteBuffer bb = in.map(FileChannel.MapMode.READ_ONLY, offset, mappedSize);
				while (bb.remaining() > 0) {
					ByteBuffer bb2 = bb.slice();
					if (bb.remaining() > Block.BLOCK_SIZE)
						bb2.limit(Block.BLOCK_SIZE);
					digest.update(bb2);
					Block block = new Block(path, offset+bb.position(), bb2.limit(), digest.digest());
					blocks.add(block);
					bb.position(bb.position() + bb2.limit());
					blockMap.put(HashUtil.toString(block.getHash()), block);
				}
				offset += mappedSize;
				
				// Unmap the buffer explicitly, only done on Windows
				if (NioUtil.IS_WINDOWS && bb != null) {
					NioUtil.closeDirectBuffer(bb);
				}
			}
		}
		long took = System.currentTimeMillis() - t1;
		// Only scans over a second are logged, which also keeps the divisor nonzero; bytes per
		// millisecond is the kB/sec shown.
		if (took > 1000) {
			log.debug("Hashed "+path+" size:"+fileSize+" blocks:"+blocks.size()+" in "+took+"ms ("+(fileSize / (took))+" kB/sec)");
		}
		statHashedBlocksTotalSize.addAndGet(fileSize);
		statHashedBlocksCount.addAndGet(blocks.size());
		return blocks;
	}
	
	protected Path resolve(String path) {
		return dir.resolve(path);
	}
	
	/**
	 * Drops the leading names that dir has, so with dir /data/sync the path /data/sync/a/b.txt
	 * becomes a/b.txt; the path must lie under dir.
	 */
	protected Path relativize(Path path) {
		return path.subpath(dir.getNameCount(), path.getNameCount());
	}
	
	/**
	 * The filter sees directories too, so rejecting one skips its whole subtree. Directories are
	 * entered only when they are not symbolic links, and entries that are neither regular files
	 * nor directories are ignored.
	 */
	private List<Path> scanFolder(Path dir, FileFilter filter) throws IOException {
		List<Path> list = new ArrayList<>();
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
			for (Path path : ds) {
				if (filter != null && !filter.accept(relativize(path)))
					continue;
				if (Files.isRegularFile(path)) {
					list.add(path);
				} else if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
					list.addAll(scanFolder(path, filter));
				}
			}
		}
		return list;
	}

}
