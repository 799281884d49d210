/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the request extras and calls downloadFile, which
 * resolves the target file, holds a Wi-Fi lock, sends DOWNLOADING and runs UrlDownloader.download
 * with a ProgressReporter that sends PROGRESS. Afterwards onHandleIntent sends CANCELLED or
 * DOWNLOADED, while an IOException inside downloadFile sends ERROR. Cancel requests reach
 * onStartCommand on the main thread, which compares them with the volatile sourceUri and timestamp
 * of the current request and then sets the shared cancelled flags. Each broadcast copies the
 * request's extras, so receivers can tell which request it belongs to.
 */
package com.talveno.urlwabil;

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
 * <p>An <code>IntentService</code> subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Assigned in onCreate; every broadcast goes through it, so nothing may broadcast before the
     * service is created.
     */
    LocalBroadcastManager broadcastManager;

    public static final String ACTION_CANCEL = "com.talveno.urlwabil.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.talveno.urlwabil.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.talveno.urlwabil.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.talveno.urlwabil.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.talveno.urlwabil.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.talveno.urlwabil.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_FROM_URI = "com.talveno.urlwabil.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.talveno.urlwabil.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.talveno.urlwabil.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.talveno.urlwabil.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.talveno.urlwabil.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.talveno.urlwabil.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.talveno.urlwabil.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.talveno.urlwabil.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.talveno.urlwabil.extra.ERROR_MESSAGE";

    /**
     * The worker writes these for the request it is handling, and onStartCommand reads them on the
     * main thread to match cancel requests, which is why they are volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and read by onHandleIntent after downloadFile
     * returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Set on the main thread when a cancel request is broadcast, so that the worker does not
     * broadcast it again.
     */
    private volatile boolean cancelBroadcast;
    /**
     * Reporter of the latest download; the cancel paths set its own cancelled flag so that its
     * next onProgress call returns true.
     */
    ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The request's extras are copied first, so the sourceUri given here overrides any
     * EXTRA_FROM_URI they contain.
     */
    private void broadcastCancelled(String sourceUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }

        intent.putExtra(EXTRA_FROM_URI, sourceUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Source and message are put after the copied request extras, so they win over request values
     * under the same keys.
     */
    private void broadcastError(String sourceUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }

        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives the total size, supplies the reporting interval and turns each progress callback
     * into a PROGRESS broadcast unless cancelled.
     */
    private final class ProgressReporter implements UrlDownloader.ProgressListener {
        final static int NOTIFY_INTERVAL_SIZE = 2 * 1024 * 1024;

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // originalIntent is the copy made in downloadFile, so these are the request's
                // extras.
                intent.putExtras(originalIntent.getExtras());
            }

            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

            broadcastManager.sendBroadcast(intent);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * For a 100 MiB total, 5% is 5 MiB, which is above the floor, so the interval is 5 MiB.
         * For a 10 MiB total, 5% is 512 KiB, so the 2 MiB floor applies. An unknown total of 0
         * also gives 2 MiB.
         */
        @Override
        public final int getProgressInterval() {
            // Report at around 5% intervals, minimum 2MB
            return Math.max((int) (0.05 * totalBytes), NOTIFY_INTERVAL_SIZE);
        }

        /**
         * Returns the flag it checked, so once cancelled it stops broadcasting and tells the
         * caller true.
         */
        @Override
        public final boolean onProgress(long fetchedBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, fetchedBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Returns null for missing paths or after an IOException has been broadcast as ERROR. If the
     * file exists and overwrite is false, it returns that file without fetching. Otherwise it
     * returns the target once the transfer completes.
     */
    private File downloadFile(String fromUri, String toUri,
                                    String acceptHeader,
                                    Collection<String> unacceptableMimeTypes,
                                    boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toUri == null) {
            return null;
        }

        File toFile = new File(toUri);
        // A directory target gets a file name guessed from the source URL.
        if (toFile.isDirectory()) {
            String outputFileName = URLUtil.guessFileName(fromUri, null, null);
            if (outputFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, outputFileName);
        }
        // An existing file counts as success, so onHandleIntent will broadcast DOWNLOADED for it.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // Keeps the Wi-Fi radio active during the transfer; the finally block releases it on every
        // exit.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, one release undoes the acquire. A failed acquire is
                // only logged, and the download still proceeds.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Broadcast intent indicating that a download is in progress
            String toPath = toFile.getAbsolutePath();
            // Sent before the transfer starts and carries the resolved absolute path, which can
            // differ from EXTRA_TO_PATH when that names a directory.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(intent);

            // Download with progress updates
            progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
            // Stored in the field before the transfer so that the cancel paths can reach this
            // reporter while it runs.
            UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
    } catch (IOException e) {
        // Broadcast error
        e.printStackTrace();
        broadcastError(fromUri, e.getMessage(), originalIntent);
        return null;
    } finally {
            // The isHeld check skips the release when the acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any intent is handled, because every broadcast uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Attempt to cancel the download
        cancelled = true;
        // Runs on the main thread while the worker may still be inside UrlDownloader.download; the
        // flags take effect at the next progress callback.
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancellation is handled in onStartCommand
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp is 0, which lets any cancel timestamp match this request.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toUri = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // This path broadcasts ERROR, whereas downloadFile would only return null for the same
        // input.
        if (sourceUri == null || toUri == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Perform the file download
        File toFile = downloadFile(sourceUri, toUri, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the success broadcast, so a cancelled run reports cancelled even when
        // downloadFile returned a file, unless onStartCommand has already reported it.
        if (cancelled) {
            if (!cancelBroadcast) {
                broadcastCancelled(sourceUri, intent);
            }
            return;
        }

        // Broadcast intent indicating that the download completed
        if (toFile != null) {
            String toPath = toFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra(EXTRA_FROM_URI, sourceUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                // Cancel the current download if no source is given, or if it has the same
                // sourceUri and its timestamp is not older than the current one
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // With a current timestamp of 1000, a cancel stamped 900 is ignored, while 1000,
                // 1200 or 0 is accepted.
                boolean isValidTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // && binds tighter than ||, so a null fromUri cancels whatever is running, and an
                // empty one cancels nothing.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri) && isValidTimestamp) {
                    // Attempt to cancel the download
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    cancelBroadcast = true;
                    // Reports the current request's sourceUri, which is null if no request has
                    // started yet.
                    broadcastCancelled(sourceUri, intent);

                    // Stop the service
                    stopSelf();
                }
            }
        }

        // IntentService queues every intent here, cancel requests included, for onHandleIntent,
        // which skips them.
        return super.onStartCommand(intent, flags, startId);
    }
}
