package com.ixlerel.dev519330.app772018;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. Clients bind it through LocalBinder and
 * drive it with the intents whose actions the get...Action methods return. Every change of state,
 * now-playing text, track or position, and every error, goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Playing,
        Paused,
        Preparing,
        Stopped
    }

    private static final String PREFIX = "com.ixlerel.dev519330.app772018.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** The shared audio cache map, the one the player switches the cache service to. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running instance, for the playlist callbacks that come from the PlaylistManager's worker thread. */
    private static volatile AudioService instance;

    /** Consecutive tracks that failed to play. The player resets it whenever it hands over a playlist. */
    int errorCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioItem currentItem;
    private int currentIndex = -1;
    private boolean prepared;
    private boolean streaming;
    private boolean pausedByUser;
    private String nowPlayingText = "";
    // A play request for a playlist the service does not hold yet. It is served when the
    // PlaylistManager reports that playlist loaded.
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;

    // Pauses for another app's sound and resumes afterwards, unless the user paused meanwhile.
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                if (state == PlaybackState.Paused && !pausedByUser) {
                    resume();
                }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (state == PlaybackState.Playing) {
                    pause();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, 0)];
        }
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A request for another playlist waits for that playlist to be loaded.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(findTrack(playlist, index, intent.getStringExtra(EXTRA_TITLE)));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                pause();
                pausedByUser = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // A list handed over while a track plays or is paused keeps that track current: at its index
    // where the item there is still that track, else where the list holds it, else none.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
            if (currentItem != null && state != PlaybackState.Stopped) {
                int index = AudioItem.same(playlist.getItem(currentIndex), currentItem) ? currentIndex : -1;
                for (int i = 0; index < 0 && i < playlist.size(); i++) {
                    index = AudioItem.same(playlist.getItem(i), currentItem) ? i : -1;
                }
                playlist.setCurrentIndex(index);
                currentIndex = playlist.getCurrentIndex();
            }
        }
    }

    public void setPausedByUser(boolean pausedByUser) {
        this.pausedByUser = pausedByUser;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True while the current track comes over the network rather than from the assets or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length in milliseconds, or -1 when no track is prepared or the stream has none. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Called by the PlaylistManager on its worker thread when it has loaded a saved playlist. */
    static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /** Called by the PlaylistManager on its worker thread when it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    private static void deliverPlaylist(final Playlist list) {
        final AudioService service = instance;
        if (service != null && list != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistAvailable(list);
                }
            });
        }
    }

    // Serves a play request that was waiting for this playlist
    private void onPlaylistAvailable(Playlist list) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(list.id) && list.size() > 0) {
            pendingPlaylistId = null;
            setPlaylist(list);
            errorCount = 0;
            play(findTrack(list, pendingIndex, pendingTitle));
        }
    }

    // The index of the titled track: the given index when its title matches or no title is given,
    // else the first track with that title, else the given index.
    private static int findTrack(Playlist list, int index, String title) {
        if (list != null && title != null) {
            final AudioItem item = list.getItem(index);
            if (item == null || !title.equals(item.title)) {
                for (int i = 0; i < list.size(); i++) {
                    if (title.equals(list.getItem(i).title)) {
                        return i;
                    }
                }
            }
        }
        return index;
    }

    // Play: resumes the current track when paused, keeps it when already playing, else starts the
    // given track. -1 starts the first track in play order.
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0 && currentItem != null && state != PlaybackState.Stopped) {
            index = currentIndex;
        } else if (index < 0) {
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceMode.MANUAL);
            index = playlist.getCurrentIndex();
        }
        if (index == currentIndex && AudioItem.same(playlist.getItem(index), currentItem) && state != PlaybackState.Stopped) {
            pausedByUser = false;
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;
        pausedByUser = false;
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : AudioItem.getFileName(item.uri));
        sendBroadcast("TRACK_CHANGED", EXTRA_TRACK_INDEX, index);
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            final String cachedPath = getCachedPath(item);
            streaming = false;
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                final String folder = playlist.folder;
                final AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onPlaybackError();
        }
    }

    // The file of the track in the shared audio cache, or null when it is not cached there
    private static String getCachedPath(AudioItem item) {
        final AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map != null && item.uri != null && map.isCached(item.uri)) {
            final String path = map.getFilePath(item.uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        errorCount = 0;
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        final int next = getAutomaticNext();
        if (next >= 0) {
            playTrack(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackError();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        sendBroadcast("POSITION_CHANGED", PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
    }

    // A track that cannot be played is reported. Playback goes on with the track that would come
    // after it, until as many tracks in a row as the playlist holds have failed; else it stops,
    // and the error is sent last so that it stays on the player's screen.
    private void onPlaybackError() {
        final Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_unable_to_play, currentItem.toString()));
        errorCount++;
        final int next = errorCount < playlist.size() ? getAutomaticNext() : -1;
        if (next >= 0 && next != currentIndex) {
            broadcastManager.sendBroadcast(intent);
            playTrack(next);
        } else {
            stop();
            broadcastManager.sendBroadcast(intent);
        }
    }

    // The track that follows the current one at its end: the same one for ONE_TRACK, else the
    // next in play order, wrapping round for ALL_TRACKS; -1 after the last one when repeat is OFF.
    private int getAutomaticNext() {
        if (playlist == null || playlist.size() == 0) {
            return -1;
        }
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        playlist.setCurrentIndex(currentIndex);
        playlist.next(Playlist.AdvanceMode.MANUAL);
        final int next = playlist.getCurrentIndex();
        return next != currentIndex || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS ? next : -1;
    }

    private void pause() {
        player.pause();
        setState(PlaybackState.Paused);
    }

    private void resume() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        final Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcast(String name, String extra, int value) {
        final Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra, value);
        broadcastManager.sendBroadcast(intent);
    }
}
