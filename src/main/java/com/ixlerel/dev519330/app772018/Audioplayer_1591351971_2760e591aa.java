/*
 * Runs an audio player screen that shows a playlist, binds to a playback service and a cache
 * service, and drives both from buttons, the options menu and a per-track context menu. The
 * playlist comes from one of two places. It is either built at once from four parallel resource
 * arrays, or loaded or expanded by a playlist manager service that answers through local
 * broadcasts. Each playlist that arrives is handed to the playback service and starts a background
 * cache sync. Player state comes back through local broadcasts that update the seek bar, times,
 * title and play/pause buttons. Bindings and receivers are made in onStart and undone in onStop,
 * so the service fields can be null at any point and most methods check them first.
 */
package com.ixlerel.dev519330.app772018;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the control-button click listener and the adapter's track-click and context-menu
 * callbacks. refreshPlaylistView passes this activity to the adapter for all three roles.
 */
public class Audioplayer_1591351971_2760e591aa extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity and used only for the parent-reachability check.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Holds -1 until onCreate looks up the application name resource once. The share actions use
     * it for their fallback text.
     */
    private int appNameRes = -1;
    private AudioServiceReceiver audioReceiver;
    /**
     * Together with pendingTrackIndex, it remembers which ringtone action (1, 2 or 3) and which
     * track are waiting for a permission prompt. -1 means nothing is waiting. Every outcome of the
     * prompts resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reassigned from the stored default play mode on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * A single Toast is created lazily and reused by showToast, so a new mode message replaces the
     * text of the one on screen.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Holds a starting value only until applyThemeColors runs at the end of onCreate. The accent
     * color below is later derived from this text color.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * arrives. onStart binds only if both are false, and onStop unbinds if either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives. onStop
     * clears it after unbinding.
     */
    private boolean cacheBound;
    /**
     * These four flags gate both the context-menu entries offered and the handlers that act on
     * them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * True when the playlist goes through the playlist manager. It is kept in the saved state and
     * decides whether onStop saves the playlist and onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The track index from the AutoPlayTrack intent extra, or -1. Whichever of playerConnection
     * and refreshPlaylistView first has both a playlist and a service consumes it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Mirrors the text last put in the title view by setTrackTitle, even when the view is missing.
     * Other code compares it with the no_track string to decide whether the title may be
     * overwritten or blanked.
     */
    private String statusText;
    /**
     * At most one sync task is tracked. startCacheSync cancels the previous one before starting
     * another.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The phase of the paused-time blink. It flips on every blink tick.
     */
    private boolean timeVisible = false;
    private AudioCacheApi cacheApi;
    /**
     * Created on the thread that builds the activity. Metadata callbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * The refresh menu item. It is null before the menu exists or when the menu drops the item,
     * and then startRefreshAnimation records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was requested before the menu existed. onCreateOptionsMenu
     * starts the animation, and the flag survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and kept in the saved state.
     */
    private boolean needRefreshAction;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The local binder gives the service object itself, so every call on cacheService
            // below runs in this process.
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Switch the cache service to the shared cache map, saving the map it had open
            final AudioCacheService cache = cacheService;
            final String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // If the shared map is already the open one, nothing is switched.
                if (cache.cacheMap != null) {
                    if (!cacheFilename.equals(cache.currentFilename)) {
                        // An open map with no filename is replaced by calling switchCache with
                        // true. A named map is saved first and the shared map is then loaded with
                        // false.
                        if (cache.currentFilename == null || cache.currentFilename.length() <= 0) {
                            cache.switchCache(cacheFilename, true);
                        } else {
                            // The map already open under another filename is saved under that name
                            // before the shared map is loaded in its place. Its registry entry
                            // stays, because the saver reads the map from there.
                            cache.save(cache.currentFilename);
                            cache.switchCache(cacheFilename, false);
                        }
                    }
                } else {
                    // With no map open yet, nothing needs saving, so the shared map is loaded
                    // directly.
                    cache.switchCache(cacheFilename, false);
                }
            }
            // Merge this player's own cache file into the shared one, unless it is known to be missing
            final AudioCacheService loaderCache = cacheService;
            final String expandedFilename = "Audioplayer_1591351971_2760e591aa_cache.dat";
            if (expandedFilename.length() > 0) {
                boolean notFound = false;
                // The cache service keeps a flag under "notfound_" followed by the file name, here
                // "notfound_Audioplayer_1591351971_2760e591aa_cache.dat". When the flag is true
                // the merge is not attempted again.
                final SharedPreferences prefs = loaderCache.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_".concat(expandedFilename), false);
                }
                if (!notFound && !expandedFilename.equals(loaderCache.currentFilename)) {
                    // Asks the loader service to merge the named per-player file into the open
                    // map, with the merge-and-delete extra set to true. Nothing is sent when that
                    // file is already the open map.
                    final Intent intent = new Intent(loaderCache, AudioCacheLoader.class);
                    intent.putExtra("com.ixlerel.dev519330.app772018.extra.FILENAME", expandedFilename);
                    intent.putExtra("com.ixlerel.dev519330.app772018.extra.MERGE_AND_DELETE", true);
                    loaderCache.startService(intent);
                }
            }
            // Now that the cache service exists, a sync can run. If the playlist is still null,
            // the task finds nothing to do.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the flags and the API reference are cleared here. onStop also nulls
            // cacheService when it unbinds.
            cacheApi = null;
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows the current time if timeVisible was true and hides it otherwise, then
        // flips the flag, so successive ticks alternate. The first tick hides it because the flag
        // starts false. stopBlinking forces the view visible again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position into the seek bar and time label. A position of -1 from the
        // service shows "0:00".
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The chain reposts itself only while the service reports playing, so it ends
                    // by itself after a pause or stop. refreshPlayerUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

	/**
	 * Wires the controls and restores any saved state. The playlist is then obtained in one of
	 * three ways: through the manager when it is expandable, from resource arrays otherwise, or by
	 * waiting for a manager job already running. Theme colors are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Get the local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set activity title
        setToolbarTitle(R.string.Audioplayer_1591351971_2760e591aa_activity_title);
        // Inflate the controls container view stub
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            // Hide the stub if nothing was inflated
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play button control
        if (playButton == null) {
            // Cached in a field. updatePlayPauseButtons repeats the lookup if the field is still
            // null.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        // Pause button control
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        // Previous button control
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        // Next button control
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        // Shuffle button control
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
        // Repeat button control
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }
        // Initialize the layout manager
        recyclerView = findViewById(R.id.recycler);
        // Changes to the adapter's contents do not change the list's own size, so the list can
        // skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		// Get the application name to use when constructing the text for Share
        if (appNameRes == -1) {
        	appNameRes = AppLabelProvider.getAppNameRes(this);
        }
		// Initialize any saved instance state variables to restore a previous configuration
		boolean needFetchTrackInfo = false;
		// These keys must match the ones written in onSaveInstanceState. A non-null
		// GettingTrackInfo item means a track-info fetch was still running when the state was
		// saved.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			needFetchTrackInfo = pendingItem != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackYear = savedInstanceState.getString("TrackInfoYear");
        	trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last title back at once, before any service connection can refresh it.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        // See if we were provided an extra telling us which track to start playing immediately
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no automatic start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // If we are not already loading or expanding the playlist, see if we need to start the PlaylistManager to load or expand it
        autoPlayPending = false;
		// When the manager is already loading or expanding, its PLAYLIST_LOADED or
		// PLAYLIST_EXPANDED broadcast will deliver the playlist. No second request is started
		// then.
		if (!Audioplayer_1591351971_2760e591aa_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check whether this playlist can be expanded and saved
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
			    needRefreshAction = true;
				// Allow a saved playlist up to a day old unless track info is being shown or fetched
				startPlaylistLoad((!showingTrackInfo && !needFetchTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			// Otherwise build the playlist from the resource arrays
			else {
			    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			    // The same path is given to the skeleton playlist in expandPlaylist, so the two
			    // sources describe the same playlist.
			    builder.path = "Audioplayer_1591351971_2760e591aa/playlist_2";
			    builder.status = Playlist.PlaylistBuilder.Status.BUILDING;
			    Resources res = getResources();
			    String[] tracksFileInAssets = res.getStringArray(R.array.Audioplayer_1591351971_2760e591aa_track_files);
			    String[] tracksTitles = res.getStringArray(R.array.Audioplayer_1591351971_2760e591aa_track_titles);
			    String[] tracksDescriptions = res.getStringArray(R.array.Audioplayer_1591351971_2760e591aa_track_descriptions);

			    String[] tracksTypes = res.getStringArray(R.array.Audioplayer_1591351971_2760e591aa_track_types);
			    builder.items = null;
			    builder.status = Playlist.PlaylistBuilder.Status.BUILDING;
			    // The labelled block lets a CANCELLED status jump past the timestamp and the
			    // COMPLETE status. In this synchronous loop nothing else changes the status, so
			    // all items are added.
			    build: {
			        // All four arrays must exist and have equal lengths. For example, with 5 files
			        // and 4 titles the check fails, items stays null, and the playlist is still
			        // marked COMPLETE with no tracks.
			        if (tracksFileInAssets != null && tracksTitles != null && tracksDescriptions != null && tracksTypes != null
			                && tracksFileInAssets.length == tracksTitles.length && tracksFileInAssets.length == tracksDescriptions.length
			                && tracksFileInAssets.length == tracksTypes.length) {
			            builder.items = new ArrayList<>(tracksFileInAssets.length);
			            for (int i = 0; i < tracksFileInAssets.length; i++) {
			                if (builder.status == Playlist.PlaylistBuilder.Status.CANCELLED) {
			                    break build;
			                }
			                // Enum.valueOf throws IllegalArgumentException if a type string is not
			                // exactly the name of an AudioItem.Type constant.
			                final AudioItem.Type type = AudioItem.Type.valueOf(tracksTypes[i]);
			                final AudioItem.Builder itemBuilder = new AudioItem.Builder();
			                itemBuilder.uri = tracksFileInAssets[i];
			                itemBuilder.title = tracksTitles[i];
			                itemBuilder.description = tracksDescriptions[i];
			                itemBuilder.type = type;
			                builder.items.add(itemBuilder.build());
			            }
			        }
			        builder.timestamp = System.currentTimeMillis();
			        builder.status = Playlist.PlaylistBuilder.Status.COMPLETE;
			    }
			    builder.loadType = Playlist.LoadType.AUTOMATIC;
			    // Modes are taken from the stored preferences first, so the user's last choice
			    // carries over to a freshly built playlist.
			    builder.shuffleMode = getShuffleMode();
			    builder.repeatMode = getRepeatMode();
			    // The playlist id is this activity's class name. expandPlaylist uses the same id.
			    builder.id = getClass().getName();
			    playlist = builder.build();
			    // The service may not be bound yet. In that case an automatic start waits until
			    // playerConnection runs.
			    refreshPlaylistView();
			}
		}
		else {
		    // If this is the first time this activity instance is created, we MAY need to expand the playlist
		    if (savedInstanceState == null) {
		        // Only a first creation decides this here. On recreation the values come from the
		        // saved state read above.
		        playlistExpandable = Playlist.isExpandable(this);
		        needRefreshAction = playlistExpandable;
		    }
		    // If the PlaylistManager is already expanding this playlist, we need to start the refresh button's rotation
		    if (Audioplayer_1591351971_2760e591aa_PlaylistManager.isExpanding(this)) {
		        // The menu does not exist yet during onCreate, so this only sets
		        // startProgressWhenReady, and onCreateOptionsMenu starts the animation later.
		        startRefreshAnimation();
		    }
		}
		// Makes the hardware volume keys change the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
		    // Stored in displayRotation, which stays -1 if no display is returned.
		    displayRotation = display.getRotation();
		}
	    // Color.WHITE is the value that applyThemeColors treats as no tint, so theme-derived
	    // colors are used until onToolbarSwatchReady supplies real ones.
	    applyThemeColors(Color.WHITE);
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// The controls are refreshed first, so they match the service before the playlist is
			// reconciled.
			refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
			if (playlist != null) {
			    if (audioService != null) {
			    	Playlist list = audioService.getPlaylist();
                    // An idle service with no playlist or an empty one is given this screen's
                    // playlist. The error count and the paused-by-user flag are reset with it.
                    if (list == null || list.size() == 0) {
                    	audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
    					audioService.setPausedByUser(false);
                    } else {
                        // If the service already plays the same playlist, this screen adopts the
                        // service's instance, so the current index and modes are shared. A
                        // different playlist in the service is left alone.
                        if (playlist.isSame(list)) {
                            playlist = list;
                            audioService.errorCount = 0;
                            audioService.setPausedByUser(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(list);
                            }
                        }
                    }
                    // An explicit track index takes priority over a pending first-track start.
                    // Both are cleared, so a later reconnection does not restart playback.
                    if (autoPlayTrack >= 0) {
        				playTrackAt(autoPlayTrack);
        				autoPlayTrack = -1;
        				autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
			    }
			}
			// Refreshed here because the modes can come from the service when no preferences or
			// playlist exist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's playlist, so
			// another player's events never touch these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.ixlerel.dev519330.app772018.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.ixlerel.dev519330.app772018.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev519330.app772018.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Paused:
				    updatePlayPauseButtons(false);
					startBlinking();
					break;
				case Playing: {
                    refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}
				case Preparing:
					if (audioService != null) {
						// While preparing, the title shows the service's now-playing text and the
						// progress restarts from zero.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
					    seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// After a stop the title is blanked, unless it shows the no-track placeholder,
					// which stays.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Each state change redraws the whole list so the per-track state shown by the
				// adapter follows the player.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev519330.app772018.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					final int position = intent.getIntExtra("com.ixlerel.dev519330.app772018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.ixlerel.dev519330.app772018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ixlerel.dev519330.app772018.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track placeholder. If the service has stopped and
				// the title is not the placeholder, the text is blanked instead, so the title
				// stays empty after a stop.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if (!"com.ixlerel.dev519330.app772018.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlerel.dev519330.app772018.broadcast.ERROR".equals(action)) {
				final String msg = intent.getStringExtra("com.ixlerel.dev519330.app772018.extra.ERROR_MESSAGE");
				// An error without a message leaves the current title as it is.
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Receives Playlist events sent via broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Replaces the playlist with the manager's full one after a load or an expansion. A failed
		 * load triggers an expansion, and an expansion error stops the refresh animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			    // Check if we are playing this playlist before changing to the loaded one
				// NOTE: We need to check this before changing any settings on the new Playlist
			    final boolean playingThis = audioService != null &&
			            (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
			    // Get the shuffle and repeat modes
			    final Playlist.RepeatMode repeatMode = getRepeatMode();
			    final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			    // Get the full playlist to replace the one we got initially (maybe incomplete) when this Activity was created
			    final Playlist fullPlaylist = Audioplayer_1591351971_2760e591aa_PlaylistManager.getCurrentPlaylist();
			    if (fullPlaylist != null) {
			        playlist = fullPlaylist;
			        playlist.repeatMode = repeatMode;
			        playlist.shuffleMode = shuffleMode;
			        // Update the Service with the new playlist
			        syncPlaylistWithService(playlist);
			        startCacheSync();
			        refreshPlaylistView();
			        updateShuffleIndicator(getShuffleMode());
			        updateRepeatIndicator(getRepeatMode());
				    // Only the loaded path saves the playlist from here. An expansion is saved by
				    // the manager itself through the SAVE_AFTER_EXPANDING extra.
				    savePlaylistToFile();
                    // If we are either playing this playlist or NOT playing anything at all, we need to
                    // set up the Service again with the current playlist reference
			        if (playingThis) {
			            audioService.setPlaylist(playlist);
			            audioService.errorCount = 0;
			        }
				    // Refresh the player controls with the audio service's state
				    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
			    }
			} else if ("com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			    // If no saved playlist was loaded, start the service to expand this playlist in the background
				// The activity will be notified with a PLAYLIST_EXPANDED broadcast
			    expandPlaylist();
			} else if ("com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			    // Check if we are playing this playlist before changing to the expanded one
				// NOTE: We need to check this before changing any settings on the new Playlist
			    final boolean playingThis = audioService != null &&
			            (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
			    // Get the shuffle and repeat modes
			    final Playlist.RepeatMode repeatMode = getRepeatMode();
			    final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			    // Get the full playlist to replace the one we got initially (maybe incomplete) when this Activity was created
			    final Playlist fullPlaylist = Audioplayer_1591351971_2760e591aa_PlaylistManager.getCurrentPlaylist();
			    if (fullPlaylist != null) {
			        playlist = fullPlaylist;
			        playlist.repeatMode = repeatMode;
			        playlist.shuffleMode = shuffleMode;
			        // Update the Service with the new playlist
			        syncPlaylistWithService(playlist);
			        startCacheSync();
			        refreshPlaylistView();
			        updateShuffleIndicator(getShuffleMode());
			        updateRepeatIndicator(getRepeatMode());
                    // If we are either playing this playlist or NOT playing anything at all, we need to
                    // set up the Service again with the current playlist reference
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
			    }
			    // The refresh animation stops even when no expanded playlist is available.
			    stopRefreshAnimation();
			} else if (!"com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			        && "com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra uses the PlaylistManager prefix without the activity name.
				// valueOf throws if the string is not a PlaylistStatus name.
				final String statusString = intent.getStringExtra("com.ixlerel.dev519330.app772018.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

    /**
	 * Receives responses from cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * The cache service's loaded broadcast means the cache map is ready, so the cache states
		 * can be synced now.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// The cache map has loaded
			startCacheSync();
		}
	}

    // Brings the cache states in line with the files and the player, once playlist and cache service are there
    private void startCacheSync() {
        // The sync needs the bound cache service. Without it, nothing starts.
        if (cacheService == null) {
            return;
        }
        if (cacheSyncTask != null) {
            // cancel(true) marks the old task cancelled. Its loops check isCancelled and its
            // onPostExecute returns early, so only the newest task updates the list.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads and writes all activity state through this field.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
	 * Receives SetRingtoneService events sent via broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.ixlerel.dev519330.app772018.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlerel.dev519330.app772018.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

    /**
	 * Handles scanning of the audio cache for media items whose state no longer matches their files or playback.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * The activity whose playlist and services the task reconciles. doInBackground runs off
		 * the main thread and returns whether any cache entry changed, and onPostExecute then
		 * redraws the list on the main thread.
		 */
		Audioplayer_1591351971_2760e591aa activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... dummy) {
		    final Playlist list = activity.playlist;
		    boolean changed = false;
			if (list != null && activity.cacheService != null) {
				boolean storageIsMounted = false;
				final String state = Environment.getExternalStorageState();
				// Read-only storage still counts as mounted, because the sync only checks whether
				// files exist.
				if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					storageIsMounted = true;
				}
				final boolean autoCache = AutoCacheSettings.isEnabled();
				// With a bound player service, the sync also fixes the playing-state entries.
				// Without one, only the pinned and downloaded entries are checked against their
				// files.
				if (activity.audioService != null) {
					// When another playlist is playing, a placeholder item stands in for the
					// playing item, so no track of this playlist is treated as current.
					final boolean playingThis = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem playingItem;
					if (playingThis) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.uri;
							boolean isPlaying;
							if (playingItem != null && item.uri != null && playingItem.uri != null) {
							    // Compare file names rather than full paths
                                isPlaying = AudioItem.getFileName(item.uri).equalsIgnoreCase(AudioItem.getFileName(playingItem.uri));
                            } else {
                                isPlaying = false;
                            }
							if (activity.cacheService.hasItem(key)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								// A pinned entry whose file is gone, or whose storage is
								// unmounted, is unpinned. A downloaded entry that is not pinned is
								// pinned when its file exists and reset to NONE when it does not.
								if (cacheItem.pinned) {
									if (!(storageIsMounted && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemPinned(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageIsMounted && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemPinned(key, true);
									} else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-caching on, queued entries are passed to the cache
								// service's download, but only for downloadable tracks that are
								// not live streams.
								if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThis || !isPlaying)) {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry takes STREAMING or PLAYING while the
							// service plays, or PAUSED while it is paused. If the service is doing
							// neither, the entry is left as it is.
							if (playingThis && isPlaying) {
								final CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
								    if (!activity.audioService.isPaused()) {
								        continue;
								    }
								    playState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(key, playState);
								changed = true;
							}
						}
					}
				} else {
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.uri;
							if (activity.cacheService.hasItem(key)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								if (cacheItem.pinned) {
									// A pinned entry with its file present needs no change. Any
									// other pinned entry is unpinned and marks the result as
									// changed.
									if (storageIsMounted && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemPinned(key, false);
								} else {
									// Only downloaded entries are checked against their files.
									// Every other unpinned state is skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageIsMounted && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemPinned(key, true);
									} else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A task cancelled by a newer sync or by onStop must not redraw the list.
			if (isCancelled()) {
				return;
			}
			if (changed) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

    private View trackInfoView;
	/**
	 * Restored into the info dialog's ScrollView after it is laid out, and saved across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The track whose info is being fetched. A non-null value makes onPrepareDialog for dialog 3
	 * start a fetch, and it is saved as a Parcelable.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. The progress dialog's cancel and onDestroy cancel it.
	 */
	MetadataTask metadataTask;
	/**
	 * A stream URL whose info fetch failed before. Matching URLs are not fetched again. Declared
	 * volatile, so a write from any thread is seen by the next read.
	 */
	volatile String lastBadUrl;
	boolean showingTrackInfo;

	@Override
	public void onDestroy() {
		// Any running info fetch is cancelled and its reference dropped before the activity goes
		// away.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1591351971_2760e591aa_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// The helper decides from this activity and the given theme name whether a parent screen
		// can be reached.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * Counterpart of onStop. It binds both services and registers the four local receivers, each
     * only if not already present, so repeated starts never register twice.
     */
    @Override
	public void onStart() {
    	super.onStart();
		// Set the default player type
        playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Initialize the audio service
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
        	// The START action and player type 0 go with the binding. BIND_AUTO_CREATE creates the
        	// service if needed. The connection arrives later, so audioService stays null until
        	// then.
        	final Intent intent = new Intent("com.ixlerel.dev519330.app772018.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.ixlerel.dev519330.app772018.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Initialize the cache service
        if (!cacheBound) {
            // True here only means the bind was requested. cacheService stays null until
            // cacheConnection runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
		// Initialize the audio receiver
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlerel.dev519330.app772018.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev519330.app772018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev519330.app772018.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev519330.app772018.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev519330.app772018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		// Initialize the set ringtone receiver
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev519330.app772018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev519330.app772018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null) {
            	broadcastManager.registerReceiver(ringtoneReceiver, filter);
        	}
        }
		// Initialize the playlist receiver
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            // The cache receiver listens for the map-loaded broadcast only.
            final IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Refresh the player controls
        refreshPlayerUi();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// The item whose fetch was in progress is saved, so onCreate can show the progress dialog
		// again and restart the fetch.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// saved value is the last one recorded.
		if (showingTrackInfo && trackInfoView != null) {
			final View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marks that a configuration change is retaining this instance. onPause clears the flag
    	// again.
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onPause() {
    	super.onPause();
		// Save the index where we should start the next time the activity instance is shown
		saveListPosition();
		retainingInstance = false;
	}

    @Override
	public void onResume() {
		super.onResume();
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	public void onStop() {
    	super.onStop();
     	if (playlistExpandable) {
     		// The playlist is saved only while the manager is not already saving or expanding it,
     		// because an expansion saves its own result.
     		if (!Audioplayer_1591351971_2760e591aa_PlaylistManager.isSavingOrExpanding(this)) {
     			savePlaylistToFile();
     		}
     	}
		if (cacheSyncTask != null) {
			// Cancelled here because the cache service is unbound just below.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        // Both flags are reset, so the next onStart binds again. A bind still pending is undone too.
        if (serviceBound || serviceBinding) {
        	unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // With cacheService null, startCacheSync returns at once until the next bind.
            cacheService = null;
        }
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
		// The cached views are dropped. refreshPlayerUi and setTrackTitle look them up again.
		titleView = null;
		seekBar = null;
		// A refresh still running after the stop is shown again by the expandPlaylist call in
		// onRestart.
		stopRefreshAnimation();
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the checked state of shuffle modes
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                final int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        // Update the checked state of repeat modes
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The off item is the default for any repeat mode other than ONE_TRACK and
                // ALL_TRACKS.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (item != null) {
            		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    		item.setIcon(R.drawable.ic_share_black_24dp);
            	}
            }
        } else {
        	menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady) {
	        	startRefreshAnimation();
	        }
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Content ads are loaded again when the delayed ad-load callback arrives.
		AdLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	break;
        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	break;
        case R.id.repeat_mode_off:
            // Repeat changes from the menu need a playlist. Without one, the item goes on to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.refresh:
        	// The scroll position is stored before the expansion replaces the playlist and redraws
        	// the list.
        	saveListPosition();
            expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
        	handled = true;
        	break;
        case R.id.share:
			// The share text is built in priority order. First comes the service's now-playing
			// text plus the item's web link, joined with a space. Next is the playlist's current
			// item. Last is the listening_to text with the app's name.
			final String text;
			String detailsText = "";
            if (audioService != null && audioService.isPrepared()) {
            	final String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    detailsText = getString(R.string.listening_to, nowPlaying);
                }
            	final AudioItem currentItem = audioService.getCurrentItem();
            	if (currentItem != null && currentItem.hasWebLink()) {
            		if (detailsText.length() > 0) {
            			detailsText += " ";
            		}
            		detailsText += currentItem.uri;
            	}
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // getArtistOrDescription wraps a non-empty result in the listening_to string.
                detailsText = getArtistOrDescription(playlist.getCurrentItem());
            }
            if (detailsText.length() == 0) {
                final String appName = AppLabelProvider.getAppName(this, appNameRes);
                detailsText = getString(R.string.listening_to, appName);
            }
            text = detailsText;
            final Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(send);
        	handled = true;
        	break;
        case R.id.stop:
            if (audioService != null) {
            	// Stop is sent to the service as a start command carrying its stop action.
            	final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            	startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }
        if (handled) {
    		return true;
    	} else {
    		return super.onOptionsItemSelected(item);
    	}
    }

    @Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this screen's playlist to the service and starts its current index,
				// or index 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlerel.dev519330.app772018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlerel.dev519330.app772018.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When this playlist is playing, the service moves to the previous track. Otherwise
			// only the playlist's selection moves and the list is redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. The repeat indicator
			// cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its own
			// toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		switch (groupId) {
		// Ringtone
		case 1:
			if (ringtoneEnabled) {
                // Ringtone-type actions check the write-settings permission first and the storage
                // permission second. The group number also serves as the permission request code.
                if (canWriteSettings()) {
                    handleStoragePermission(1, index);
                } else {
                    handleWriteSettingsPermission(1, index);
                }
			}
			break;
		// Notification sound
		case 2:
			if (notificationEnabled) {
                if (canWriteSettings()) {
                    handleStoragePermission(2, index);
                } else {
                    handleWriteSettingsPermission(2, index);
                }
			}
			break;
		// Alarm sound
		case 3:
			if (alarmEnabled) {
                if (canWriteSettings()) {
                    handleStoragePermission(3, index);
                } else {
                    handleWriteSettingsPermission(3, index);
                }
			}
			break;
		// Track info
		case 6:
		    if (playlist != null) {
		        final AudioItem track = playlist.getItem(index);
		        if (track != null) {
		            // Dialog 3 is the progress dialog. Its onPrepareDialog starts the fetch for
		            // pendingItem and later replaces it with dialog 2.
		            pendingItem = track;
		            showDialog(3);
		        }
		    }
			break;
		// Share
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				String detailsText;
				int messageRes;
				if (playlist != null) {
					final AudioItem track = playlist.getItem(index);
					if (track != null) {
					    // If the track yields no text, the share falls back to the listening_to
					    // text with the app's name.
					    detailsText = getArtistOrDescription(track);
		                if (detailsText.length() == 0) {
		                    detailsText = getString(R.string.listening_to, AppLabelProvider.getAppName(this, appNameRes));
		                }
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, detailsText);
					} else {
						messageRes = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
					}
				} else {
					messageRes = R.string.error_no_playlist;
					Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
		            startActivity(intent);
				}
			}
			break;
		// Download to the cache and play when done
		case 11:
			if (playlist != null) {
				final AudioItem track = playlist.getItem(index);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from NotificationIds.next().
					// With flag 0, the platform would hand back an existing matching PendingIntent
					// with its old extras instead of creating a new one.
					final int notificationId = NotificationIds.next();
					final Playlist localList = playlist;
					final String localTitle = track.title;
					final Intent cacheIntent = new Intent("com.ixlerel.dev519330.app772018.audio.action.PLAY", null, this, AudioService.class);
					cacheIntent.putExtra("com.ixlerel.dev519330.app772018.extra.TRACK_INDEX", index);
					cacheIntent.putExtra("com.ixlerel.dev519330.app772018.extra.PLAYER_TYPE", 0);
					if (localList != null) {
						cacheIntent.putExtra("com.ixlerel.dev519330.app772018.extra.PLAYLIST_ID", localList.id);
					}
					cacheIntent.putExtra("com.ixlerel.dev519330.app772018.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591351971_2760e591aa_PlaylistManager.getPrefix());
					if (localTitle != null && !localTitle.isEmpty()) {
						cacheIntent.putExtra("com.ixlerel.dev519330.app772018.extra.TITLE", localTitle);
					}
					// The play intent also carries a pending intent that reloads this playlist
					// from its JSON file through the manager, for use when playback starts later.
					final Intent loadServiceIntent = Audioplayer_1591351971_2760e591aa_PlaylistManager.createLoadIntent(this, "Audioplayer_1591351971_2760e591aa_playlist.json");
					final PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.next(), loadServiceIntent, 0);
					cacheIntent.putExtra("com.ixlerel.dev519330.app772018.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					final PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, cacheIntent, 0);
					if (pendingIntent != null) {
						// A bound cache service starts the download directly with the play intent.
						// Otherwise the cache service is started with a DOWNLOAD intent that
						// carries the same pending intent as its autoplay intent.
						if (cacheService != null) {
							cacheService.startDownload(track.uri, false, true, pendingIntent);
						} else {
							final Intent startIntent = new Intent("com.ixlerel.dev519330.app772018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.ixlerel.dev519330.app772018.extra.FROM_URI", track.uri);
							startIntent.putExtra("com.ixlerel.dev519330.app772018.extra.AUTOPLAY", true);
							startIntent.putExtra("com.ixlerel.dev519330.app772018.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(startIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						int errorRes = R.string.error_unable_to_start_audio_service;
						Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Download to the cache
		case 12:
			if (playlist != null) {
				final AudioItem track = playlist.getItem(index);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Without a bound cache service, the download is requested by starting the
					// service with AUTOPLAY false.
					if (cacheService == null) {
						final Intent downloadIntent = new Intent("com.ixlerel.dev519330.app772018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ixlerel.dev519330.app772018.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.ixlerel.dev519330.app772018.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						cacheService.download(track.uri);
					}
				}
			}
			break;
		// Cancel a queued or running download
		case 13:
			if (playlist != null && cacheService != null) {
				final AudioItem track = playlist.getItem(index);
				if (track != null) {
					final AudioCacheService cache = cacheService;
					final String uri = track.uri;
					if (cache.cacheMap != null && uri != null && uri.length() > 0) {
						final CacheItem.CacheState state = cache.cacheMap.getState(uri);
						// A cancel is sent only for a queued or running download. The downloader
						// service gets the URI, the current time and the cache file that is open.
						if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
							final Intent cancelIntent = new Intent("com.ixlerel.dev519330.app772018.FileDownloader.action.CANCEL", null, cache.getApplicationContext(), FileDownloader.class);
							cancelIntent.putExtra("com.ixlerel.dev519330.app772018.extra.FROM_URI", uri);
							cancelIntent.putExtra("com.ixlerel.dev519330.app772018.extra.TIMESTAMP", System.currentTimeMillis());
							cancelIntent.putExtra("com.ixlerel.dev519330.app772018.extra.AUDIO_CACHE_FILENAME", cache.currentFilename);
							cache.startService(cancelIntent);
						}
					}
				}
			}
			break;
		// Play
		case 14:
		// Play and resume both go through playTrackAt, which sets the index and starts the
		// service's play action.
		case 15:
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause
		case 16:
			// Pause and stop act only when the service plays this playlist and the chosen index is
			// its current track.
			if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(index)) {
				audioService.errorCount = 0;
				audioService.setPausedByUser(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// Stop
		case 17:
			if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(index)) {
				audioService.errorCount = 0;
				audioService.setPausedByUser(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// Reset the saved progress
		case 18:
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				boolean playingThisTrack = playlist.isSame(audioService.getPlaylist());
                // For the current track of a playing playlist, the player seeks to 0 and the
                // stored progress is cleared. For any other track, only the stored progress is
                // cleared, and only when the cache service is bound.
                if (playingThisTrack && playlist.isCurrent(index)) {
                    audioService.errorCount = 0;
                    audioService.setPausedByUser(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(index), 0);
                    }
                    refresh = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(index), 0);
                        refresh = true;
                    }
                }
                if (refresh) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
			}
			break;
		// Delete the cached file
		case 19:
			if (playlist != null) {
				final AudioItem track = playlist.getItem(index);
				if (track != null) {
					// Without a bound cache service, the delete goes through a started-service
					// intent with the DELETE action.
					if (cacheService == null) {
						final Intent deleteIntent = new Intent("com.ixlerel.dev519330.app772018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.ixlerel.dev519330.app772018.extra.FROM_URI", track.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteCached(track.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every listed group counts as handled, even when its feature flag blocked the action.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch(id) {
		// Track info
		case 2:
			// The inflated view is kept in a field, so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			dialog = builder.setView(trackInfoView)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Closing the info dialog by OK or by cancel clears the flag, so a recreation
                	// does not show the dialog again.
                	showingTrackInfo = false;
                }
	        })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                	showingTrackInfo = false;
                }
            })
			.create();
			break;
		// Waiting for track info
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels a running fetch and removes the
                    // dialog. When no fetch is running, the dialog is only cancelled.
                    if (metadataTask != null) {
                    	metadataTask.cancel(true);
                    	metadataTask = null;
                    	pendingItem = null;
						removeDialog(3);
                    }
                }
            });
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the track_has_no_title text instead.
					if (trackTitle != null && trackTitle.length() > 0) {
						titleText.setText(trackTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				// Each section's heading, divider line and text are shown together when its value
				// is non-empty and are all hidden otherwise. The same pattern repeats for album,
				// year, stream info and description.
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the dialog's layout, when the
							// content height is known and the saved offset can be reached.
							scroll.post(new Runnable() {
							    @Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
			    // A live stream gets a stream-info fetch, unless its URL equals the last failed
			    // one. Then an empty result is shown at once without fetching.
			    if (item.type.isLiveStream()) {
		    		if (isDifferentFromLastBad(item.uri)) {
		    			pendingItem = item;
		    			// The stream info listener hands the result to showTrackInfo and records a failed URL in lastBadUrl.
		    			final AudioResultSource task = new AudioResultSource(new Audioplayer_1591351971_2760e591aa_StreamInfoListener(this, item));
		    			metadataTask = task;
		    			task.execute(item.uri);
		    		} else {
		    			showTrackInfo(item, AudioResult.empty());
		    		}
			    }
			    else {
			        pendingItem = item;
			        final FileInfoListener listener = new FileInfoListener() {
                        @Override
                        public void onFileInfoFetched(final FileInfo info) {
                            metadataTask = null;
                            pendingItem = null;
                            // The dialog changes are posted through the activity's handler, so
                            // they run on the thread that created it.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackTitle = item.title;
                                        // If no file info is returned, the artist, album and year
                                        // become empty strings and those sections are hidden.
                                        trackArtist = info != null ? info.artist : "";
                                        trackAlbum = info != null ? info.album : "";
                                        trackYear = info != null ? info.year : "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
			        if (item.isAsset()) {
			            final AssetInfoTask task = new AssetInfoTask(listener);
			            metadataTask = task;
                        try {
                            final String assetName = item.uri;
                            final String folder = playlist.folder;
                            String fullPath;
                            // An asset inside a folder is opened as folder + "/" + name. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3". Without
                            // a folder, the name is opened as is.
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + assetName;
                            }
                            else {
                                fullPath = assetName;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed. The catch then shows the info dialog with the title and
                            // description only.
                            final AssetFileDescriptor afd = getAssets().openFd(fullPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
			        }
			        else {
    			        // A track that is not an asset is read from its uri.
    			        final FileInfoTask task = new FileInfoTask(listener);
                        metadataTask = task;
                        task.execute(item.uri);
			        }
			    }
			} else {
			    // With no pending item, as after a restore with nothing to fetch, the progress
			    // dialog is only removed.
			    if (handler != null) {
			        handler.post(new Runnable() {
		                @Override
		                public void run() {
		                    removeDialog(3);
		                }
		            });
			    }
			}
		}
	}

	/**
	 * Turns a stream-info result into the info dialog's fields and shows dialog 2 in place of the
	 * progress dialog. A null or empty result gives only the track's title and description.
	 * Otherwise the song title is appended after a blank line, and the stream figures fill the
	 * stream section.
	 */
	void showTrackInfo(final AudioItem item, final AudioResult result) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
                @Override
                public void run() {
                	removeDialog(3);
                	String metadata = "";
        			if (result == null || result == AudioResult.empty()) {
		                trackTitle = item.title;
		        		metadata = "";
        			}
        			else {
		        		final String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
	        			}
		        		// A non-zero status shows as online. The next lines add current and unique
		        		// listeners, peak, maximum and bitrate, one per line.
		        		metadata = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
		        		getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
		        		getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
		        		getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
		        		getString(R.string.metadata_bitrate, result.bitrate);
        			}
        			trackShoutcast = metadata;
        			// Stream results carry no artist, album or year, so those sections are hidden.
        			trackArtist = "";
        			trackAlbum = "";
        			trackYear = "";
        			trackDescription = item.description;
                	trackInfoScrollY = 0;
        			showingTrackInfo = true;
        			showDialog(2);
					isDifferentFromLastBad(item.uri);
                }
            });
		}
	}

	private void showToast(final String msg) {
		// Null or empty messages are ignored. Others replace the text of the reused toast and show
		// it.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private boolean isDifferentFromLastBad(String newUrl) {
	    // A null URL counts as not different, so a null stream URL is never fetched.
	    return newUrl != null && !newUrl.equals(lastBadUrl);
	}

    /**
     * Selects index in the playlist even without a service. Playback starts only when the adapter
     * returns an item for that index and the service is bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPausedByUser(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev519330.app772018.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView lets refreshPlayerUi overwrite the title with the new now-playing
			// text.
			titleView = null;
			// If the service is no longer bound, the same play intent is also used to bind again.
			// playerConnection then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
        }
    }

	/**
	 * Creates the list adapter on first use and updates its playlist afterwards. It then restores
	 * the scroll position and handles any pending automatic start.
	 */
	private void refreshPlaylistView() {
		// Initialize the adapter
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
    		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (adapter != null) {
    		    adapter.setPlaylist(playlist);
    		}
        }
		// Restore the position of the list
		restoreListPosition();
		// See if we need to auto-start the current or first track
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Attempt to see if we are playing this playlist already
                final boolean playingThis = playlist.isSame(audioService.getPlaylist());
                // An automatic start plays only if the service is stopped, or paused on another
                // playlist. Playback already running is left as it is, and the request is consumed
                // anyway.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Attempt to see if we are playing this playlist already
                final boolean playingThis = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to start, nothing is consumed. If the playlist or the service is
                // still null, the request waits for the next call or for playerConnection.
                return;
            }
            autoPlayPending = false;
        }
	}

	private void saveListPosition() {
		// Stores the first fully visible row, or 0 when there is none, together with the player
		// state and the current track, in this activity's own preferences file. commit writes
		// synchronously.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					final String KEY_PLAYER_STATE = "playerState";
					final String KEY_CURRENT_TRACK = "currentTrack";
					if (playlist != null) {
					    editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
					    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		int index = 0;
		// The stored row, 0 by default, becomes the scroll position, so the list reopens where it
		// was left.
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
			    layoutManager.scrollToPosition(index);
			}
		}
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// If the playlist is saved and updated periodically, expand or reload it
		if (playlistExpandable) {
			AdLoader.refresh();
			final PlaylistStatus status = Audioplayer_1591351971_2760e591aa_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

    /**
     * Gives the manager an empty playlist with this screen's path, id and modes, then asks it to
     * expand from the four resource arrays and save the result to the JSON file. The reply comes
     * as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
		final Intent intent = new Intent("com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1591351971_2760e591aa_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audioplayer_1591351971_2760e591aa/playlist_2";
		builder.loadType = Playlist.LoadType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

		Audioplayer_1591351971_2760e591aa_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixlerel.dev519330.app772018.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591351971_2760e591aa_track_files);
		intent.putExtra("com.ixlerel.dev519330.app772018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591351971_2760e591aa_track_titles);
		intent.putExtra("com.ixlerel.dev519330.app772018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591351971_2760e591aa_track_descriptions);
		intent.putExtra("com.ixlerel.dev519330.app772018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591351971_2760e591aa_track_types);
		intent.putExtra("com.ixlerel.dev519330.app772018.PlaylistManager.extra.FILENAME", "Audioplayer_1591351971_2760e591aa_playlist.json");
		intent.putExtra("com.ixlerel.dev519330.app772018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
    private int displayRotation = -1;

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A white primary color counts as no color, so the controls keep their background. The
        // secondary color is passed on, and applyThemeColors also treats white as no tint.
        if (primaryColor != Color.WHITE) {
            toolbarColor = primaryColor;
            final LinearLayout rootControlLayout = findViewById(R.id.music_controls);
            if (rootControlLayout != null) {
                rootControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
	}

	/**
     * Updates the music control colors from the given tint color, or from the
     * current toolbar theme when no tint color (-1) is given.
     */
    private void applyThemeColors(int tintColor) {
        // White stands for no tint. The text color then becomes the contrast color of the toolbar
        // theme, or keeps its previous value if the theme attribute is missing. The accent is that
        // text color blended with the theme color. Transport controls and times use the text
        // color, and the shuffle and repeat indicators start with the accent.
        if (tintColor == Color.WHITE) {
            // Tint colors were not available, so use text color from the current theme
            final int toolbarThemeRes = ScreenUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                tintColor = ScreenUtils.getContrastColor(ScreenUtils.getThemeColor(this, toolbarThemeRes));
                toolbarTextColor = tintColor;
            }
        }
        else {
            toolbarTextColor = tintColor;
        }
        toolbarAccentColor = toolbarTextColor;
        final int toolbarThemeRes = ScreenUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            toolbarAccentColor = ScreenUtils.blendColors(ScreenUtils.getThemeColor(this, toolbarThemeRes), toolbarTextColor);
        }
        final int textColor = toolbarTextColor;
        ImageView playIv = findViewById(R.id.play);
        if (playIv != null) {
            playIv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIv = findViewById(R.id.pause);
        if (pauseIv != null) {
            pauseIv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTv = findViewById(R.id.track_title);
        if (titleTv != null) {
            titleTv.setTextColor(textColor);
        }
        TextView current_tv = findViewById(R.id.time_current);
        if (current_tv != null) {
            current_tv.setTextColor(textColor);
        }
        ImageView prevIv = findViewById(R.id.prev);
        if (prevIv != null) {
            prevIv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIv = findViewById(R.id.next);
        if (nextIv != null) {
            nextIv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIv = findViewById(R.id.indicator_shuffle);
        if (shuffleIv != null) {
            shuffleIv.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIv = findViewById(R.id.indicator_repeat);
        if (repeatIv != null) {
            repeatIv.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total_tv = findViewById(R.id.time_total);
        if (total_tv != null) {
            total_tv.setTextColor(textColor);
        }
	}

	/***************************************************************************************************************************************/
	/*** Ringtone handling *****************************************************************************************************************/
	/***************************************************************************************************************************************/

	private void handleStoragePermission(int requestCode, int index) {
	    // Records the pending action and track. If storage permission is already granted, the
	    // ringtone is set at once and the record is cleared. Otherwise the request is made
	    // directly, or after a rationale dialog whose OK makes it. The answer arrives in
	    // onRequestPermissionsResult under the same code.
	    pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) { // These are the button ids
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(Audioplayer_1591351971_2760e591aa.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        // Check if the storage permission is granted
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously -- but didn't check the "Don't ask again" checkbox.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // Request permission. Callback is onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm, matching the
            // context-menu groups.
            switch (requestCode) {
                case 1: {
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If writing is now allowed and a
        // request is waiting, the storage step continues. If not, the waiting request is dropped.
        switch (requestCode) {
            // Returning from the write settings screen
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	    case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
	        break;
	    }
	    case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
	    }
	    case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
	    }
	    default:
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        break;
	    }
	    pendingRequestCode = -1;
        pendingTrackIndex = -1;
	}

	private boolean canWriteSettings() {
	    // Before API 23 writing system settings needs no runtime grant, so the check is skipped
	    // there.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        return Settings.System.canWrite(this);
	    } else {
	        return true;
	    }
	}

    /**
     * Records the waiting action and explains the need in a dialog. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     * Cancel or dismissal drops the request.
     */
    private void handleWriteSettingsPermission(int requestCode, int index) {
	    pendingRequestCode = requestCode;
	    pendingTrackIndex = index;
	    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) { // These are the button ids
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev519330.app772018"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
	    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
	 * not a live stream, and, for ringtones, that the device has telephony. Each failure shows its
	 * own toast. Only then is the setting service started with the item, the folder and the type.
	 */
	private void startSetRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
	        AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlerel.dev519330.app772018.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlerel.dev519330.app772018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlerel.dev519330.app772018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
	}

    private String getRingtoneTypeLabel(int type) {
        final int stringId;
        // Only the three RingtoneManager types used here have labels. Any other type throws
        // IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
        	stringId = R.string.ringtone;
        	break;
        case RingtoneManager.TYPE_NOTIFICATION:
        	stringId = R.string.notification_sound;
        	break;
        case RingtoneManager.TYPE_ALARM:
        	stringId = R.string.alarm_sound;
        	break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

	private boolean hasTelephony() {
		boolean hasTelephony = false;
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns
		// false.
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = true;
		}
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
    	final String state = Environment.getExternalStorageState();
    	// Unlike the cache sync, read-only storage counts as not mounted here.
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /***************************************************************************************************************************************/
	/*** Playlist handling *****************************************************************************************************************/
	/***************************************************************************************************************************************/

    @Override
	public void onTrackClick(int index) {
	    // Negative indices are ignored.
	    if (index < 0) {
	        return;
	    }
	    playTrackAt(index);
	    getEventName();
	    getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Group ids match the cases in onContextItemSelected and each entry's item id is the track
        // index. Download entries appear only for tracks not yet cached, and a cancel entry
        // replaces them during a queued or running download.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                    // Cache and playback entries, each offered where its handler can act
                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                        final CacheItem.CacheState state = cacheService != null && cacheService.cacheMap != null
                                ? cacheService.cacheMap.getState(item.uri) : CacheItem.CacheState.NONE;
                        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                        } else if (cacheService == null || !cacheService.isCached(item.uri)) {
                            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // current is true only with a bound service, so the audioService calls below
                    // run only then.
                    final boolean current = isPlayingThisPlaylist() && playlist.isCurrent(index);
                    if (current && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    } else if (current && audioService.isPaused()) {
                        menu.add(15, index, 0, R.string.audio_context_menu_resume);
                    } else {
                        menu.add(14, index, 0, R.string.audio_context_menu_play);
                    }
                    if (current && !audioService.isStopped()) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    }
                    // Reset progress is offered whenever the player service is bound, whether or
                    // not the track is current.
                    if (audioService != null) {
                        menu.add(18, index, 0, R.string.audio_context_menu_reset_progress);
                    }
                    if (cacheService != null && cacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete_cached);
                    }
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the check in startSetRingtone.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Builds the share text "title (artist, album, year)" followed by the link when the item has one
    private String getArtistOrDescription(AudioItem item) {
        // Builds the share text. Examples: title "Song" with artist "A" and year "2001" gives
        // "Song (A, 2001)". With album "B" only it gives "Song (B)". A track with a web link gets
        // " " plus its uri appended. A track without a title uses its uri alone.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty text stays empty, so that the callers fall back to the app's name.
        return text.length() == 0 ? text : getString(R.string.listening_to, text);
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // The manager loads the JSON file if it is younger than maxAgeMillis. A
        // PLAYLIST_NOT_LOADED reply makes the receiver expand the playlist instead.
        final Intent intent = new Intent("com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager.action.LOAD", null, this, Audioplayer_1591351971_2760e591aa_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev519330.app772018.PlaylistManager.extra.FILENAME", "Audioplayer_1591351971_2760e591aa_playlist.json");
        intent.putExtra("com.ixlerel.dev519330.app772018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager.action.SAVE", null, this, Audioplayer_1591351971_2760e591aa_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev519330.app772018.PlaylistManager.extra.FILENAME", "Audioplayer_1591351971_2760e591aa_playlist.json");
        // The manager saves its current playlist, so this screen's instance is set there before
        // the SAVE request.
        Audioplayer_1591351971_2760e591aa_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track selected when possible
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Compares the old playlist with the service's by identity, then field by field. When they
        // differ, the new playlist is handed over only if the service's playlist isSame the new
        // one. The service's current item is then looked up in it. For example, a service on index
        // 3 whose item now sits at index 5 gets index 5 selected.
        if (audioService != null && newPlaylist != null) {
            final Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                final Playlist old = playlist;
                boolean same = true;
                if (old != current) {
                    // instanceof is false only for a null old playlist, which then counts as
                    // different.
                    if (old instanceof Playlist) {
                        if (!EqualityUtils.equal(current.sourceName, old.sourceName) || !EqualityUtils.equal(current.id, old.id)
                                || !EqualityUtils.equal(current.loadType, old.loadType) || !EqualityUtils.equal(current.folder, old.folder)
                                || !EqualityUtils.equal(current.shuffleMode, old.shuffleMode) || !EqualityUtils.equal(current.loadState, old.loadState)
                                || !EqualityUtils.equal(current.repeatMode, old.repeatMode) || !EqualityUtils.equal(current.lastUpdated, old.lastUpdated)
                                || !EqualityUtils.equal(current.items, old.items) || !EqualityUtils.equal(current.shuffleOrder, old.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!current.isSame(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The stored index is kept only if it still points at the item the service is
                    // playing. Otherwise the playing item is searched by equals first and then by
                    // URI, ignoring case.
                    if (index == -1 || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem playing = audioService.getCurrentItem();
                        index = -1;
                        if (playing != null) {
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (playing.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                final String uri = playing.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If no match is found, the index stays -1 and the new playlist keeps its own
                    // selection.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's current playback state before it is handed
                // over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file of that name
        // in the service's cache directory.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    private SharedPreferences getModePreferences() {
        // A named preferences file, separate from the per-activity file used for the list
        // position.
        return getSharedPreferences("com.ixlerel.dev519330.app772018.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Whenever the preferences exist, the saved mode is non-null, because the default is OFF.
        // The playlist and service fallbacks apply only when no preferences are returned. An
        // unknown stored name makes valueOf throw.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getModePreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getModePreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to this playlist and, when one exists, to the service's playlist. SHUFFLE
        // reshuffles this playlist first.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this activity's shuffle order when it fits the service's playlist
                boolean copied = false;
                // The order is copied only if the service's playlist is empty or has as many items
                // as the order. Otherwise the service's playlist shuffles itself, for example when
                // this order has 10 entries and the service holds 12 items.
                if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored under PLAYLIST_MODE, so the next getShuffleMode and new playlists
        // pick it up.
        final SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, this playlist, the indicator and the stored REPEAT_MODE are all updated. A
        // toast follows only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Sequential uses the accent color, and shuffle uses the text color to show the mode
            // is on.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK switches to its own icon. ALL_TRACKS keeps the normal icon but uses the
            // text color, and OFF uses the accent color.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ScreenUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /***************************************************************************************************************************************/
	/*** Player controls *******************************************************************************************************************/
	/***************************************************************************************************************************************/

    private void refreshPlayerUi() {
        // The seek bar is looked up on every call. If it is missing, nothing is refreshed.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // When this playlist is playing, the controls follow the service. Otherwise they are reset
        // to an idle, disabled state with the no-track title.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only if no title view is cached, no text is known, or the
                // placeholder is shown, so an error message set earlier stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getCurrentPosition();
                final String currentTime;
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                final int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // The once-a-second updater restarts only while playing. It stops itself again
                // after a pause.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while this playlist plays. The time label
                    // follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The pause button is shown only while playing this screen's playlist. In every other case the
     * play button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again if onStop cleared it.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view is found, so later checks see the intended
        // text.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startBlinking() {
        // The running flag keeps a second call from posting the blink task again while it is
        // already scheduled.
        if (blinkTimer != null) {
            final BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    private void stopBlinking() {
        // The time view is forced visible, so a stop during the hidden phase never leaves it
        // hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation() {
        final boolean pending;
        // With the menu built, the refresh item's action view is expanded now. Otherwise the
        // request is kept in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Start once the refresh action has been created
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        // The action view collapses only if the item exists, and the deferred start is cleared in
        // either case.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
}
