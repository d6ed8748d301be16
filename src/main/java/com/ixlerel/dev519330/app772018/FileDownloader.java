/*
 * A background service that downloads one URL per request into a file or directory, working
 * through its request queue on a single worker thread. Each stage is reported by local broadcast:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. Each broadcast copies the request's
 * extras and then adds its own. A cancel request is handled on the main thread in onStartCommand,
 * which sets volatile flags on the service and on the running DownloadListener. The listener hands
 * its flag back to DownloadTask on each progress report, and onHandleIntent checks the service
 * flag once the transfer returns. A Wi-Fi lock is held while a transfer runs.
 */
package com.ixlerel.dev519330.app772018;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a single background thread.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    public static final String ACTION_CANCEL =
            "com.ixlerel.dev519330.app772018.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED =
            "com.ixlerel.dev519330.app772018.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING =
            "com.ixlerel.dev519330.app772018.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS =
            "com.ixlerel.dev519330.app772018.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED =
            "com.ixlerel.dev519330.app772018.FileDownloader.broadcast.DOWNLOADED";

    public static final String BROADCAST_ERROR =
            "com.ixlerel.dev519330.app772018.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_FROM_URI =
            "com.ixlerel.dev519330.app772018.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.ixlerel.dev519330.app772018.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.ixlerel.dev519330.app772018.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.ixlerel.dev519330.app772018.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE =
            "com.ixlerel.dev519330.app772018.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.ixlerel.dev519330.app772018.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP =
            "com.ixlerel.dev519330.app772018.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.ixlerel.dev519330.app772018.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.ixlerel.dev519330.app772018.extra.TOTAL_BYTES";

    /**
     * Callback given to DownloadTask.download for a single request. It keeps the total size and a
     * copy of the request intent so that progress broadcasts carry the request's extras.
     */
    final class DownloadListener implements DownloadTask.DownloadCallback {

        /** indicates that downloading has been cancelled */
        volatile boolean cancelled;

        /**
         * Stays 0 until DownloadTask calls setTotalBytes.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        DownloadListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast. The returned flag tells DownloadTask
            // whether a cancel has been requested.
            if (!cancelled) {
                notifyProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never below 2097152 bytes. For a 100,000,000-byte
            // file this gives 5,000,000; for 10,000,000 bytes, 5% is 500,000, so 2097152 is used.
            // An unknown total of 0 also gives 2097152.
            return Math.max((int) (totalBytes * 0.05d), 2097152);
        }

    }

    /**
     * Set in onCreate and used by every notify method.
     */
    LocalBroadcastManager localBroadcastManager;
    /** indicates that downloading has been cancelled */
    private volatile boolean cancelled;
    /** holds currently processed URL for verification of an incoming message */
    private volatile String currentUrl;
    /** holds a timestamp of the current request command */
    private volatile long timestamp;
    /**
     * Replaced by a fresh listener for each download on the worker thread. It is read from the
     * main thread in onStartCommand and onDestroy, so a cancel reaches the listener of the running
     * download.
     */
    DownloadListener progressListener;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread, so a
        // cancel has to act here to reach a download already in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                boolean validMessage = true;
                /** detect order inversions */
                if (ts != 0L && timestamp != 0L && ts < timestamp) {
                    validMessage = false;
                }
                // A cancel without a URI stops whatever is running. Otherwise the URI must be
                // non-empty, equal the URL being downloaded and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUrl) && validMessage)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // CANCELLED is broadcast once, by onHandleIntent when the download stops.
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is still passed to the superclass, which queues it for
        // onHandleIntent; that is why onHandleIntent skips cancels first.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return; // a cancel is handled in onStartCommand and is never a download
        }
        // Stored before the transfer starts so that cancels arriving during it can be matched
        // against this request.
        currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing target file is downloaded again.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Without a URL or target path, only an ERROR broadcast with a generic message is sent.
        if (currentUrl == null || toPath == null) {
            notifyError(currentUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // Null means downloadFile has already broadcast an ERROR. An IllegalArgumentException from
        // it is not caught here.
        final File toFile = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a transfer that returned a file still reports CANCELLED if
        // a cancel arrived.
        if (cancelled) { //downloading cancelled
            notifyCancelled(currentUrl, intent);
        } else {
            if (toFile != null) { //downloading completed
                notifyDownloaded(currentUrl, toFile.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Downloads a file from a remote host.
     *
     * @param fromUri      url address of a resource to download
     * @param acceptHeader the "<tt>Accept</tt>" request header from HTTP standard
     * @param toPath       full path to a file or to a directory
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        // For a directory target the name is guessed from the URL; a URL ending in
        // /files/report.pdf, saved into directory dl, gives dl/report.pdf.
        if (toFile.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                toFile = new File(toFile, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        // An existing file is returned without any DOWNLOADING broadcast, so the caller reports
        // DOWNLOADED at once.
        if (!overwrite && toFile.exists()) {
            return toFile; //that's ok, no need to download a file that already exists
        }
        WifiManager.WifiLock wifiLock = null;
        try {
            try {
                final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally drops the lock
                    // however often it was acquired. If acquire is unsupported, the failure is
                    // only logged and the download goes ahead without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                final String toAbsolutePath = toFile.getAbsolutePath();
                notifyDownloading(fromUri, toAbsolutePath, intent);
                // The listener gets its own copy of the request intent.
                progressListener = new DownloadListener(fromUri, new Intent(intent));
                // This blocks the worker thread for the whole transfer. If it returns normally,
                // toFile is returned whether or not a cancel was requested.
                DownloadTask.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                // The exception's message, which may be null, becomes the ERROR text, and null is
                // returned.
                notifyError(fromUri, e.getMessage(), intent);
            }
        } finally {
            // This runs on every exit, including exceptions that are not caught here.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void notifyDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        // Set after the copied extras so that these values replace the request's; TO_PATH becomes
        // the resolved absolute path rather than a requested directory.
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        // Broadcasts the Intent to receivers in this app.
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void notifyProgress(String fromUri, long progress, long total, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progress);
        // Total is 0 when DownloadTask never reported a size.
        broadcast.putExtra(EXTRA_TOTAL_BYTES, total);

        // Broadcasts the Intent to receivers in this app.
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void notifyDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        // Broadcasts the Intent to receivers in this app.
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void notifyError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        // Broadcasts the Intent to receivers in this app.
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void notifyCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);

        // Broadcasts the Intent to receivers in this app.
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * stopSelf after a cancel brings the service here while the worker may still be transferring.
     * Setting both flags lets the running DownloadListener pass the cancel to DownloadTask.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

}
