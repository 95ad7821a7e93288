/*
 * Drives sync up and sync down through VSyncClient and VSyncFolder against one SyncServerStub
 * shared by the class, each test under its own folder id. Results are read from SyncResult values,
 * from the remote file set read back through VSyncAPIHttpClient, and from bytes and modification
 * times after syncing down. Changes are detected by metadata, so the write helper moves each
 * file's modification time forward on every write. Other tests cover restoring single files,
 * filters, folder ids and modes, progress, cancellation and server errors.
 */
package com.fennerix.vsync.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.vsync.api.FolderVersionExt;
import com.fennerix.vsync.server.SyncServerStub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sync jobs through VSyncClient, against the sync server stand-in.
 */
class SyncTest {

	/**
	 * Started before the first test and stopped after the last, so each test uses a folder id of
	 * its own.
	 */
	static SyncServerStub server;

	@TempDir
	Path up;
	@TempDir
	Path down;

	@BeforeAll
	static void startServer() throws IOException {
		server = SyncServerStub.start(0);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/**
	 * A new client on each call, so a test can give one instance its own filter without affecting
	 * the others.
	 */
	static VSyncClient client() {
		return new VSyncClient("client1", server.getUri(), () -> "Bearer token");
	}

	static VSyncAPIHttpClient api() {
		return new VSyncAPIHttpClient(null, server.getUri(), "client1", null);
	}

	/**
	 * Writes a file and moves its modification time on by a second for each write, so that every
	 * change is seen in its metadata.
	 */
	static void write(Path file, String content) throws IOException {
		Files.createDirectories(file.getParent());
		// A new file starts 60 seconds in the past, and each rewrite adds one second to the
		// previous time. For example, the first write lands at now−59 s and the second at now−58
		// s, so the time changes even when the size does not.
		long before = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : System.currentTimeMillis() - 60000;
		Files.writeString(file, content);
		Files.setLastModifiedTime(file, FileTime.fromMillis(before + 1000));
	}

	static Set<String> remoteFiles(String folderId) {
		// The TreeSet copy is sorted for readable failure messages, and equals still matches
		// Set.of regardless of order.
		return new TreeSet<>(api().getLatest(folderId, false).getFiles().keySet());
	}

	/**
	 * Keeps every progress fraction in order, and from blockUploadProgress only the first argument
	 * of its last call.
	 */
	static class Recorder implements ProgressListener {
		final List<Double> progress = new ArrayList<>();
		int blocksUploaded;

		@Override
		public void progress(double pct) {
			progress.add(pct);
		}

		@Override
		public void blockUploadProgress(int blockSize, int total, long blockProgress, long totalProgress) {
			blocksUploaded = blockSize;
		}
	}

	@Test
	void syncUpCommitsNewChangedAndRemovedFiles() throws Exception {
		// Seeded random 5 MiB spans two 4 MiB blocks with different hashes. With sub/b.txt's one
		// block and none for the empty file, that gives the 3 asserted below.
		byte[] big = new byte[5 * 1024 * 1024];
		new Random(2).nextBytes(big);
		Files.write(up.resolve("big.bin"), big);
		write(up.resolve("sub/b.txt"), "b of syncUp");
		write(up.resolve("empty.txt"), "");
		VSyncFolder folder = client().openFolderUp(up, "up1");

		Recorder recorder = new Recorder();
		assertEquals(SyncResult.SYNCED, folder.syncUp(recorder));
		assertEquals(3, recorder.blocksUploaded);
		assertEquals(Set.of("big.bin", "empty.txt", "sub/b.txt"), remoteFiles("up1"));
		// A second syncUp with nothing changed must return NO_CHANGES.
		assertEquals(SyncResult.NO_CHANGES, folder.syncUp());

		write(up.resolve("sub/b.txt"), "b changed");
		write(up.resolve("c.txt"), "c");
		Files.delete(up.resolve("empty.txt"));
		assertEquals(SyncResult.SYNCED, folder.syncUp());
		assertEquals(Set.of("big.bin", "c.txt", "sub/b.txt"), remoteFiles("up1"));

		folder.setProperty("owner", "me");
		// A changed folder property alone is enough for syncUp to return SYNCED and carry the
		// property to the server.
		assertEquals(SyncResult.SYNCED, folder.syncUp(null, null));
		assertEquals("me", api().getLatest("up1", false).getProperties().get("owner"));
	}

	@Test
	void syncDownWritesRemoteChangesAndKeepsNewerLocalFiles() throws Exception {
		write(up.resolve("a.txt"), "a");
		write(up.resolve("sub/b.txt"), "b");
		write(up.resolve("gone.txt"), "gone");
		write(up.resolve("mine.txt"), "remote");
		// Each string is exactly one block, so big.bin is two blocks, one all x and one all y.
		String x = "x".repeat(Block.BLOCK_SIZE), y = "y".repeat(Block.BLOCK_SIZE);
		write(up.resolve("big.bin"), x + y);
		VSyncFolder upFolder = client().openFolderUp(up, "down1");
		upFolder.syncUp();

		// Its block is copied locally into a.txt, though it sits at the same offset of a path that ends
		// with a.txt; then the file is removed as the server lacks it.
		write(down.resolve("old/a.txt"), "a");
		// old/a.txt does not exist on the server, so it must be gone after the sync.
		client().openFolderDown(down, "down1").syncDown();
		assertFalse(Files.exists(down.resolve("old/a.txt")));
		for (String name : List.of("a.txt", "sub/b.txt", "gone.txt", "mine.txt", "big.bin")) {
			assertArrayEquals(Files.readAllBytes(up.resolve(name)), Files.readAllBytes(down.resolve(name)));
			// The sync down must restore the modification time as well as the bytes.
			assertEquals(Files.getLastModifiedTime(up.resolve(name)), Files.getLastModifiedTime(down.resolve(name)));
		}

		write(up.resolve("a.txt"), "a changed");
		write(up.resolve("new.txt"), "new");
		write(up.resolve("mine.txt"), "remote changed");
		Files.delete(up.resolve("gone.txt"));
		// Swapped blocks: the old first block is overwritten before the second one needs it.
		write(up.resolve("big.bin"), y + x);
		upFolder.syncUp();
		Files.writeString(down.resolve("mine.txt"), "local");
		// Setting the local copy a minute in the future makes it newer than the remote change, so
		// the next syncDown must leave "local" in place.
		Files.setLastModifiedTime(down.resolve("mine.txt"), FileTime.fromMillis(System.currentTimeMillis() + 60000));

		client().openFolderDown(down, "down1").syncDown();
		assertEquals("a changed", Files.readString(down.resolve("a.txt")));
		assertEquals("new", Files.readString(down.resolve("new.txt")));
		assertFalse(Files.exists(down.resolve("gone.txt")));
		assertEquals("local", Files.readString(down.resolve("mine.txt")));
		assertArrayEquals(Files.readAllBytes(up.resolve("big.bin")), Files.readAllBytes(down.resolve("big.bin")));
	}

	@Test
	void syncDownOfOneFileRestoresTheLatestOrAGivenVersion() throws Exception {
		write(up.resolve("a.txt"), "v1");
		VSyncFolder upFolder = client().openFolderUp(up, "restore1");
		upFolder.syncUp();
		// Journal id of the first commit, used below to restore that exact version.
		long first = api().getLatest("restore1", false).getJournalId();
		write(up.resolve("a.txt"), "version two");
		upFolder.syncUp();
		client().openFolderDown(down, "restore1").syncDown();

		Files.delete(down.resolve("a.txt"));
		// With no version and true, the latest content is written back to a.txt itself.
		client().openFolderDown(down, "restore1").syncDown("a.txt", null, true);
		assertEquals("version two", Files.readString(down.resolve("a.txt")));

		// With the first journal id and false, the old content lands in a.txt.bak while a.txt
		// keeps the latest.
		client().openFolderDown(down, "restore1").syncDown("a.txt", first, false);
		assertEquals("v1", Files.readString(down.resolve("a.txt.bak")));
		assertEquals("version two", Files.readString(down.resolve("a.txt")));

		// The folder that was synced up holds the latest version as it is.
		VSyncFolder same = client().openFolderDown(up, "restore1");
		// The folder that was synced up is expected to refuse the restore with
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> same.syncDown("a.txt", null, true));
	}

	@Test
	void filteredPathsAreNeitherSentNorRemoved() throws Exception {
		write(up.resolve("keep.txt"), "keep");
		write(up.resolve("skip.tmp"), "skip");
		// Without a filter both files, the .tmp one included, reach the server.
		client().openFolderUp(up, "filter1").syncUp();
		assertEquals(Set.of("keep.txt", "skip.tmp"), remoteFiles("filter1"));

		VSyncClient filtered = client();
		// The filter hides .tmp paths. The local delete of skip.tmp and the new new.tmp are
		// therefore both ignored, and skip.tmp stays on the server, while the change to keep.txt
		// still makes the result SYNCED.
		filtered.setFileFilter(path -> !path.toString().endsWith(".tmp"));
		Files.delete(up.resolve("skip.tmp"));
		write(up.resolve("new.tmp"), "new");
		write(up.resolve("keep.txt"), "keep changed");
		assertEquals(SyncResult.SYNCED, filtered.openFolderUp(up, "filter1").syncUp());
		assertEquals(Set.of("keep.txt", "skip.tmp"), remoteFiles("filter1"));
	}

	@Test
	void folderIdsAndModesAreEnforced() throws Exception {
		write(up.resolve("a.txt"), "a");
		client().openFolderUp(up, "ids1").syncUp();
		// Reopening under another id keeps the stored id "ids1", and a folder opened up refuses
		// syncDown.
		VSyncFolder reopened = client().openFolderUp(up, "other");
		assertEquals("ids1", reopened.getMetadata().getFolderId());
		assertThrows(IllegalStateException.class, () -> reopened.syncDown());

		client().openFolderDown(down, "ids1");
		// A folder already opened down under "ids1" refuses another id with
		// IllegalArgumentException, and it refuses syncUp.
		assertThrows(IllegalArgumentException.class, () -> client().openFolderDown(down, "other"));
		assertThrows(IllegalStateException.class, () -> client().openFolderDown(down, "ids1").syncUp());
	}

	@Test
	void progressEndsAtOneAndCancellingCommitsNothing() throws Exception {
		for (String name : List.of("a.txt", "b.txt", "c.txt", "d.txt")) write(up.resolve(name), name);
		VSyncFolder folder = client().openFolderUp(up, "progress1");
		// Throws on the first progress call. The test expects the exception to propagate out of
		// syncUp with no version committed, so getLatest returns null.
		ProgressListener cancelling = new Recorder() {
			@Override
			public void progress(double pct) {
				throw new CancelledException();
			}
		};
		assertThrows(ProgressListener.CancelledException.class, () -> folder.syncUp(cancelling));
		assertNull(api().getLatest("progress1", false));

		Recorder recorder = new Recorder();
		// The same folder object syncs successfully after the cancelled run. Its progress must end
		// at exactly 1.0, stay within 0..1 and never fall.
		folder.syncUp(recorder);
		assertEquals(1.0, recorder.progress.get(recorder.progress.size() - 1));
		assertTrue(recorder.progress.stream().allMatch(p -> p >= 0 && p <= 1));
		for (int i = 1; i < recorder.progress.size(); i++) {
			assertTrue(recorder.progress.get(i) >= recorder.progress.get(i - 1), "progress fell: " + recorder.progress);
		}
	}

	@Test
	void apiClientReportsServerErrors() throws Exception {
		write(up.resolve("a.txt"), "a");
		client().openFolderUp(up, "errors1").syncUp();
		VSyncAPIHttpClient api = api();
		RuntimeException stale = assertThrows(RuntimeException.class,
				() -> api.commitChanges("errors1", -1, Map.of(), List.of()));
		assertTrue(stale.getCause().getMessage().contains("409"));
		assertTrue(stale.getCause().getMessage().contains("latest is"));
		// "00" names no uploaded block, and the test expects the server's "Unknown block" message
		// as the cause.
		RuntimeException missing = assertThrows(RuntimeException.class, () -> api.getBlock("00"));
		assertTrue(missing.getCause().getMessage().contains("Unknown block"));
		// Each error leaves the client's one connection free for the next request.
		assertEquals(Set.of("a.txt"), api.getLatest("errors1", false).getFiles().keySet());
	}
}
