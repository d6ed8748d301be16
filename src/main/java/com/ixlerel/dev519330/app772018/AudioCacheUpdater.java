/*
 * Records one audio track as downloaded in a cache map file and reports the outcome to the app
 * through local broadcasts (SAVED, CANCELLED or ERROR), each carrying the request's extras.
 * onStartCommand runs first on the main thread: it puts the service in the foreground on Android O
 * and later, and handles CANCEL at once. super.onStartCommand then queues the intent for
 * onHandleIntent, which runs one intent at a time on a worker thread, loads the map, updates the
 * key and saves it. The volatile downloadTask field holds the handle of the load or save in
 * progress, so the main thread can cancel it.
 */
package com.ixlerel.dev519330.app772018;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	/**
	 * Id for the foreground notification; the same id is used when it is posted and removed.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * Must match the channel created in onCreate, or the notification built in onStartCommand has
     * no valid channel on Android O and later.
     */
    private static String notificationChannelId = "audio_cache";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread, then read and cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile CancelHandle downloadTask;
	private boolean foreground;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Copies the request's extras so a receiver can tell which request was cancelled;
	 * broadcastError does the same for failures.
	 */
	private void broadcastCancelled(Intent input) {
		Intent done = new Intent();
		done.setAction("com.ixlerel.dev519330.app772018.AudioCacheUpdater.broadcast.CANCELLED");
		done.addCategory(Intent.CATEGORY_DEFAULT);

		if (input != null) done.putExtras(input.getExtras());
		
		broadcastManager.sendBroadcast(done);
	}

	private void broadcastError(Intent input) {
		Intent done = new Intent();
		done.setAction("com.ixlerel.dev519330.app772018.AudioCacheUpdater.broadcast.ERROR");
		done.addCategory(Intent.CATEGORY_DEFAULT);

		if (input != null) done.putExtras(input.getExtras());
		
		broadcastManager.sendBroadcast(done);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from Android O on; low importance keeps the saving
        // notice silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(
                    notificationChannelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
	}

	@Override
	public void onDestroy() {
		// Cancelling here lets a load or save still running on the worker thread see isCancelled
		// and stop early.
		if (downloadTask != null) {
			downloadTask.cancel();
			downloadTask = null;
		}

		// Stop notification
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		handling:
		{
			// Every break out of this labelled block skips to the foreground cleanup at the end,
			// so each path releases the notification.
			if (intent == null) break handling;

			final String action = intent.getAction();

			if ("com.ixlerel.dev519330.app772018.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				final String audioCacheFilename = intent.getStringExtra("com.ixlerel.dev519330.app772018.extra.AUDIO_CACHE_FILENAME");

				// The filename, key and path extras must all be present and non-empty, otherwise
				// an ERROR broadcast is sent and nothing is loaded.
				if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {
					broadcastError(intent);
					break handling;
				}

				final String key = intent.getStringExtra("com.ixlerel.dev519330.app772018.extra.KEY");
				
				if (key == null || key.length() <= 0) {
					broadcastError(intent);
					break handling;
				}

				final String path = intent.getStringExtra("com.ixlerel.dev519330.app772018.extra.PATH");
				
				if (path == null || path.length() <= 0) {
					broadcastError(intent);
					break handling;
				}
				
				// Fill in cache information
				
				final AudioCacheMap audioCacheMap = new AudioCacheMap();

				// Load the existing cache map; a missing file is ignored
				
				// The task is also kept in a local: onDestroy on the main thread may null the field.
				final CancelHandle loadTask = new CacheDownloadTask();
				// Published before load so that a CANCEL arriving meanwhile has a handle to
				// cancel.
				downloadTask = loadTask;
				try {
					// A FileNotFoundException is caught apart from IOException, its superclass,
					// and ignored, so the map stays empty and the entry is still written.
					audioCacheMap.load(this, audioCacheFilename, loadTask);

					// Cancellation is checked only after load returns, so a cancelled load ends in
					// CANCELLED and never reaches save.
					if (loadTask.isCancelled()) {
						broadcastCancelled(intent);
						downloadTask = null;
						break handling;
					}
					
					downloadTask = null;
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
					e.printStackTrace();

					broadcastError(intent);
					downloadTask = null;
					break handling;
				}

				// The key gets its path, the cached flag and the DOWNLOADED state before the whole
				// map is saved.
				audioCacheMap.setPath(key, path);
				audioCacheMap.setCached(key, true);
				audioCacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

				if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
					final CancelHandle saveTask = new CacheDownloadTask();
					downloadTask = saveTask;
					try {
						audioCacheMap.save(this, audioCacheFilename, saveTask);

						if (saveTask.isCancelled()) {
							broadcastCancelled(intent);
							break handling;
						}

						downloadTask = null;

						// Broadcast that the file has been saved.
						Intent done = new Intent();
						done.setAction("com.ixlerel.dev519330.app772018.AudioCacheUpdater.broadcast.SAVED");
						done.addCategory(Intent.CATEGORY_DEFAULT);
						
						if (intent != null) {
							done.putExtras(intent.getExtras());
						}
						
						broadcastManager.sendBroadcast(done);
						
						// Skips the broadcastError below, which is reached only when save throws.
						break handling;

					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				broadcastError(intent);


			} else if ("com.ixlerel.dev519330.app772018.AudioCacheUpdater.action.CANCEL".equals(action)) {
				// This action is handled in onStartCommand

			}
		}

		// Stop notification
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gets no foreground notification and is passed straight to the queue.
		if (intent != null) {
            // start foreground
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat
                        .Builder(getApplicationContext(), notificationChannelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();

			// When the cancel action is received, try to cancel the download
			if (action != null && action.equals("com.ixlerel.dev519330.app772018.AudioCacheUpdater.action.CANCEL")) {
				// Cancels the work in progress right away instead of waiting for the queue; the
				// CANCEL intent still reaches onHandleIntent later, which does nothing for it.
				if (downloadTask != null) downloadTask.cancel();

				// Stop notification
				stopForeground(true);
				foreground = false;
				stopSelf();
			}
		}

		// The base class queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

}
