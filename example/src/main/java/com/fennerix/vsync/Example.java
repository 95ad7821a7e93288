package com.fennerix.vsync;

import com.fennerix.backend.job.BackendJobManager;
import com.fennerix.backend.job.JobGroup;
import com.fennerix.customer.Customer;
import com.fennerix.customer.Installation;
import com.fennerix.customer.LicenseStatus;
import com.fennerix.location.Location;
import com.fennerix.vfs.impl.local.LocalFolder;
import com.fennerix.vsync.client.VSyncClient;
import com.fennerix.vsync.client.VSyncFolder;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Starts SyncService the way its host does, then does what SyncService does once licensed: syncs
 * the first folder up with a SyncUpJob and the second folder down.
 * Arguments: server URI, folder to sync up, folder to sync down into.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    URI serverUri = URI.create(args[0]);
    Path upFolder = Paths.get(args[1]);
    Path downFolder = Paths.get(args[2]);

    // The host's part: bind its services, activate, use the shell commands, deactivate.
    SyncService service = new SyncService();
    BackendJobManager jobManager = new BackendJobManager();
    service.bind(new Customer(serverUri.toString(), null));
    service.bind(new LicenseStatus());
    service.bind(new Installation("example-machine", "Example machine"));
    service.bind(new Location(new LocalFolder(upFolder.toFile())));
    service.bind(jobManager);
    service.activate(null);
    service.syncStatus();
    try {
      service.syncUp();
    } catch (IllegalStateException e) {
      System.out.println("syncUp refused: " + e.getMessage());
    }
    service.deactivate();

    // Behind the licence check: what SyncService does once licensed.
    VSyncClient client = new VSyncClient("example-client", serverUri, null);
    client.setFileFilter(service.getFileFilter());
    VSyncFolder folder = client.openFolderUp(upFolder, "example-folder");
    Boolean result = jobManager.execute(new SyncUpJob(folder, "Example upload"), JobGroup.OTHER, null).get();
    System.out.println("Sync up job result: " + result);

    client.openFolderDown(downFolder, "example-folder").syncDown();
    System.out.println("Files in " + downFolder + ":");
    try (Stream<Path> files = Files.walk(downFolder)) {
      files.filter(Files::isRegularFile).map(downFolder::relativize)
          .filter(path -> !path.startsWith(".vsync")).sorted()
          .forEach(path -> System.out.println("  " + path));
    }
  }
}
