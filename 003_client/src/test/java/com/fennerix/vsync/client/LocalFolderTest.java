/*
 * Tests block hashing, folder scans and the folder config on a temporary directory, with no server
 * involved. BlockHash.hashBlocks is checked for block offsets, lengths and hashes.
 * FileAccessor.scan is checked for storing those same hashes, for following edits and deletions
 * across rescans, and for skipping rejected directories. FolderMetadataImpl is checked for
 * creating, saving and reopening the config with its ids and properties.
 */
package com.fennerix.vsync.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.vsync.api.FileInfo;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Hashing, scanning and the folder config, on local files only.
 */
class LocalFolderTest {

	static final int MIB = 1024 * 1024;

	@TempDir
	Path dir;

	@Test
	void hashBlocksSplitsIntoFourMiBBlocksAsTheScanDoes() throws Exception {
		// Seeded random bytes make the three blocks differ, so the distinct-count check can expect
		// 3. All-zero data would give the two full blocks the same hash.
		byte[] data = new byte[10 * MIB];
		new Random(1).nextBytes(data);
		Files.write(dir.resolve("big.bin"), data);
		Files.createFile(dir.resolve("empty.bin"));

		List<BlockHash> blocks = BlockHash.hashBlocks(dir.resolve("big.bin"));
		// 10 MiB in 4 MiB blocks gives offsets 0, 4 and 8 MiB with lengths 4, 4 and 2 MiB.
		assertEquals(3, blocks.size());
		List<String> hashes = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			assertEquals((long) i * 4 * MIB, blocks.get(i).getOffset());
			assertEquals(i < 2 ? 4 * MIB : 2 * MIB, blocks.get(i).getLength());
			hashes.add(HashUtil.toString(blocks.get(i).getHash()));
		}
		assertEquals(3, hashes.stream().distinct().count());

		FileAccessor accessor = new FileAccessor(dir);
		accessor.scan(null);
		// The scan must record the same hex hashes as hashBlocks, in file order.
		assertEquals(hashes, accessor.getFile(Paths.get("big.bin")).getHashes());
		assertTrue(BlockHash.hashBlocks(dir.resolve("empty.bin")).isEmpty());

		// Larger than one mapping can hold.
		try (RandomAccessFile huge = new RandomAccessFile(dir.resolve("huge.bin").toFile(), "rw")) {
			// 2048L keeps the arithmetic in long, since 2048 * MIB would overflow int. 2048 MiB is
			// 2^31 bytes, one more than Integer.MAX_VALUE, beyond what a single mapped buffer can
			// hold.
			huge.setLength(2048L * MIB + 1);
		}
		List<BlockHash> hugeBlocks = BlockHash.hashBlocks(dir.resolve("huge.bin"));
		// 512 full 4 MiB blocks cover exactly 2048 MiB, so the extra byte forms a 513th block at
		// offset 2048 MiB with length 1.
		assertEquals(513, hugeBlocks.size());
		assertEquals(2048L * MIB, hugeBlocks.get(512).getOffset());
		assertEquals(1, hugeBlocks.get(512).getLength());
	}

	@Test
	void scanFollowsChangesAndSkipsRejectedDirectories() throws Exception {
		Path a = Files.writeString(dir.resolve("a.txt"), "one");
		Files.writeString(dir.resolve("b.txt"), "two");
		Files.createDirectories(dir.resolve("skip"));
		Files.writeString(dir.resolve("skip/c.txt"), "three");
		FileAccessor accessor = new FileAccessor(dir);
		// The filter sees relative paths. Rejecting "skip" keeps the scan out of that directory,
		// so skip/c.txt is never counted and only 2 files remain.
		FileFilter filter = path -> !path.toString().equals("skip");

		accessor.scan(filter);
		assertEquals(2, accessor.getFiles().size());
		FileInfo before = accessor.getFile(Paths.get("a.txt"));
		List<String> hashesBefore = before.getHashes();

		Files.writeString(a, "one, changed");
		// The clock moves on by 5 seconds so the metadata differs even if both writes fall within
		// the file system's timestamp resolution.
		Files.setLastModifiedTime(a, FileTime.fromMillis(Files.getLastModifiedTime(a).toMillis() + 5000));
		Files.delete(dir.resolve("b.txt"));
		accessor.scan(filter);

		FileInfo after = accessor.getFile(Paths.get("a.txt"));
		assertNotEquals(before.getMetadata(), after.getMetadata());
		assertNotEquals(hashesBefore, after.getHashes());
		// A file deleted between scans must vanish from the accessor, leaving only a.txt.
		assertNull(accessor.getFile(Paths.get("b.txt")));
		assertEquals(1, accessor.getFiles().size());
	}

	@Test
	void folderConfigKeepsIdsAndPropertiesAndRefusesReservedKeys() throws Exception {
		assertFalse(FolderMetadataImpl.exists(dir));
		FolderMetadataImpl created = FolderMetadataImpl.init(dir, "client1", "folder1");
		created.setProperty("owner", "me");
		created.save();
		assertThrows(IllegalArgumentException.class, () -> created.setProperty("name", "x"));
		// "Path", written with a capital letter, is refused just as "name" is.
		assertThrows(IllegalArgumentException.class, () -> created.setProperty("Path", "x"));

		assertTrue(FolderMetadataImpl.exists(dir));
		FolderMetadataImpl opened = FolderMetadataImpl.open(dir);
		assertEquals("client1", opened.getClientId());
		assertEquals("folder1", opened.getFolderId());
		assertEquals("me", opened.getProperties().get("owner"));
		// The reopened config holds a "name" property equal to the directory's own file name,
		// though only "owner" was set.
		assertEquals(dir.getFileName().toString(), opened.getProperties().get("name"));
	}
}
