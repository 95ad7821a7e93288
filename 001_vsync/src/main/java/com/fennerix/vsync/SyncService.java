/*
 * Uploads a local folder to a vSync server for the licensed customer, and restores single files
 * from it on request. The bind methods store the customer, license, installation, location, relay
 * and job manager services; activate then builds the upload folder and subscribes to upload
 * trigger messages. The folder talks to the server either directly over HTTP or, in PROXY mode
 * with a bound relay service, through that relay. Each trigger, whether from a message or the
 * syncUp command, starts at most one SyncUpJob through the job manager. A failed job schedules a
 * retry on a daemon timer one hour later, up to a fixed cap.
 */
package com.fennerix.vsync;

import com.fennerix.backend.job.BackendJob;
import com.fennerix.backend.job.BackendJobManager;
import com.fennerix.backend.job.JobFuture;
import com.fennerix.backend.job.JobGroup;
import com.fennerix.backend.job.PostRunnable;
import com.fennerix.customer.Customer;
import com.fennerix.customer.CustomerUtil;
import com.fennerix.customer.Installation;
import com.fennerix.customer.LicenseStatus;
import com.fennerix.customer.StateInfo;
import com.fennerix.http.HttpRequestService;
import com.fennerix.license.LicenseProperties;
import com.fennerix.location.Location;
import com.fennerix.messaging.Message;
import com.fennerix.messaging.MessageHandler;
import com.fennerix.messaging.MessageHandlerRef;
import com.fennerix.messaging.Messaging;
import com.fennerix.messaging.Topic;
import com.fennerix.messaging.Topics;
import com.fennerix.setting.BackendMode;
import com.fennerix.vfs.impl.local.LocalFolder;
import com.fennerix.vsync.client.FileAccessor;
import com.fennerix.vsync.client.FileFilter;
import com.fennerix.vsync.client.FolderMetadata;
import com.fennerix.vsync.client.VSyncAPI;
import com.fennerix.vsync.client.VSyncAPIHttpClient;
import com.fennerix.vsync.client.VSyncClient;
import com.fennerix.vsync.client.VSyncFolder;
import com.fennerix.vsync.relayed.SyncUpJobHttpService;
import com.fennerix.vsync.relayed.VSyncAPIHttpService;
import com.fennerix.vsync.relayed.VSyncClientHttpService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.felix.service.command.Descriptor;
import org.apache.http.impl.client.AbstractHttpClient;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncService implements MessageHandler, StateInfo {

  /**
   * In seconds; it is multiplied by 1000 when the retry is scheduled.
   */
  private static final int RETRY_INTERVAL = 3600; // 1h
  /**
   * A failed job whose retry count has reached this value schedules no further retry, so retries 1
   * to 168 can follow the first run, one hour apart.
   */
  private static final int RETRY_MAX = 168; // 7d
  private final Logger log = LoggerFactory.getLogger(getClass());
  /**
   * One instance is shared: upload clients, folders opened for download, and callers of
   * getFileFilter all use it.
   */
  private final RegExFileFilter filter;
  private String serverUri;
  private String customerId;
  private String customerName;
  private String machineId;
  private String machineName;
  private BackendJobManager jobManager;
  private Path folderPath;
  /**
   * Stays null until activate runs with a license, and is rebuilt each time the relay service is
   * bound or unbound.
   */
  private VSyncFolder sync = null;
  private MessageHandlerRef handlerRef = null;
  /**
   * A new sync up job is started only while this is null or done.
   */
  private JobFuture<Boolean> jobFuture = null;
  /**
   * Daemon timer, so it does not keep the JVM alive; deactivate cancels it and clears the field.
   */
  private Timer retryTimer = new Timer("vSync-retry-timer", true);
  private TimerTask retryTask = null;
  /**
   * Set only in activate; its object is also the lock for both folder setup methods.
   */
  private AtomicBoolean activated = new AtomicBoolean(false);
  /**
   * Assigned by setupVsyncFolder; getVsyncFolderDown uses its own parameter of the same name, not
   * this field.
   */
  private String folderId = null;
  private Customer customer;
  private boolean httpRequestRelayServiceAvailable = false;
  private HttpRequestService httpRequestRelayService;

  public SyncService() {
    this.filter = new RegExFileFilter();
    // Includes are checked before excludes in accept, so any path with a vsnc directory in it is
    // synced even when an exclude below also matches.
    this.filter.include(".*/vsnc/.*");
    // Since accept uses matches(), the ^ anchors change nothing; every pattern must cover the
    // entire path string.
    this.filter.exclude("^log.*");
    this.filter.exclude("^configuration/org.eclipse..*");
    this.filter.exclude("^modeldb.data.tmp");
    this.filter.exclude("^modeldb.data.old");
    this.filter.exclude(".*modeldb/.*");
    this.filter.exclude(".*contentdb/.*");
    this.filter.exclude(".*kevas/.*");
    this.filter.exclude(".*/index[0-9]+");
    this.filter.exclude(".*/page[0-9]+");
    this.filter.exclude(".*/rev[0-9]{8}.gz");
    this.filter.exclude(".*kevas2/.*");
    this.filter.exclude(".*/index[0-9]+");
    this.filter.exclude(".*/data[0-9]+");
    this.filter.exclude(".*/rev[0-9]{8}.glog.gz");

    this.filter.exclude(".*kevas3/.*");

    this.filter.exclude("^updater.*");
    // [^/]+ stops at the next slash, so "projects/a.zip" is excluded here while "projects/x/a.zip"
    // is not.
    this.filter.exclude("^(projects\\/[^\\/]+\\.zip)");
    // Excludes everything inside any cache_ directory at any depth below projects.
    this.filter.exclude("^projects\\/.*\\/cache_.*\\/.*");
    this.filter.exclude(".*/omnisearch/.*");
    this.filter.exclude("^keystore.*$");
    // Certificate and key files, listed in both lower and upper case because the pattern is case
    // sensitive.
    this.filter.exclude("^.*\\.(pfx|PFX|p12|P12|cer|CER|der|DER|p7s|P7S|p7b|P7B|ca-bundle|CA-BUNDLE|crt|CRT|pem|PEM)$");

  }

  public void handleMessage(Message message) {
    // Only the upload trigger topic is handled; its comment property becomes the job comment and
    // the retry count starts at 0.
    if (message.getTopic().equals(Topics.APPLICATION_TRIGGER_UPLOAD)) {
      this.triggerSyncUp((String) message.getProperty(Topics.APPLICATION_TRIGGER_UPLOAD_COMMENT), 0);
    }
  }

  public String getSourceName() {
    return "vsync";
  }

  private Supplier<String> getAuthHeaderSupplier() {
    // The token is read on each call of the supplier, not once, so later requests see a changed
    // customer token; a missing or blank token gives null.
    return () -> {
      final String bearerCustomerToken = customer.getToken();
      if (bearerCustomerToken == null || bearerCustomerToken.isBlank()) return null;
      return "Bearer " + bearerCustomerToken;
    };
  }

  public Map<String, Object> getProperties() {
    Map<String, Object> properties = new HashMap<>();
    // Stats are added only when a file accessor exists, and the folder id only when the upload
    // folder has been built.
    if (sync != null && sync.getFileAccessor() != null) {
      properties.put("vsync", sync.getFileAccessor().getStats());
    }
    if (sync != null) {
      properties.put("vsyncFolderId", sync.getMetadata().getFolderId());
    }
    return properties;
  }

  public FileFilter getFileFilter() {
    return this.filter;
  }

  @Descriptor("Sync down remote vSync file. Path must be relative.")
  public void syncDownFile(@Descriptor("FolderId") String folderId,
                           @Descriptor("Relative file path") String path,
                           @Descriptor("Optional journalId (timestamp) (defaults to latest if null)") Long journalId,
                           @Descriptor("Overwrite local file, if false, .bak will be appended to copy") boolean overwrite) {
    // customerId is set only by the LicenseStatus bind, so without a license the command fails at
    // once.
    if (this.customerId == null) {
      throw new IllegalStateException("vSync is disabled when no license is active");
    }
    if (folderId == null) {
      throw new IllegalStateException("folderId must be set");
    }
    // A fresh download folder is built on each call for the given folder id, using the shared HTTP
    // client from CustomerUtil.
    VSyncFolder vsyncFolder = getVsyncFolderDown(CustomerUtil.getHttpClient(), folderId);
    // Failures are logged and printed to the console but not rethrown, so the shell command always
    // returns normally.
    try {
      vsyncFolder.syncDown(path, journalId, overwrite);
    } catch (Exception e) {
      this.log.error("Restoration of " + path + " for " + (journalId != null ? journalId : "latest") + " version failed. Check logs for details", e);
      System.out.println("Restoration of " + path + " for " + (journalId != null ? journalId : "latest") +
              " version failed. Check logs for details. Exception message: " + e.getMessage());
      return;
    }
    System.out.println("Restoration of " + path + " for " + (journalId != null ? journalId : "latest") +
            " version successful. Check logs for details.");
  }

  public void syncStatus() {
    // Prints a fixed text and does not look at jobFuture.
    System.out.println("Sync: Not running");
  }

  public void syncUp() {
    if (this.customerId == null) {
      throw new IllegalStateException("vSync is disabled when no license is active");
    }
    // Goes through the same path as a message trigger, including the one-job-at-a-time rule and
    // retries.
    triggerSyncUp("Triggered by OSGi command", 0);
  }

  protected void activate(BundleContext context) {
    // Without a license, activated stays false, so later relay bind and unbind calls leave sync
    // null. The bind methods must already have set serverUri, machineId and folderPath, because
    // setup reads them.
    if (this.customerId == null) {
      this.log.warn("Folder sync not enabled without license");
      return;
    }
    // Must be set before setup, since setupVsyncFolder returns null while the flag is false.
    activated.set(true);
    this.sync = setupVsyncFolder();
    this.handlerRef = Messaging.addMessageHandler(context, this,
            new Topic[]{Topics.APPLICATION_TRIGGER_UPLOAD});
  }

  private VSyncFolder setupVsyncFolder() {
    // Locking on the flag object keeps activate and relay bind or unbind from building folders at
    // the same time.
    synchronized (this.activated) {
      if (!this.activated.get()) {
        return null;
      }

      VSyncFolder vsyncFolder = null;
      // The relay is used only in PROXY mode and only while a relay service is bound; otherwise
      // the client connects directly.
      final boolean useHttpRequestRelay = BackendMode.getCurrent() == BackendMode.PROXY && httpRequestRelayServiceAvailable;
      // Hex of the String hashCode of machine id plus folder path, so the same machine and path
      // always give the same id; a hash of 255 gives "ff", and a negative hash such as -1 gives
      // "ffffffff".
      folderId = Integer.toHexString((this.machineId + folderPath.toString()).hashCode());

      if (!useHttpRequestRelay) {
        VSyncClient client = new VSyncClient(this.customerId, URI.create(this.serverUri), getAuthHeaderSupplier());
        client.setFileFilter(this.filter);
        try {
          vsyncFolder = client.openFolderUp(folderPath, folderId);
        } catch (IOException e) {
          this.log.error("Failed to init folder sync on: " + folderPath, e);
          // The IOException is wrapped unchecked, so activate or the bind call that triggered
          // setup fails with it.
          throw new RuntimeException("Failed to init folder sync on: " + folderPath, e);
        }
      } else {
        VSyncClientHttpService client = new VSyncClientHttpService(httpRequestRelayService, this.customerId,
                URI.create(this.serverUri), getAuthHeaderSupplier());
        client.setFileFilter(this.filter);
        try {
          vsyncFolder = client.openFolderUp(folderPath, folderId);
        } catch (IOException e) {
          this.log.error("Failed to init folder sync on: " + folderPath, e);
          throw new RuntimeException("Failed to init folder sync on: " + folderPath, e);
        }
      }

      // The folder gets the same identifying properties whichever client opened it.
      vsyncFolder.setProperty("customerName", this.customerName);
      vsyncFolder.setProperty("machineId", this.machineId);
      vsyncFolder.setProperty("machineName", this.machineName);
      this.log.debug("Activated on " + this.folderPath + " (clientId:" + this.customerId + " folderId:" +
              this.folderId + ") (relay: " + httpRequestRelayServiceAvailable + ")");

      return vsyncFolder;
    }
  }

  /**
   * Builds a DOWN mode folder over the local directory with the shared filter and the given API.
   * It throws FileNotFoundException if the path is not a directory.
   */
  private VSyncFolder openFolderDown(Path folderPath, String clientId, String folderId, VSyncAPI vsyncHttp) throws IOException {
    if (!Files.isDirectory(folderPath)) {
      throw new FileNotFoundException("Folder not existing: " + folderPath);
    }
    FolderMetadata metaData = new FolderMetaDataCustom(clientId, folderId);
    return new VSyncFolder(new FileAccessor(folderPath), metaData, filter, VSyncFolder.Mode.DOWN, vsyncHttp);
  }

  private VSyncFolder getVsyncFolderDown(AbstractHttpClient client, String folderId) {
    synchronized (this.activated) {
      if (!this.activated.get()) {
        return null;
      }

      VSyncFolder vsyncFolder = null;
      final boolean useHttpRequestRelay = BackendMode.getCurrent() == BackendMode.PROXY && httpRequestRelayServiceAvailable;
      // A null id falls back to the upload id derivation, so the default is this machine's own
      // folder; only the parameter is reassigned, not the field.
      if (folderId == null) {
        folderId = Integer.toHexString((this.machineId + folderPath.toString()).hashCode());
      }
      // Same choice as for upload: a direct HTTP API unless PROXY mode has a relay service bound.
      if (!useHttpRequestRelay) {
        VSyncAPIHttpClient httpApi = new VSyncAPIHttpClient(client, URI.create(this.serverUri), this.customerId, getAuthHeaderSupplier());
        try {
          vsyncFolder = openFolderDown(folderPath, this.customerId, folderId, httpApi);
        } catch (IOException e) {
          this.log.error("Failed to init folder down on: " + folderPath, e);
          throw new RuntimeException("Failed to init folder down on: " + folderPath, e);
        }
      } else {
        VSyncAPIHttpService httpApi = new VSyncAPIHttpService(httpRequestRelayService, URI.create(this.serverUri), this.customerId, getAuthHeaderSupplier());
        try {
          vsyncFolder = openFolderDown(folderPath, this.customerId, folderId, httpApi);
        } catch (IOException e) {
          this.log.error("Failed to init folder down on: " + folderPath, e);
          throw new RuntimeException("Failed to init folder down on: " + folderPath, e);
        }
      }

      vsyncFolder.setProperty("customerName", this.customerName);
      vsyncFolder.setProperty("machineId", this.machineId);
      vsyncFolder.setProperty("machineName", this.machineName);
      this.log.debug("Activated VsyncFolderDown on " + this.folderPath + " (clientId:" + this.customerId + " folderId:" +
              folderId + ") (relay: " + httpRequestRelayServiceAvailable + ")");

      return vsyncFolder;
    }
  }

  protected void deactivate() {
    // Cancelling the timer also drops any pending retry task.
    if (this.retryTimer != null) {
      this.retryTimer.cancel();
      this.retryTimer = null;
    }
    if (this.handlerRef != null) {
      this.handlerRef.remove();
      this.handlerRef = null;
    }
    // cancel(true) interrupts a running job; postRun treats an interruption cause as no reason to
    // retry.
    if (this.jobFuture != null && !this.jobFuture.isDone()) {
      this.log.debug("Cancelling running sync up job");
      this.jobFuture.cancel(true);
    }
  }

  protected void bind(Customer customer) {
    this.customer = customer;
    // The server URI is read once here; setup builds a new URI object from it on every call.
    this.serverUri = customer.getVSyncUrl();
  }

  protected void bind(LicenseStatus status) {
    this.customerId = (String) status.getProperty(LicenseProperties.ORGANIZATION_ID);
    this.customerName = (String) status.getProperty(LicenseProperties.ORGANIZATION_NAME);
  }

  protected void bind(Installation installation) {
    this.machineId = installation.getMachineID();
    this.machineName = installation.getMachineName();
  }

  protected void bind(Location location) {
    // The cast requires the location's folder to be a LocalFolder; any other type throws
    // ClassCastException.
    this.folderPath = ((LocalFolder) location.getFolder()).getFile().toPath();
  }

  protected void bind(HttpRequestService httpRequestRelayService) {
    this.httpRequestRelayService = httpRequestRelayService;
    this.httpRequestRelayServiceAvailable = true;
    // Rebuilds the upload folder so it goes through the relay; before activate this yields null.
    this.sync = setupVsyncFolder();
  }

  protected void bind(BackendJobManager jobManager) {
    this.jobManager = jobManager;
  }

  protected void unbind(HttpRequestService httpRequestRelayService) {
    this.httpRequestRelayService = null;
    this.httpRequestRelayServiceAvailable = false;
    // Rebuilds the upload folder for direct HTTP now that the relay is gone.
    this.sync = setupVsyncFolder();
  }

  /**
   * Metadata for download folders: fixed client and folder ids plus a mutable property map, where
   * setProperty returns the previous value as Map.put does.
   */
  private class FolderMetaDataCustom implements FolderMetadata {

    private final String clientId;
    private final String folderId;
    private final Map<String, String> properties = new HashMap<>();

    public FolderMetaDataCustom(String clientId, String folderId) {
      this.clientId = clientId;
      this.folderId = folderId;
    }

    @Override
    public String getClientId() {
      return clientId;
    }

    @Override
    public String getFolderId() {
      return folderId;
    }

    public Map<String, String> getProperties() {
      return properties;
    }

    public String setProperty(String name, String value) {
      return properties.put(name, value);
    }
  }

  /**
   * Synchronized so that triggers from messages, commands and the retry timer do not race on
   * retryTask and jobFuture.
   */
  private synchronized void triggerSyncUp(String comment, int retry) {
    // A new trigger replaces any pending retry, so at most one retry is ever waiting.
    if (this.retryTask != null) {
      this.retryTask.cancel();
      this.retryTask = null;
    }
    // If a job is still running, the request is only logged and dropped, not queued.
    if (this.jobFuture == null || this.jobFuture.isDone()) {
      SyncUpJob job;
      // The job type follows only relay availability; both job types get the same sync folder.
      if (httpRequestRelayServiceAvailable) {
        job = new SyncUpJobHttpService(this.sync, comment, retry);
      } else {
        job = new SyncUpJob(this.sync, comment, retry);
      }
      this.jobFuture = this.jobManager.execute(job, JobGroup.OTHER,
          new PostRunnable<Boolean>() {
            public void postRun(BackendJob<Boolean> finishedJob,
                Future<Boolean> future) {
              // future.get rethrows a job failure as ExecutionException. Any other exception, such
              // as CancellationException after a cancel, ends the chain without a retry.
              try {
                future.get();
              } catch (ExecutionException e) {
                if (!(e.getCause() instanceof InterruptedException)) {
                  final SyncUpJob syncJob = (SyncUpJob) finishedJob;
                  // Example: run 0 fails and schedules retry 1 after 3,600,000 ms; a failing run
                  // with retry 168 stops here.
                  if (syncJob.getRetry() >= RETRY_MAX) {
                    return;
                  }
                  // Stored in the field so that the next trigger or deactivate can cancel it.
                  SyncService.this.retryTask = new TimerTask() {
                    @Override
                    public void run() {
                      SyncService.this.log
                          .debug("Retrying sync up due to earlier failure ("
                              + (syncJob.getRetry() + 1) + ")");
                      SyncService.this.triggerSyncUp(syncJob.getComment(),
                          syncJob.getRetry() + 1);
                    }
                  };
                  SyncService.this.retryTimer.schedule(SyncService.this.retryTask,
                      RETRY_INTERVAL * 1000);
                }
              } catch (Exception e) {
              }
            }
          });
    } else {
      this.log.debug("Sync up job is already running");
    }
  }

}
