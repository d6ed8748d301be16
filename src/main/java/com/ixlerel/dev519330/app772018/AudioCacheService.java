/*
 * Runs a bound and started Android service that keeps the current map of audio cache items and
 * drives four helper services: downloader, saver, loader and updater. It starts each helper with
 * an intent and learns the outcome through local broadcasts, handled by four inner receivers. Each
 * receiver updates the active cacheMap, the pending-download set and the filename markers
 * savingFilename, loadingFilename and queuedFilename, then sends this service's own AudioCache
 * broadcasts to the rest of the app. A counter of active downloads keeps the service in the
 * foreground with a progress notification; when it falls to zero, unsaved changes are saved and
 * the foreground state is dropped. Maps are kept in a static registry keyed by cache filename.
 */
package com.ixlerel.dev519330.app772018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlerel.dev519330.app772018.AudioCacheMap.DeleteListener;
import com.ixlerel.dev519330.app772018.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every API method works on the cacheMap field. When that field is null (it is set to null in
 * onDestroy), each method returns a neutral value: empty string, false, CacheItem.empty(), or
 * nothing at all.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Local state and cached items
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Holds the source URIs whose download has been requested or reported as started and not yet
     * finished. The set is created lazily and reset to null once it empties, so null means nothing
     * is pending; isDownloading treats null as "not pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Counts startDownload calls not yet balanced by finishDownload. It is raised only in
     * showForegroundNotification and lowered in finishDownload, which clamps it at zero.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused, so each progress event rewrites the same
     * builder before building a new Notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Auxiliary data
    LocalBroadcastManager broadcastManager;
    /**
     * Extra status callback that broadcastStatus invokes after sending the status broadcast, when
     * it is non-null.
     */
    private AudioCacheApi.StatusListener externalListener;
    /**
     * Set only when the saver reports SAVED for savingFilename; hasUnsavedChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Bumped on every item status change and after each successful load or merge. For example, a
     * change at 5000 ms after a save at 4000 ms makes hasUnsavedChanges true.
     */
    private long lastChangeTime;
    /**
     * Name of the save job in flight, or empty. While it is set, startSaver refuses a second save
     * of the same name, and saver broadcasts naming any other file are ignored.
     */
    private String savingFilename;
    /**
     * Name of the load job in flight, or empty. startLoader skips a load of the same name, and
     * loader CANCELLED, FILE_NOT_FOUND and ERROR results for plain loads only count when they name
     * this file.
     */
    private String loadingFilename;
    /**
     * A load waiting for the running save to end. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String queuedFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // ---------------------------------------------------------------------------------------------
    // Inner classes
    // ---------------------------------------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // startDownload tags every job with currentFilename. If switchCache runs before the
            // job ends, isCurrent becomes false for its later events.
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            // Download started
            if ("com.ixlerel.dev519330.app772018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Marking the URI pending here lets the later DOWNLOADED, CANCELLED and ERROR
                    // events know they must call finishDownload. The set ignores a URI that
                    // startDownload already added.
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Mark local state
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // Download complete
            if ("com.ixlerel.dev519330.app772018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Mark local state
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);

                        // Fires the caller's PendingIntent when autoplay was requested. A
                        // cancelled PendingIntent is swallowed so the bookkeeping below still
                        // runs.
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // No-op
                                }
                            }
                        }

                        // This must be read before removePending clears the URI; otherwise
                        // isDownloading would always return false and the active-download counter
                        // would never drop.
                        boolean wasPending = isCurrent || isDownloading(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            finishDownload();
                        }
                    }
                    // When the job was started for another cache file, or carries no filename, the
                    // result goes to AudioCacheUpdater with all of the downloader's extras. Its
                    // outcome returns through AudioCacheUpdaterReceiver. If cacheMap also contains
                    // the URI, both this branch and the one above run for the same event.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            }

            // Download progress
            if ("com.ixlerel.dev519330.app772018.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Missing progress extras default to 0. For example, 2048 of 8192 bytes
                        // gives setProgress(8192, 2048) and a quarter-filled bar; the values are
                        // cast because setProgress takes ints.
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Shows only the last path segment of the target, e.g.
                        // "/cache/audio/x.mp3" becomes "x.mp3".
                        String displayName = toPath != null ? fileNameOf(toPath) : "";

                        // Update notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Posting under the same id that startForeground used updates the
                        // foreground notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Download cancelled
            if ("com.ixlerel.dev519330.app772018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Mark local state
                        cacheMap.setStatus(fromUri, CacheState.CANCELLED);

                        if (isCurrent || isDownloading(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }

            // Download error
            if ("com.ixlerel.dev519330.app772018.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Mark local state
                        cacheMap.setStatus(fromUri, CacheState.ERROR);

                        // A non-empty message is forwarded with the URI in EXTRA_FILE, matching
                        // broadcastErrorFor.
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            // The message is sent in the error message extra, the URI in the file extra
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                            errorIntent.putExtra(EXTRA_FILE, fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            // Without a message, the generic error carries an empty EXTRA_FILE, so
                            // receivers cannot tell which URI failed.
                            broadcastError();
                        }

                        if (isCurrent || isDownloading(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts saver results only for savingFilename. Each of the three outcomes clears
     * savingFilename and then starts any queued load, so a load waiting behind a save runs
     * whatever the save's result.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev519330.app772018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Mark local state
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Cleanup
                    savingFilename = "";

                    // If there is load queued then start it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // startLoader clears queuedFilename itself when it starts the load. The
                        // reset after it also covers the case where startLoader skipped because
                        // that file was already loading.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.ixlerel.dev519330.app772018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Broadcast
                    broadcastCancelled(filename);

                    // Cleanup
                    savingFilename = "";

                    // If there is load queued then start it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }


            if ("com.ixlerel.dev519330.app772018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Broadcast
                    broadcastError();

                    // Cleanup
                    savingFilename = "";

                    // If there is load queued then start it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes chosen by EXTRA_MERGE_AND_DELETE: a merge folds another
     * file's map into the current one; a plain load switches the loaded map in.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev519330.app772018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                    if (mergeAndDelete) {
                        // mergeCache returns false when the name is the current file or when no
                        // map is registered under it. In that case nothing is broadcast and
                        // lastChangeTime is left alone.
                        if (mergeCache(filename)) {
                            // Mark local state
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load result for the current file, or for the file being
                        // loaded, switches that map in; a result for any other file changes
                        // nothing.
                        if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                            // If no map is registered under the name, switchCache creates an empty
                            // one and calls startLoader. That call is skipped while
                            // loadingFilename still equals this name, because loadingFilename is
                            // only cleared afterwards. When the name matched only currentFilename,
                            // a new load is started instead.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            // Mark local state
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.ixlerel.dev519330.app772018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    // Cancellation only counts for the load in flight, and it leaves the current
                    // map as it was.
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.ixlerel.dev519330.app772018.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge request, the missing file is recorded in preferences; markNotFound
                // ignores a null or empty name. For a plain load, only the load in flight gets a
                // generic error broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.ixlerel.dev519330.app772018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped without any broadcast; only the plain load
                // in flight reports one.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results keyed by EXTRA_KEY, which is the source URI given in
     * startUpdater, with the file path in EXTRA_PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev519330.app772018.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // No-op
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED. Only a URI this service still counts as
                    // pending also clears its entry and lowers the active-download counter.
                    if (isDownloading(key)) {
                        removePending(key);

                        broadcastDownloaded(key, path);
                        finishDownload();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // CANCELLED and ERROR from the updater send no broadcast; they only release a pending
            // download.
            if ("com.ixlerel.dev519330.app772018.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }

            if ("com.ixlerel.dev519330.app772018.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Service commands
    // ---------------------------------------------------------------------------------------------

    final void save(String filename) {
        // startSaver registers the current map under the given name before starting the saver, so
        // getCacheMap(filename) returns this same object afterwards. A null or empty name does
        // nothing.
        startSaver(filename, cacheMap);
    }

    /**
     * Folds the map registered for another filename into the current state. For example, with
     * currentFilename "a" and a loaded map "b": entries of "a" are merged into map b, map b
     * becomes cacheMap and is registered under "a", the stored file "b" is deleted, flagged not
     * found and dropped from the registry. Returns true only on that path.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                if (map != null) {
                    // Make wrappers aware of a new AudioCacheMap
                    map.deleteListener = deleteListener;
                    map.statusListener = statusListener;

                    // Merge the current entries into the loaded cache map
                    if (map != cacheMap && cacheMap != null) {
                        map.mergeFrom(cacheMap);
                    }
                    cacheMap = map;

                    // Merged cache map is attached to the current filename
                    registerCacheMap(currentFilename, cacheMap);
                }

                // Delete cached file
                File cacheFile = getFileStreamPath(filename);
                String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            /* No-op */
                        }
                    };
                    FileDeleteTask deleteTask = new FileDeleteTask(deleteCallback);
                    deleteTask.execute(cacheFilePath);
                }

                // Mark as not found
                markNotFound(AudioCacheService.this, filename);

                // Remove from registry
                if (filename != null && filename.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Saves under currentFilename only when a change is newer than the last save. startSaver
     * ignores the initial empty currentFilename and a save of the same name that is already
     * running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();

            startSaver(currentFilename, cacheMap);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Service API
    // ---------------------------------------------------------------------------------------------

    public final boolean startDownload(final String fromUri,
                                       boolean overwrite,
                                       boolean autoPlay,
                                       PendingIntent autoPlayIntent) {
        // The early return happens before the counter is raised, so repeated requests for a
        // pending URI do not unbalance activeDownloadCount.
        if (isDownloading(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Raises activeDownloadCount and moves the service into the foreground with an empty
        // progress text.
        showForegroundNotification(notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // A cached copy is reused only when the entry is flagged cached and its file still
            // exists. If the file has vanished, the request falls through to a fresh download.
            if (!overwrite) {
                // Resolve cached file if any
                if (cacheMap.isCached(fromUri)) {
                    final String cachePath = cacheMap.getFilePath(fromUri);
                    if (new File(cachePath).exists()) {
                        // Mark local state
                        cacheMap.setStatus(fromUri, CacheState.READY);

                        broadcastAlreadyInCache(fromUri, cachePath);
                        // Balances the counter raised above, since no job will send an end event
                        // for this request.
                        finishDownload();
                        return true;
                    }
                }
            }

            // When auto caching is off, no job is queued; the code falls through to finishDownload
            // and returns false.
            if (AutoCacheSettings.isEnabled()) {
                // Mark local state
                cacheMap.setStatus(fromUri, CacheState.QUEUED);

                // If the cache directory does not exist, try to (re)create it now
                new File(cacheMap.getDirectory()).mkdirs();

                // The new file name is recorded in the map before the target path for
                // EXTRA_TO_PATH is read from it.
                String fileName = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, fileName);

                // Queue a new download job
                Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloaderIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                downloaderIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // FileDownloaderReceiver compares this tag with currentFilename to compute
                // isCurrent.
                downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                }
                downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
                // Lists text/html as an unacceptable MIME type for the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(downloaderIntent);

                // Track as pending download
                addPendingDownload(fromUri);

                return true;
            }
        }

        // Reached with no map, a null or empty URI, or auto caching off. The counter is balanced
        // and the call reports failure.
        finishDownload();
        return false;
    }

    /**
     * Plain request: reuse a cached copy if present, no autoplay.
     */
    public final boolean download(final String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true whenever auto caching is on and the entry is flagged cached, even before the
     * asynchronous delete ends. The outcome arrives later as a DELETED or ERROR broadcast. With a
     * null or empty path it still returns true and changes nothing.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (AutoCacheSettings.isEnabled()) {

                if (cacheMap.isCached(fromUri)) {
                    // Get cache file path
                    final String cachePath = cacheMap.getFilePath(fromUri);

                    if (cachePath != null && cachePath.length() > 0) {
                        // Validate the existence of the file first
                        if (new File(cachePath).exists()) {
                            // Delete the file object and update the storage when done
                            FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // Runs when the delete task finishes. On success the entry is
                                    // unflagged and reset to READY before DELETED is sent.
                                    if (success) {
                                        // Mark local state
                                        cacheMap.setCached(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheState.READY);

                                        // Broadcast
                                        broadcastDeleted(fromUri, cachePath);
                                    } else {
                                        // Broadcast
                                        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, cachePath));
                                    }
                                }
                            };
                            FileDeleteTask deleteTask = new FileDeleteTask(deleteCallback);
                            deleteTask.execute(cachePath);
                        } else {
                            // Mark local state
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The permanent flag is stored as the entry's cached flag.
     */
    public final void setItemPinned(final String fromUri, boolean permanent) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, permanent);
        }
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final void setItemStatus(final String fromUri, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, state);
        }
    }

    public final void setItemProgress(final String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressAndStatus(final String fromUri, int progress, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUri, progress, state);
        }
    }

    /**
     * Without a map, callers get CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    public final String getFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }

    // ---------------------------------------------------------------------------------------------
    // Broadcasting
    // ---------------------------------------------------------------------------------------------

    public static final String BROADCAST_ALREADY_IN_CACHE = "com.ixlerel.dev519330.app772018.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev519330.app772018.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev519330.app772018.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_LOADED = "com.ixlerel.dev519330.app772018.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.ixlerel.dev519330.app772018.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev519330.app772018.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev519330.app772018.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.ixlerel.dev519330.app772018.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "com.ixlerel.dev519330.app772018.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Commands handled by onStartCommand; ACTION_START and ACTION_SET_ITEM change nothing.
     */
    private static final String ACTION_START = "com.ixlerel.dev519330.app772018.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.ixlerel.dev519330.app772018.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.ixlerel.dev519330.app772018.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.ixlerel.dev519330.app772018.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.ixlerel.dev519330.app772018.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.ixlerel.dev519330.app772018.AudioCache.action.DELETE";
    /**
     * Action set on the intent that startUpdater sends to AudioCacheUpdater.
     */
    private static final String AUDIOCACHE_UPDATE = "com.ixlerel.dev519330.app772018.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Shared by the channel created in onCreate and by the notification builder, so notifications
     * land in that channel on API 26+.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Extras private to this class name keys exchanged with the helper services; the public ones
     * are read by receivers of this service's broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev519330.app772018.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.ixlerel.dev519330.app772018.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.ixlerel.dev519330.app772018.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev519330.app772018.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev519330.app772018.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.ixlerel.dev519330.app772018.extra.FILE";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev519330.app772018.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ixlerel.dev519330.app772018.extra.KEY";
    private static final String EXTRA_PATH = "com.ixlerel.dev519330.app772018.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.ixlerel.dev519330.app772018.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev519330.app772018.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.ixlerel.dev519330.app772018.extra.OVERWRITE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.ixlerel.dev519330.app772018.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev519330.app772018.extra.MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev519330.app772018.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev519330.app772018.extra.TOTAL_BYTES";
    private static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev519330.app772018.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.ixlerel.dev519330.app772018.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev519330.app772018.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Every broadcast adds CATEGORY_DEFAULT, the same category each receiver filter in onCreate
     * requires.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String cachePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cachePath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(final String fromUri, final String cachePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cachePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String cachePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cachePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String cachePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cachePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is empty here, unlike broadcastErrorFor, so listeners get no URI with this error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Here EXTRA_FILE carries the URI and the text goes in EXTRA_ERROR_MESSAGE, as on the
     * downloader error path.
     */
    final void broadcastErrorFor(final String fromUri, final String msg) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder wrapping this service is returned for each bind.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The local broadcast manager is needed by every broadcast and receiver registration, so
        // it is fetched before anything else.
        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance keeps the channel silent; lights, vibration, badge and lock-screen
            // display are also turned off below.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Init cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Init download broadcast receiver
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev519330.app772018.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev519330.app772018.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev519330.app772018.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev519330.app772018.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev519330.app772018.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Init save broadcast receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev519330.app772018.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev519330.app772018.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev519330.app772018.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The in-flight markers start empty, so the first save or load of any name is
                // accepted.
                savingFilename = "";
            }
        }

        // Init load broadcast receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev519330.app772018.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev519330.app772018.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev519330.app772018.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev519330.app772018.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // Init update broadcast receiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev519330.app772018.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev519330.app772018.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev519330.app772018.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so no helper broadcast can reach this
        // instance after its map is released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver also registers the map in the static registry, so it stays reachable by
        // filename after the field is cleared below.
        saveIfChanged();

        if (cacheMap != null) {
            // Detaching the listeners stops a map kept in the registry from calling back into this
            // destroyed service.
            cacheMap.statusListener = null; // Prevent leaking the listener
            cacheMap.deleteListener = null; // Prevent obsolete listener
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means Android does not recreate the service with a null intent after
        // killing it.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no filename given, the save targets currentFilename. If both are empty, save
            // does nothing.
            if (filename == null || filename.length() == 0) {
                // If target not specified explicitly, use current file name
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // EXTRA_ONLY_IF_CHANGED turns the save into a no-op unless a change is newer than the
            // last save.
            boolean doSave = !onlyIfChanged || hasUnsavedChanges();
            if (doSave) {
                save(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The same fallback applies as for saving; startLoader ignores an empty name.
            if (filename == null || filename.length() == 0) {
                // If target not specified explicitly, use current file name
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // A missing EXTRA_FROM_URI is handled inside startDownload, which balances the counter
            // and returns false.
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    // ---------------------------------------------------------------------------------------------
    // Core
    // ---------------------------------------------------------------------------------------------

    private final StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheState status) {
            // Mark local state
            lastChangeTime = System.currentTimeMillis();

            broadcastStatus(fromUri, status);
        }
    };

    /**
     * The status goes out as the enum's name() string, with the URI in EXTRA_FILE.
     */
    void broadcastStatus(String fromUri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);

        if (externalListener != null) {
            externalListener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * Size argument passed to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Reports deletions the map performs itself, using the same DELETED and ERROR broadcasts as
     * deleteCached.
     */
    private final DeleteListener deleteListener = new DeleteListener() {
        @Override
        public void onFileDeleted(final String uri, final String cachePath, final boolean success) {
            if (success) {
                broadcastDeleted(uri, cachePath);
            } else {
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, cachePath));
            }
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Cache
    // ---------------------------------------------------------------------------------------------

    String currentFilename = "";

    /**
     * The initial map has the delete listener but no status listener until onCreate attaches one.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Process-wide registry shared by every instance of this service. It is created lazily as a
     * ConcurrentHashMap and stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registering null for a name removes its entry. A null or empty name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Writes the flag with apply(), which commits asynchronously. A null or empty filename is
     * ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when the registry does not exist yet, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * With a registered map, it becomes current, optionally after copying the old map's entries
     * in. Without one, a fresh empty map is registered and a load is started to fill it. Either
     * way currentFilename is updated last, e.g. switching from "a" to unregistered "b" leaves an
     * empty map under "b" until LOADED arrives.
     */
    final void switchCache(String filename, boolean mergeWithCurrent) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);

            // Start loading from persistent data
            startLoader(filename);
        } else {
            // Make wrappers aware of a new AudioCacheMap
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusListener;

            // Only if not already the same cache copy any valid unsaved data
            if (mergeWithCurrent && cacheMap != null && newCacheMap != cacheMap) {
                // Merging is skipped when the registered map is already current, so the map does
                // not copy entries from itself.
                newCacheMap.mergeFrom(cacheMap);
            }

            // Use the provided (saved) instance
            cacheMap = newCacheMap;
        }

        currentFilename = filename;
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }

        int p = path.lastIndexOf('/');
        if (p < 0) {
            p = path.lastIndexOf('\\');
        }
        if (p >= 0) {
            return path.substring(p + 1);
        }

        return path;
    }

    final boolean isDownloading(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Starts at most one load per name at a time. The loaded map comes back through
     * AudioCacheLoaderReceiver, which switches it in or merges it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                // Start load job
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);

                // Mark local state
                loadingFilename = filename;
                startService(loaderIntent);

                // Cleanup if a load was queued for that filename
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * All three values must be non-empty. Every extra of the downloader intent is copied, then the
     * cache filename, key and path extras are set on top.
     */
    private void startUpdater(String filename, String fromUri, String cachePath, Intent intent) {
        if (filename != null && !filename.isEmpty()) {
            if (fromUri != null && !fromUri.isEmpty()) {
                if (cachePath != null && !cachePath.isEmpty()) {
                    // Queue a new update job
                    Intent updaterIntent = new Intent(AUDIOCACHE_UPDATE, null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                    updaterIntent.putExtra(EXTRA_KEY, fromUri);
                    updaterIntent.putExtra(EXTRA_PATH, cachePath);

                    // startForegroundService is used, so on API 26+ Android expects the started
                    // service to call startForeground promptly.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }
        }
    }

    /**
     * The map is registered under the target name before the saver starts. savingFilename then
     * blocks a duplicate save until the saver receiver clears it.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null && !filename.equals(savingFilename)) {
                // Queue a new save job
                Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                saverIntent.putExtra(EXTRA_FILENAME, filename);

                // Mark local state
                savingFilename = filename;

                ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
            }
        }
    }

    /**
     * Compares the two millisecond timestamps; both start at zero, so there is nothing to save
     * until a change is recorded.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The title, icon and ongoing flag are set once. Callers only change the content text and
     * progress before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call raises the counter, even when the service is already in the foreground;
     * finishDownload lowers it again.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The clamp keeps extra calls from driving the count negative. Example: two downloads started
     * (count 2), one ends (1) and the service stays in the foreground, the other ends (0), so
     * changes are saved and the notification is removed.
     */
    private void finishDownload() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Being a set, it ignores a URI that is already pending.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * The set is set back to null once empty, matching the lazy creation in addPendingDownload.
     */
    private void removePending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

}
