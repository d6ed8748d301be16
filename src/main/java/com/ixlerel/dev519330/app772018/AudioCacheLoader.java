package com.ixlerel.dev519330.app772018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads a cache map file, registers the map with AudioCacheService under the
 * file name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR by local broadcast. Each
 * broadcast carries the request's extras (FILENAME and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.ixlerel.dev519330.app772018.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.ixlerel.dev519330.app772018.AudioCacheLoader.broadcast.";

    private volatile CancelHandle loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Stops a load still running when the service is destroyed.
        final CancelHandle task = loadTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            final AudioCacheMap map = new AudioCacheMap();
            final CancelHandle task = new CacheDownloadTask();
            loadTask = task;
            try {
                map.load(this, filename, task);
                if (task.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            loadTask = null;
        }

        final Intent done = new Intent(BROADCAST_PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
