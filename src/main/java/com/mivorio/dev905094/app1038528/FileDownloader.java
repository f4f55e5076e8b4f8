package com.mivorio.dev905094.app1038528;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService that downloads a file in the background and reports its
 * state through local broadcasts (downloading, progress, downloaded,
 * cancelled, error). If the target path is a directory, a file name is
 * guessed from the source URI. A running download can be cancelled with
 * ACTION_CANCEL.
 */
public class FileDownloader extends IntentService {
  // Actions and broadcasts.
  public static final String ACTION_CANCEL =
      "com.mivorio.dev905094.app1038528.FileDownloader.action.CANCEL";
  public static final String BROADCAST_CANCELLED =
      "com.mivorio.dev905094.app1038528.FileDownloader.broadcast.CANCELLED";
  public static final String BROADCAST_DOWNLOADING =
      "com.mivorio.dev905094.app1038528.FileDownloader.broadcast.DOWNLOADING";
  public static final String BROADCAST_ERROR =
      "com.mivorio.dev905094.app1038528.FileDownloader.broadcast.ERROR";
  public static final String BROADCAST_DOWNLOADED =
      "com.mivorio.dev905094.app1038528.FileDownloader.broadcast.DOWNLOADED";
  // DOWNLOADING and DOWNLOADED broadcasts include FROM_URI and TO_PATH,
  // with TO_PATH set to the full output path. Every broadcast also
  // carries the extras of the original request.

  // Progress reporting.
  public static final String BROADCAST_PROGRESS =
      "com.mivorio.dev905094.app1038528.FileDownloader.broadcast.PROGRESS";
  public static final String EXTRA_PROGRESS_BYTES =
      "com.mivorio.dev905094.app1038528.extra.PROGRESS_BYTES";
  public static final String EXTRA_TOTAL_BYTES =
      "com.mivorio.dev905094.app1038528.extra.TOTAL_BYTES";

  // Indicates the error message for BROADCAST_ERROR.
  public static final String EXTRA_ERROR_MESSAGE =
      "com.mivorio.dev905094.app1038528.extra.ERROR_MESSAGE";

  // Input parameters.
  public static final String EXTRA_FROM_URI =
      "com.mivorio.dev905094.app1038528.extra.FROM_URI";
  // Target file, or a directory to place a file with a guessed name in.
  public static final String EXTRA_TO_PATH =
      "com.mivorio.dev905094.app1038528.extra.TO_PATH";
  // If false, an existing target file is kept and not downloaded again.
  // Defaults to 'true.'
  public static final String EXTRA_OVERWRITE =
      "com.mivorio.dev905094.app1038528.extra.OVERWRITE";
  // Accept header and MIME types that are not accepted for the download.
  public static final String EXTRA_ACCEPT_HEADER =
      "com.mivorio.dev905094.app1038528.extra.ACCEPT_HEADER";
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
      "com.mivorio.dev905094.app1038528.extra.UNACCEPTABLE_MIME_TYPES";
  // Optional: a cancel request with a timestamp older than that of the
  // current download is ignored.
  public static final String EXTRA_TIMESTAMP =
      "com.mivorio.dev905094.app1038528.extra.TIMESTAMP";

  LocalBroadcastManager broadcastManager;
  /**
   * Written by onHandleIntent on the worker thread and read by onStartCommand on the main thread,
   * hence volatile.
   */
  private volatile String fromUri;
  private volatile long timestamp;
  // Flag used for cancellation action.
  private volatile boolean cancelled;

  // Internal - for progress reporting.
  ProgressReporter progressReporter;

  private final class ProgressReporter implements FileFetcher.DownloadCallback {
    private String fromUri;
    private long totalBytes;
    /**
     * Set from onStartCommand and onDestroy while the download runs on the worker thread, hence
     * volatile. A cancel that came before this reporter existed is taken from the service's flag.
     */
    volatile boolean cancelled;
    private Intent intent;

    ProgressReporter(String fromUri, Intent intent) {
      this.fromUri = fromUri;
      this.intent = intent;
    }

    // 5% of the total size, but at least 2 MB.
    @Override
    public final int getBufferSize() {
      // With 100 MB total this gives 5 MB. With 10 MB or an unknown total of 0 it gives 2 MB. Huge
      // totals clamp at Integer.MAX_VALUE through the double-to-int cast.
      return Math.max((int) (totalBytes*0.05), 2*1024*1024);
    }

    @Override
    public final boolean reportProgress(long downloadedBytes) {
      cancelled |= FileDownloader.this.cancelled;
      if (!cancelled) {
        broadcastProgress(fromUri, downloadedBytes, totalBytes,
            intent);
      }

      // Returns the cancel flag on every report. Once it is set, no further progress broadcasts go
      // out.
      return cancelled;
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }
  }

  public FileDownloader() {
    super("FileDownloader");
  }

  private File downloadToFile(String fromUri, String toDirectory,
      String acceptHeader, Collection<String> unacceptableMimeTypes,
      boolean overwrite,Intent originalIntent) {
    if (fromUri == null || toDirectory == null)
      return null;

    File file = new File(toDirectory);

    // A path that is not an existing directory is used as the target file itself.
    if (file.isDirectory()) {
      // Use a guess.
      String guessedName =
          URLUtil.guessFileName(fromUri, null, null);

      if (guessedName == null) {
        throw new IllegalArgumentException(
            getString(R.string.unable_to_determine_filename));
      }

      file = new File(file, guessedName);
    }
    // An existing file returns without a DOWNLOADING broadcast. onHandleIntent still reports it as
    // DOWNLOADED.
    if (!overwrite && file.exists())
      return file;
    // Keep Wi-Fi active while downloading.
    WifiManager wm = (WifiManager)
        getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    String WIFI_LOCK_TAG = "Mivorio-FileDownloader";
    WifiManager.WifiLock wifiLock =
        wm.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG);

    try {
      if (wifiLock != null) {
        // Not reference counted, so the single release in finally undoes the acquire.
        wifiLock.setReferenceCounted(false);

        // acquire() may throw UnsupportedOperationException.
        try {
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          e.printStackTrace();
        }
      }

      // "toDirectory" may also be a file path; report the full path.
      String toFile = file.getAbsolutePath();
      // Broadcast that we are starting a download.
      broadcastDownloading(fromUri, toFile, originalIntent);

      // The reporter gets a copy, so progress broadcasts carry the request's extras.
      progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
      FileFetcher.download(fromUri, file,acceptHeader,
          unacceptableMimeTypes, progressReporter);
    } catch (IOException ex) {
      ex.printStackTrace();
      broadcastError(fromUri, ex.getMessage(),originalIntent);
      return null;
    } finally {
      // Always release the Wi-Fi lock.
      if (wifiLock != null && wifiLock.isHeld())
        wifiLock.release();
    }

    return file;
  }

  private void broadcastCancelled(String fromUri, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
    	intent.putExtras(originalIntent);
    }
    // Set after the copied request extras, so these values replace any of the same key.
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloaded(String fromUri, String toDirectory, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
    	intent.putExtras(originalIntent.getExtras());
    }
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toDirectory);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloading(String fromUri, String toDirectory, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
    	intent.putExtras(originalIntent.getExtras());
    }
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toDirectory);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String fromUri, String errorMessage,Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
        intent.putExtras(originalIntent);
    }
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastProgress(String fromUri,
      long progressBytes, long totalBytes, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PROGRESS);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
        intent.putExtras(originalIntent.getExtras());
    }
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
    intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel just in case.
    cancelled = true;
    // The reporter keeps its own flag, so both must be set for a download in progress to see the
    // cancel.
    if (progressReporter != null)
      progressReporter.cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel request was handled in onStartCommand; it is not a download.
    if (ACTION_CANCEL.equals(intent.getAction()))
      return;
    fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
    String toDirectory = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableMimeTypes =
        intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
    // FROM_URI in the error broadcast may be null here.
    if (fromUri == null || toDirectory == null) {
      broadcastError(fromUri, getString(R.string.error_invalid_parameters),intent);
      return;
    }

    File file = downloadToFile(fromUri, toDirectory, acceptHeader,
        unacceptableMimeTypes, overwrite,intent);
    // Download was cancelled. Broadcast cancelled.
    if (cancelled) {
      broadcastCancelled(fromUri,intent);
      return;
    }

    if (file != null)
      broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();

      if (action != null && action.equals(ACTION_CANCEL)) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        long timestampCompare = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        boolean timestampCheck = true;

        // Ignore a cancellation that is older than the current download.
        if (timestampCompare != 0L && timestamp != 0L &&
            timestampCompare < timestamp) {
          timestampCheck = false;
        }

        // A cancel without a URI extra matches any download.
        if (uri == null ||
            uri.length() > 0 && uri.equals(fromUri) && timestampCheck) {
          cancelled = true;
          if (progressReporter != null)
            progressReporter.cancelled = true;
          // This uses the cancel request's extras. onHandleIntent sends another CANCELLED with the
          // download's extras when the download returns.
          broadcastCancelled(fromUri, intent);
          stopSelf();
        }
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
