/*
 * Robolectric tests drive the playlist manager service the way the player activity uses it.
 * Starting the activity queues manager intents. runManager then takes each one from the
 * application's started-service queue and runs onHandleIntent synchronously, and it picks up any
 * intents those handlers start on the next pass. Results are seen two ways: a shared-preferences
 * listener records each status string the manager writes, and a local broadcast receiver records
 * each broadcast's action suffix and STATUS extra. The tests check the saved JSON file, the
 * player's adapter titles, the refresh spinner, cancellation and Playlist's next/previous
 * stepping.
 */
package com.ixlerel.dev519330.app772018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix for actions and broadcasts. It ends with a dot, so dropping the last character gives
     * the preferences name used in listen, and appending "broadcast." gives the broadcast actions.
     */
    private static final String PM = "com.ixlerel.dev519330.app772018.Audioplayer_1591351971_2760e591aa.PlaylistManager.";
    /**
     * Prefix of the manager's extras, such as FILENAME and STATUS.
     */
    private static final String X = "com.ixlerel.dev519330.app772018.PlaylistManager.extra.";
    /**
     * Private file the manager saves the playlist to; saved and writeFile read and overwrite it
     * directly.
     */
    private static final String FILE = "Audioplayer_1591351971_2760e591aa_playlist.json";
    /**
     * The four titles the expanded playlist is expected to show, in this order.
     */
    private static final List<String> TITLES = Arrays.asList("Morning Tone", "Evening Tone", "Podcast Episode", "Elephant Radio");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each status string written to the manager's preferences, in order; startPlayer clears it.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Each received broadcast as its action suffix, plus ":STATUS" when the intent carries that
     * extra, e.g. "PLAYLIST_NOT_LOADED:NOT_FOUND".
     */
    private final List<String> broadcasts = new ArrayList<>();
    // Kept in a field: preferences hold their listeners weakly
    private final SharedPreferences.OnSharedPreferenceChangeListener statusListener = (prefs, key) -> statuses.add(prefs.getString(key, null));

    @Before
    public void listen() throws Exception {
        // The broadcast manager is a static singleton: drop the one of an earlier test, whose
        // receivers belong to its activities
        final java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The current playlist is static as well; without clearing it, a test would begin with the
        // playlist an earlier test expanded.
        Audioplayer_1591351971_2760e591aa_PlaylistManager.setCurrentPlaylist(null);
        // Robolectric matches a bind by its intent, so each intent here carries the component and
        // action of a binding, and it gets the binder of a freshly created real service.
        for (Intent bind : Arrays.asList(new Intent("com.ixlerel.dev519330.app772018.audio.action.START", null, app, AudioService.class),
                new Intent(app, AudioCacheService.class))) {
            final Class<? extends android.app.Service> type = bind.getComponent().getClassName().endsWith("AudioService") ? AudioService.class : AudioCacheService.class;
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), Robolectric.buildService(type).create().get().onBind(null));
        }
        app.getSharedPreferences(PM.substring(0, PM.length() - 1), 0).registerOnSharedPreferenceChangeListener(statusListener);
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + action);
        }
        // A filter matches only if it holds every category of the intent, so adding this one
        // admits broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String status = intent.getStringExtra(X + "STATUS");
                // Skips PM plus the 10 characters of "broadcast.", so PM +
                // "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
                broadcasts.add(intent.getAction().substring(PM.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private static void idle() {
        // Local broadcasts are delivered by a main-thread handler, so they reach the receiver only
        // after the main looper runs its queued messages.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The manager's worker, running one intent the app started
    private Audioplayer_1591351971_2760e591aa_PlaylistManager handle(Intent intent) {
        final Audioplayer_1591351971_2760e591aa_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1591351971_2760e591aa_PlaylistManager.class, intent).create().get();
        // The worker method runs directly on the test thread, so the intent is fully handled
        // before idle delivers its broadcasts.
        manager.onHandleIntent(intent);
        idle();
        return manager;
    }

    // The next intent the app started for the manager, or null
    private Intent next() {
        // Each call removes an intent from the started-service queue, so intents for other
        // services that come before a manager intent are dropped.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(Audioplayer_1591351971_2760e591aa_PlaylistManager.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    // Runs every manager intent the app starts, as the system would, until there are none
    private void runManager() {
        // Handling one intent can lead to more manager intents, so the loop repeats until the
        // queue holds none.
        for (Intent intent = next(); intent != null; intent = next()) {
            handle(intent);
        }
    }

    private ActivityController<Audioplayer_1591351971_2760e591aa> startPlayer() {
        // Cleared first so that both lists hold only what this start produces.
        statuses.clear();
        broadcasts.clear();
        // setup takes the activity through create, start, resume and visible; idle then delivers
        // what those steps posted.
        final ActivityController<Audioplayer_1591351971_2760e591aa> controller = Robolectric.buildActivity(Audioplayer_1591351971_2760e591aa.class).setup();
        idle();
        return controller;
    }

    private void close(ActivityController<Audioplayer_1591351971_2760e591aa> controller) {
        controller.pause().stop().destroy();
        // Any manager intents started while the activity shuts down run here, before a later start
        // reads the file.
        runManager();
    }

    private static List<String> titles(Audioplayer_1591351971_2760e591aa player) {
        final PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private JSONObject saved() throws Exception {
        // Parses the whole saved file as one JSON object; a missing or truncated file throws.
        return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
    }

    private void writeFile(String text) throws Exception {
        // Mode 0 is private, and it replaces any existing content.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void firstStartExpandsAndSavesAndTheNextStartLoadsTheFile() throws Exception {
        final ActivityController<Audioplayer_1591351971_2760e591aa> first = startPlayer();
        // The list stays empty until the manager has run.
        assertEquals(Arrays.asList(), titles(first.get()));
        runManager();
        // There is no file yet, so the load reports NOT_FOUND, and the playlist is then expanded
        // and saved.
        assertEquals(Arrays.asList("LOADING", "NOT_FOUND", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(TITLES, titles(first.get()));
        assertEquals(4, saved().getJSONArray("items").length());
        close(first);

        final ActivityController<Audioplayer_1591351971_2760e591aa> second = startPlayer();
        runManager();
        // The second start finds the file written moments ago, so it is FRESH and nothing is
        // expanded, though the playlist is saved again.
        assertEquals(Arrays.asList("LOADING", "FRESH", "SAVING", "SAVED"), statuses);
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(TITLES, titles(second.get()));
        final Playlist loaded = Audioplayer_1591351971_2760e591aa_PlaylistManager.getCurrentPlaylist();
        assertEquals(app.getFileStreamPath(FILE).getPath(), loaded.sourceName);
        assertEquals("Audioplayer_1591351971_2760e591aa/playlist_2", loaded.folder);
    }

    @Test
    public void aFileOlderThanADayIsStaleAndExpandedAgain() throws Exception {
        final ActivityController<Audioplayer_1591351971_2760e591aa> first = startPlayer();
        runManager();
        close(first);
        // One day (86,400,000 ms) plus one minute before now, so the file is just over a day old.
        final long old = System.currentTimeMillis() - 86400000L - 60000L;
        writeFile(saved().put("timestamp", old).toString());

        final ActivityController<Audioplayer_1591351971_2760e591aa> player = startPlayer();
        runManager();
        assertEquals(Arrays.asList("LOADING", "STALE", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", broadcasts.get(0));
        // After the re-expansion and save, the timestamp must be more than a day newer than the
        // old one.
        assertTrue(saved().getLong("timestamp") > old + 86400000L);
        assertEquals(TITLES, titles(player.get()));
    }

    @Test
    public void theExpandedPlaylistServesAPlayRequestWaitingForIt() {
        // Every media source reports a 60,000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        final AudioService audio = Robolectric.setupService(AudioService.class);
        final String x = "com.ixlerel.dev519330.app772018.extra.";
        final Intent load = Audioplayer_1591351971_2760e591aa_PlaylistManager.createLoadIntent(app, FILE);
        // A play request for the second track, carrying a PendingIntent that loads the saved file;
        // at this point there is no playlist for it to play.
        audio.onStartCommand(new Intent(audio.getPlayAction(), null, app, AudioService.class)
                .putExtra(x + "TRACK_INDEX", 1).putExtra(x + "TITLE", TITLES.get(1))
                .putExtra(x + "PLAYLIST_ID", Audioplayer_1591351971_2760e591aa.class.getName())
                .putExtra(x + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The load finds no file, so the request still has no playlist.
        runManager();
        // no saved playlist: the player expands it from the arrays
        startPlayer();
        runManager();
        // Once the player's expansion arrives, the waiting request has all four tracks and plays
        // the second.
        assertEquals(TITLES.size(), audio.getPlaylist().size());
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(TITLES.get(1), audio.getNowPlayingText());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerRunningUntilExpandedOrError() {
        final Audioplayer_1591351971_2760e591aa player = startPlayer().get();
        runManager();
        // The refresh item's expanded action view serves as the spinner.
        final MenuItem refresh = BaseScreensTest.toolbar(player.getWindow().getDecorView()).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        player.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // The tap queues an EXPAND intent; next removes it so that it can be handled here.
        final Intent expand = next();
        assertEquals(PM + "action.EXPAND", expand.getAction());
        broadcasts.clear();
        handle(expand);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TITLES, titles(player));

        // Another error leaves the spinner running; a failed expansion stops it
        player.onOptionsItemSelected(refresh);
        // A load with an empty FILENAME fails with an ERROR broadcast, and the spinner is expected
        // to keep running.
        handle(new Intent(PM + "action.LOAD").putExtra(X + "FILENAME", ""));
        assertTrue(refresh.isActionViewExpanded());
        // With the current playlist cleared, the EXPAND queued by the second tap is expected to
        // end in ERROR_EXPANDING, which stops the spinner.
        Audioplayer_1591351971_2760e591aa_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
        handle(next());
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), broadcasts);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void unreadableFileEmptyFilenameAndCancelGiveTheirStatuses() throws Exception {
        // Truncated JSON, so parsing fails.
        writeFile("{\"timestamp\": 1, \"items\": [");
        startPlayer();
        // Runs only the first manager intent, the load, so the statuses stop at ERROR_LOADING.
        handle(next());
        assertEquals(Arrays.asList("LOADING", "ERROR_LOADING"), statuses);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts);
        // The rest of the queue expands and saves, replacing the broken file with one that has a
        // current timestamp.
        runManager();
        assertTrue(saved().getLong("timestamp") > 1);

        broadcasts.clear();
        // An explicit load with an empty name reports a plain ERROR, not PLAYLIST_NOT_LOADED.
        handle(new Intent(PM + "action.LOAD").putExtra(X + "FILENAME", ""));
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), broadcasts);

        broadcasts.clear();
        final Intent load = Audioplayer_1591351971_2760e591aa_PlaylistManager.createLoadIntent(app, FILE);
        final Audioplayer_1591351971_2760e591aa_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1591351971_2760e591aa_PlaylistManager.class, load).create().get();
        // CANCEL is passed to onStartCommand, not to the worker, and both intents handled after it
        // are expected to report cancellation.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(load);
        manager.onHandleIntent(new Intent(PM + "action.EXPAND"));
        idle();
        // A cancelled expansion has no playlist, so the manager goes on to ERROR_EXPANDING too
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING", "ERROR:ERROR_EXPANDING"), broadcasts);
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        final String[] three = {"a", "b", "c"};
        // The same three strings fill three of the arrays, and the last array gives one track of
        // each source type.
        final Playlist list = builder.addTracks(three, three, three, new String[] {"ASSET", "URL", "LIVE_STREAM"}).build();
        final List<Integer> seen = new ArrayList<>();
        // Four steps forward and then four back, recording the index after each step, which shows
        // the behaviour at both ends.
        final Runnable nextAndPrevious = () -> {
            for (int i = 0; i < 4; i++) {
                list.next(Playlist.AdvanceMode.MANUAL);
                seen.add(list.getCurrentIndex());
            }
            for (int i = 0; i < 4; i++) {
                list.previous();
                seen.add(list.getCurrentIndex());
            }
        };
        // OFF and ONE_TRACK stop at the ends, ALL_TRACKS wraps round
        nextAndPrevious.run();
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // -1 puts the list before the first track, so the next MANUAL step lands on 0.
        list.setCurrentIndex(-1);
        nextAndPrevious.run();
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(-1);
        nextAndPrevious.run();
        // Worked: OFF gives 0,1,2,2 then 1,0,0,0; ONE_TRACK with a MANUAL advance gives the same;
        // ALL_TRACKS gives 0,1,2,0 then 2,1,0,2.
        assertEquals(Arrays.asList(0, 1, 2, 2, 1, 0, 0, 0, 0, 1, 2, 2, 1, 0, 0, 0, 0, 1, 2, 0, 2, 1, 0, 2), seen);

        // Shuffle: the current track first, then the shuffle order
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(1);
        list.shuffle();
        final List<Integer> order = new ArrayList<>(list.shuffleOrder);
        assertEquals(1, (int) order.get(0));
        assertTrue(order.containsAll(Arrays.asList(0, 1, 2)));
        seen.clear();
        nextAndPrevious.run();
        // The steps follow the order positions: forward to order[1] and order[2], where it stays;
        // back to order[1], then to 1 at the head, where it stays.
        assertEquals(Arrays.asList(order.get(1), order.get(2), order.get(2), order.get(2), order.get(1), 1, 1, 1), seen);
    }
}
