/*
 * Checks SyncService as its host binds and activates it, then runs the SyncUpJob work that sits
 * behind its licence check directly. The bound LicenseStatus returns null for every property, so
 * the service is expected to refuse sync commands and report no properties. One SyncServerStub
 * serves the whole class, and each test commits under its own folder id ("job1", "cancel1",
 * "relay1"). Jobs run on BackendJobManager threads. The tests then read the result back through a
 * separate VSyncAPIHttpClient or by syncing down into a second directory.
 */
package com.fennerix.vsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.backend.job.BackendJobManager;
import com.fennerix.backend.job.JobFuture;
import com.fennerix.backend.job.JobGroup;
import com.fennerix.customer.Customer;
import com.fennerix.customer.Installation;
import com.fennerix.customer.LicenseStatus;
import com.fennerix.http.HttpRequestService;
import com.fennerix.location.Location;
import com.fennerix.vfs.impl.local.LocalFolder;
import com.fennerix.vsync.api.FolderVersionExt;
import com.fennerix.vsync.client.FileFilter;
import com.fennerix.vsync.client.VSyncAPIHttpClient;
import com.fennerix.vsync.client.VSyncClient;
import com.fennerix.vsync.client.VSyncFolder;
import com.fennerix.vsync.relayed.SyncUpJobHttpService;
import com.fennerix.vsync.relayed.VSyncClientHttpService;
import com.fennerix.vsync.server.SyncServerStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SyncService as its host starts it, and the jobs behind its licence check, against the sync
 * server stand-in.
 */
class SyncServiceTest {

  /**
   * Shared by every test. It is started once before the first test and stopped after the last, so
   * tests tell their data apart only by folder id.
   */
  static SyncServerStub server;

  /**
   * JUnit hands each test a fresh empty directory for up and for down.
   */
  @TempDir
  Path up;
  @TempDir
  Path down;

  @BeforeAll
  static void startServer() throws Exception {
    // Port 0 lets the operating system pick a free port, and getUri then gives the address the
    // clients must use.
    server = SyncServerStub.start(0);
  }

  @AfterAll
  static void stopServer() {
    server.stop();
  }

  /**
   * Fetches the latest committed version of a folder through its own API client. The cancel test
   * expects null here when nothing was ever committed under that id.
   */
  static FolderVersionExt latest(String folderId) {
    return new VSyncAPIHttpClient(null, server.getUri(), "customer1", null).getLatest(folderId, false);
  }

  /**
   * Writes a.txt plus certs/server.pem and applies SyncService's default filter. That filter
   * rejects certs/server.pem, so only a.txt should reach the server.
   */
  VSyncFolder openUp(String folderId) throws Exception {
    Files.writeString(up.resolve("a.txt"), "a");
    Files.createDirectories(up.resolve("certs"));
    Files.writeString(up.resolve("certs/server.pem"), "secret");
    VSyncClient client = new VSyncClient("customer1", server.getUri(), null);
    client.setFileFilter(new SyncService().getFileFilter());
    return client.openFolderUp(up, folderId);
  }

  @Test
  void withoutLicenceTheServiceStaysDisabled() {
    SyncService service = new SyncService();
    service.bind(new Customer(server.getUri().toString(), "token"));
    service.bind(new LicenseStatus());
    service.bind(new Installation("machine1", "Machine 1"));
    service.bind(new Location(new LocalFolder(up.toFile())));
    service.bind(new BackendJobManager());
    // Activation is expected to find no licence here, since every LicenseStatus property is null.
    // The asserts that follow require syncUp and syncDownFile to throw IllegalStateException and
    // getProperties to be empty.
    service.activate(null);

    assertThrows(IllegalStateException.class, () -> service.syncUp());
    assertThrows(IllegalStateException.class, () -> service.syncDownFile("f", "a.txt", null, true));
    assertTrue(service.getProperties().isEmpty());
    assertEquals("vsync", service.getSourceName());
    service.deactivate();
  }

  @Test
  void syncUpJobUploadsWithItsCommentInWholePercents() throws Exception {
    List<Integer> percents = new ArrayList<>();
    // The override collects progress instead of logging it. The comment "nightly" and the retry
    // count 2 come back as the "comment" and "retry" properties of the committed version.
    SyncUpJob job = new SyncUpJob(openUp("job1"), "nightly", 2) {
      @Override
      protected void setProgress(int percent) {
        percents.add(percent);
      }
    };
    // execute starts the job on its own thread, and get() blocks until the job returns its
    // Boolean.
    assertTrue(new BackendJobManager().execute(job, JobGroup.OTHER, null).get());

    FolderVersionExt remote = latest("job1");
    assertEquals(Set.of("a.txt"), remote.getFiles().keySet());
    assertEquals("nightly", remote.getProperties().get("comment"));
    assertEquals("2", remote.getProperties().get("retry"));
    // The last report must be 100, and the loop requires each later report to lie in 0..100 and
    // differ from the one before it, so no percent is repeated.
    assertEquals(100, percents.get(percents.size() - 1));
    for (int i = 1; i < percents.size(); i++) {
      assertTrue(percents.get(i) >= 0 && percents.get(i) <= 100);
      assertNotEquals(percents.get(i), percents.get(i - 1));
    }
  }

  @Test
  void cancelledSyncUpJobStopsBeforeCommitting() throws Exception {
    // The reference doubles as a lock. setProgress may run on the job thread before execute has
    // returned and set() stored the future. Both blocks synchronize on it, so setProgress waits
    // until the future is set and never sees null.
    AtomicReference<JobFuture<Boolean>> future = new AtomicReference<>();
    CountDownLatch done = new CountDownLatch(1);
    SyncUpJob job = new SyncUpJob(openUp("cancel1"), null) {
      @Override
      protected void setProgress(int percent) {
        synchronized (future) {
          // JobFuture.cancel first marks the job cancelled, which a running job can see, and then
          // cancels the FutureTask.
          future.get().cancel(true);
        }
      }
    };
    synchronized (future) {
      future.set(new BackendJobManager().execute(job, JobGroup.OTHER, (finished, f) -> done.countDown()));
    }
    // A cancelled FutureTask throws CancellationException at once, even while the job thread may
    // still be running. That is why the latch follows.
    assertThrows(CancellationException.class, () -> future.get().get());
    // The PostRunnable runs only after future.run() has returned, so waiting on it ensures the job
    // thread is finished before the server is checked for a commit.
    done.await();
    assertNull(latest("cancel1"));
  }

  @Test
  void relayTransportSyncsUpAndDown() throws Exception {
    // Sends each relayed request itself through Apache HttpClient, on daemon threads.
    HttpRequestService relay = new HttpRequestService();
    Files.writeString(up.resolve("a.txt"), "relayed");
    Files.createDirectories(up.resolve("sub"));
    // At 5 MiB this file holds more than one 4 MiB block, so the relayed path has to move several
    // blocks for a file in a subdirectory.
    Files.write(up.resolve("sub/b.bin"), new byte[5 * 1024 * 1024]);
    VSyncClientHttpService client = new VSyncClientHttpService(relay, "customer1", server.getUri(), () -> "Bearer t");
    SyncUpJob job = new SyncUpJobHttpService(client.openFolderUp(up, "relay1"), "relayed");
    assertTrue(new BackendJobManager().execute(job, JobGroup.OTHER, null).get());

    // Syncing down into the separate directory proves the content arrived whole: the text, the
    // exact size of the binary file, and the job's comment property.
    client.openFolderDown(down, "relay1").syncDown();
    assertEquals("relayed", Files.readString(down.resolve("a.txt")));
    assertEquals(5 * 1024 * 1024, Files.size(down.resolve("sub/b.bin")));
    assertEquals("relayed", latest("relay1").getProperties().get("comment"));
  }

  @Test
  void defaultFilterExcludesLogsKeystoresAndCertificatesUnlessIncluded() throws Exception {
    // The rejected paths are a log file, a keystore, a certificate under certs and modeldb. The
    // same server.pem name is accepted under data/vsnc, so the certificate rule depends on the
    // path and not on the file name alone.
    FileFilter filter = new SyncService().getFileFilter();
    assertFalse(filter.accept(Paths.get("log/backend.log")));
    assertFalse(filter.accept(Paths.get("keystore.jks")));
    assertFalse(filter.accept(Paths.get("certs/server.pem")));
    assertFalse(filter.accept(Paths.get("modeldb/data")));
    assertTrue(filter.accept(Paths.get("data/vsnc/server.pem")));
    assertTrue(filter.accept(Paths.get("projects/p1/model.xml")));
  }
}
