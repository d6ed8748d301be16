/*
 * Writes one registered cache map to its file on the service's worker thread, going foreground
 * first on Android O and later. The map is looked up in AudioCacheService by file name. saveTask
 * lets onDestroy cancel a save in progress, and the foreground flag is checked by both
 * onHandleIntent and onDestroy before removing the notification.
 */
package com.ixlerel.dev519330.app772018;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground IntentService that saves the map AudioCacheService has registered under the FILENAME
 * extra to that file, and reports SAVED, CANCELLED or ERROR by local broadcast with the request's
 * extras. Its notification uses the "audio_cache" channel that AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.ixlerel.dev519330.app772018.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.ixlerel.dev519330.app772018.AudioCacheSaver.broadcast.";

    /**
     * Set on the worker thread and read by onDestroy on the main thread, hence volatile; null
     * while no save runs.
     */
    private volatile CancelHandle saveTask;
    private boolean foreground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the service must go foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Notification notification = new NotificationCompat
                    .Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            foreground = true;
            // This runs on the main thread before super queues the intent, so the notification is
            // up before the save begins.
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        final CancelHandle task = saveTask;
        if (task != null) {
            task.cancel();
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // With no map registered under filename, nothing is written and the broadcast reports
        // ERROR.
        if (map != null) {
            // Used only as a cancel flag: save checks it between entries and deletes its temporary
            // file when cancelled, so the old file stays.
            final CancelHandle task = new CacheDownloadTask();
            saveTask = task;
            try {
                map.save(this, filename, task);
                // A cancelled save returns normally, so the outcome is read from the handle, not
                // from an exception.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                // An IOException, such as a failed rename of the temporary file, leaves the result
                // at ERROR.
                e.printStackTrace();
            }
            saveTask = null;
        }

        final Intent done = new Intent(BROADCAST_PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match the broadcast to the file it concerns.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);

        // Leaving foreground here removes the notification as soon as this save is reported,
        // without waiting for onDestroy.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
