/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread. Each step's
 * status is saved to SharedPreferences so other components can poll it through the static helpers.
 * LOAD reads a file through a loader task and can reject it as stale. EXPAND rebuilds the current
 * playlist from four resource string arrays and can then save it. SAVE writes the current
 * playlist. Each outcome goes out as a local broadcast. CANCEL is acted on in onStartCommand on
 * the main thread, so it can flag tasks while an earlier intent is still running; onHandleIntent
 * checks those flags after the work returns.
 */
package com.ixlerel.dev519330.app772018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591351971_2760e591aa_PlaylistManager extends IntentService {

	// Prefix of actions and broadcasts
	private static final String prefix = "com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager.";
	// Prefix of intent extras
	private static final String extraPrefix = "com.ixlerel.dev519330.app772018.PlaylistManager.";

	/**
	 * Static, so it outlives any one service instance. LOAD, EXPAND and setCurrentPlaylist replace
	 * it; SAVE and EXPAND read it.
	 */
	private static Playlist playlist;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this instance, so every later
	 * LOAD or EXPAND in the same instance reports a cancelled state.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager localBroadcast;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Mirrors the last value written to preferences. broadcastError and the not-loaded broadcast
	 * read this field, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loadTask;

	public Audioplayer_1591351971_2760e591aa_PlaylistManager() {
		super("Audioplayer_1591351971_2760e591aa_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAge > 0. A LOAD intent with no such extra defaults to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Audioplayer_1591351971_2760e591aa_PlaylistManager.class);
		intent.setAction(prefix + "action.LOAD");
		intent.putExtra(extraPrefix + "extra.FILENAME", filename);
		intent.putExtra(extraPrefix + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed, and sets
	 * FRESH only on success. A cancelled or FAILED loader leaves the status at LOADING, since
	 * neither branch calls setStatus.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loaded = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			loading:
			{
				try {
					// The time is taken before the load, so age is measured from when the load
					// started.
					long now = System.currentTimeMillis();
					loadTask.load(this, filename);
					if (!loadTask.isCancelled() && loadTask.state != Playlist.PlaylistLoader.TaskState.FAILED) {
						long age = now - loadTask.timestamp;
						// Example: with maxAge 86,400,000 and a timestamp 25 hours before now, age
						// is 90,000,000, which is greater than maxAge, so the file is STALE. A
						// timestamp in the future gives a negative age and is also stale.
						if (maxAge > 0L && (age < 0L || age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							break loading;
						}
						loaded = new Playlist(loadTask, this);
						setStatus(PlaylistStatus.FRESH);
					}
					break loading;
				} catch (FileNotFoundException notFound) {
					setStatus(PlaylistStatus.NOT_FOUND);
					break loading;
				} catch (IOException e) {
					e.printStackTrace();
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager", Context.MODE_PRIVATE);
		// Enum.valueOf throws IllegalArgumentException if the stored string is not a
		// PlaylistStatus constant name.
		return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
	}

	public static String getPrefix() {
		return prefix;
	}

	static void setCurrentPlaylist(Playlist current) {
		playlist = current;
	}

	/**
	 * Rejects a null playlist or a null or empty filename before any loader is made. The save then
	 * runs on the calling worker thread.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		if (toSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loadTask = new Playlist.PlaylistLoader(toSave);
		if (loadTask == null)
			return;
		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change is persisted right away, so getStatus in other components sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(prefix + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraPrefix + "extra.FILENAME", filename);
		localBroadcast.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is current when setStatus
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(prefix + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status at the moment of the broadcast, which is why callers set the
		// error status first.
		intent.putExtra(extraPrefix + "extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra(extraPrefix + "extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra(extraPrefix + "extra.PLAYLIST_ID", playlistId);
		localBroadcast.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this field, and onCreate runs before any onHandleIntent.
		localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not marked cancelled when the service is destroyed; only a pending or
		// running load is.
		if (status != PlaylistStatus.SAVING && loadTask != null)
			if (loadTask.state == Playlist.PlaylistLoader.TaskState.PENDING || loadTask.state == Playlist.PlaylistLoader.TaskState.RUNNING)
				loadTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
		if (expandTask != null && (expandTask.status == Playlist.PlaylistBuilder.Status.PENDING || expandTask.status == Playlist.PlaylistBuilder.Status.BUILDING))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((prefix + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent always sends 0
				// instead.
				long maxAge = intent.getLongExtra(extraPrefix + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loaded = loadPlaylist(filename, maxAge);
				// Checked after the load returns, so a load that finished but was cancelled
				// meanwhile is still reported as CANCELLED_LOADING. A cancelled expand task left
				// from an earlier EXPAND in this instance also triggers this.
				if (cancelled || loadTask != null && loadTask.isCancelled() || expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loaded != null) {
					if (loaded != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(prefix + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers
						// already find it through getCurrentPlaylist. The audio service gets it only
						// here, after the cancel check.
						AudioService.onPlaylistLoaded(loaded);
						playlist = loaded;
						loadedIntent.putExtra(extraPrefix + "extra.FILENAME", filename);
						loadedIntent.putExtra(extraPrefix + "extra.PLAYLIST_ID", loaded.id);
						localBroadcast.sendBroadcast(loadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader was
					// cancelled or failed without setting a status.
					notLoadedIntent.putExtra(extraPrefix + "extra.STATUS", status.name());
					notLoadedIntent.putExtra(extraPrefix + "extra.FILENAME", filename);
					localBroadcast.sendBroadcast(notLoadedIntent);
				}
			} else
				if ((prefix + "action.EXPAND").equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// The static field is read once, so the whole expansion uses this one playlist
					// even if another caller replaces the field.
					Playlist current = playlist;
					if (current == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					String playlistId = current.id;
					// All four ids are passed straight to getStringArray, so the intent must
					// supply each one; a missing extra becomes 0.
					int filesResId = intent.getIntExtra(extraPrefix + "extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(extraPrefix + "extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(extraPrefix + "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(extraPrefix + "extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
					boolean saveAfterExpanding;
					// A null filename passes this test. The save then runs, and savePlaylist
					// rejects the null filename with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(extraPrefix + "extra.SAVE_AFTER_EXPANDING", false);
					} else {
						saveAfterExpanding = false;
					}
					Playlist expanded;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						expanded = null;
					} else {
						if (current != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Assigned to the field before building, so onStartCommand or
								// onDestroy can cancel it partway through the build.
								expandTask = new Playlist.PlaylistBuilder(current.id, current.name);
								if (expandTask != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistBuilder builder = expandTask;
									builder.title = current.title;
									builder.description = current.description;
									builder.artwork = current.artwork;
									builder.author = current.author;
									// The asset folder and the modes come from the shell playlist too.
									builder.path = current.folder;
									builder.loadType = current.loadType;
									builder.shuffleMode = current.shuffleMode;
									builder.repeatMode = current.repeatMode;
									expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
								} else {
									expanded = null;
								}
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					}
					// Checked after build returns, so a cancel during the build throws away its
					// result.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the expanded playlist; the static playlist is
						// swapped only below.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(prefix + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = expanded;
							expandedIntent.putExtra(extraPrefix + "extra.PLAYLIST_ID", expanded.id);
							localBroadcast.sendBroadcast(expandedIntent);
						}
						// The save runs on the same worker thread, so the status goes from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else
					if ((prefix + "action.SAVE").equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						// Saves whatever the static field holds when this intent is handled, which
						// may be a playlist from an earlier LOAD or EXPAND.
						Playlist toSave = playlist;
						String filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
						savePlaylist(toSave, filename);

					} else {
					// Cancelling is handled in onStartCommand
					if ((prefix + "action.CANCEL").equals(action)) ;
				}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, possibly while onHandleIntent is working on the worker thread;
		// this is why the shared fields are volatile.
		if (intent != null && (prefix + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null)
				loadTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
			if (expandTask != null)
				expandTask.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed to super and queued, but onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
