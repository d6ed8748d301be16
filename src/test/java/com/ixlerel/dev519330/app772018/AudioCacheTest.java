/*
 * Exercises the audio player's download cache end to end: a local HttpServer serves a fixed
 * 40000-byte body, and each test opens the player, picks entries from the context menu of the
 * track in row 2 and waits for the cache map, the files and local broadcasts to reach the expected
 * state. The test runs the services itself. start binds AudioService and AudioCacheService by
 * calling onBind and registering the binders, and pump delivers every other queued start to a
 * bound instance, or to one instance per class that is destroyed once it stops itself. waitFor
 * alternates pump with a condition check, and newProcess clears static state before and after each
 * test.
 */
package com.ixlerel.dev519330.app772018;

import static com.ixlerel.dev519330.app772018.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** The player's audio cache, driven through the track context menu against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The track in row 2; host and port match the server bound in setUp.
     */
    private static final String URI = "http://127.0.0.1:47321/audio/podcast_episode.wav";
    /**
     * A track that only a saved map names, so its state shows which map file was loaded.
     */
    private static final String OLD = "http://127.0.0.1:47321/audio/old.wav";
    /**
     * The map file the cache service saves and reloads.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * The player's own map file, which the first test expects to be merged into the cache map and
     * then deleted.
     */
    private static final String OWN = "Audioplayer_1591351971_2760e591aa_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from Random(7) in setUp, so each run serves the same bytes and a downloaded file can
     * be compared byte for byte.
     */
    private final byte[] body = new byte[40000];
    /**
     * Services bound in start, keyed by class name; pump hands their starts to these instances
     * instead of creating new ones.
     */
    private final Map<String, ServiceController<? extends Service>> bound = new HashMap<>();
    /**
     * Started services that are not bound, one instance per class, kept until pump sees them stop
     * themselves.
     */
    private final Map<String, ServiceController<? extends Service>> jobs = new HashMap<>();
    /**
     * For each job, the start id of the last intent it was given, which is the size of started at
     * that moment.
     */
    private final Map<String, Integer> lastStart = new HashMap<>();
    /**
     * Every start intent delivered, in order; its size right after an add is the start id of that
     * delivery.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * The intents used for binding; Robolectric also queues them as started, and pump skips them.
     */
    private final List<Intent> binds = new ArrayList<>();
    private HttpServer server;
    /**
     * Read by the server's handler thread, hence volatile, like slow and servedAll.
     */
    private volatile String type = "audio/wav";
    private volatile boolean slow;
    /**
     * Set by the server thread only after the whole response body was written.
     */
    private volatile boolean servedAll;
    private ActivityController<Audioplayer_1591351971_2760e591aa> player;
    private AudioCacheService cache;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Random(7).nextBytes(body);
        // Retries every 100 ms while the port is taken, and rethrows after about a hundred
        // attempts, roughly ten seconds.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47321), 0);
            } catch (BindException e) { // another run holds the sample's port for a moment
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
        server.createContext("/audio/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A slow answer announces and sends 100 copies of the body, 4,000,000 bytes with 20 ms
            // pauses, so it takes at least two seconds and a cancel can land mid-download.
            exchange.sendResponseHeaders(200, slow ? 100 * body.length : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < (slow ? 100 : 1); i++) {
                    out.write(body);
                    if (slow) Thread.sleep(20);
                }
                servedAll = true;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Stops at once without waiting for exchanges in progress.
        server.stop(0);
        newProcess();
    }

    // Statics outlive Robolectric's per-test app; a new process starts without them
    private void newProcess() throws Exception {
        jobs.clear();
        // LocalBroadcastManager keeps its singleton in the static mInstance field; clearing it
        // makes the next getInstance build a new one, so receivers registered in an earlier test
        // do not get this test's broadcasts.
        final java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        AudioCacheService.registerCacheMap(SHARED, null);
    }

    /**
     * Besides the download, checks that the player's own map file is merged and deleted at the
     * first start, and that a second start never again loads OWN.
     */
    @Test
    public void downloadCachesSavesLoadsAndMergesThePlayersFileOnce() throws Exception {
        final AudioCacheMap own = new AudioCacheMap();
        own.setStatus(OLD, STOPPED);
        own.save(app, OWN, null);
        final String saver = "com.ixlerel.dev519330.app772018.AudioCacheSaver";
        final List<String> saves = receive(saver + ".broadcast.SAVED", saver + ".broadcast.ERROR", saver + ".broadcast.CANCELLED");
        // True when every AudioCacheSaver start so far has been answered by one saved, error or
        // cancelled broadcast, e.g. two saver starts and two broadcasts.
        final BooleanSupplier savesDone = () -> saves.size() == started.stream().filter(i -> i.getComponent().getClassName().equals(saver)).count();
        start();
        // OWN being gone means the merge finished before the download begins.
        waitFor(() -> cache.cacheMap.getState(OLD) == STOPPED && !app.getFileStreamPath(OWN).exists());
        choose(R.string.audio_context_menu_download);
        // saves.size() > 0 keeps the check from passing before any saver ran, when zero starts
        // equal zero answers.
        waitFor(() -> cache.cacheMap.getState(URI) == DOWNLOADED && saves.size() > 0 && savesDone.getAsBoolean());
        final File file = new File(cache.getFilePath(URI));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(URI));
        assertTrue(app.getFileStreamPath(SHARED).exists());

        // The app ends and starts again: the map comes back from audio_cache.dat alone
        player.pause().stop().destroy();
        // Destroying the bound cache service ends the app; waitFor(savesDone) lets every save
        // started so far be answered before statics are cleared.
        bound.get(AudioCacheService.class.getName()).destroy();
        waitFor(savesDone);
        newProcess();
        // Cleared so the loop below sees only the starts of the second run.
        started.clear();
        start();
        waitFor(() -> cache.isCached(URI));
        assertEquals(DOWNLOADED, cache.cacheMap.getState(URI));
        assertEquals(file.getPath(), cache.getFilePath(URI));
        assertEquals(STOPPED, cache.cacheMap.getState(OLD));
        for (Intent intent : started) {
            assertNotEquals(OWN, intent.getStringExtra("com.ixlerel.dev519330.app772018.extra.FILENAME"));
        }
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopyWhenDone() throws Exception {
        final List<DataSource> sources = new ArrayList<>();
        // Records each data source the player is given and reports a 60000 ms track with no
        // preparation delay, so the last source shows whether the cached file or the URL was
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        start();
        choose(R.string.audio_context_menu_download_and_play);
        waitFor(() -> audio.isPlaying());
        assertEquals(DOWNLOADED, cache.cacheMap.getState(URI));
        assertFalse(audio.isStreaming());
        assertEquals(DataSource.toDataSource(cache.getFilePath(URI)), sources.get(sources.size() - 1));
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        // The slow answer leaves time to see DOWNLOADING and cancel before the body is fully sent,
        // which servedAll being false confirms at the end.
        slow = true;
        start();
        choose(R.string.audio_context_menu_download);
        waitFor(() -> cache.cacheMap.getState(URI) == DOWNLOADING);
        choose(R.string.audio_context_menu_cancel_download);
        waitFor(() -> cache.cacheMap.getState(URI) == CANCELLED);
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(cache.getFilePath(URI)).exists());
        assertFalse(cache.isCached(URI));
        assertFalse(servedAll);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        start();
        choose(R.string.audio_context_menu_download);
        waitFor(() -> cache.isCached(URI));
        final File file = new File(cache.getFilePath(URI));
        assertTrue(file.exists());
        choose(R.string.audio_context_menu_delete_cached);
        waitFor(() -> !file.exists() && !cache.isCached(URI));
    }

    @Test
    public void anHtmlAnswerIsRefusedWithAnError() throws Exception {
        type = "text/html; charset=utf-8";
        final List<String> errors = receive(AudioCacheService.BROADCAST_ERROR);
        start();
        choose(R.string.audio_context_menu_download);
        // receive formats an error as the file extra, a space and the message, so the match needs
        // the track's URL followed by a message naming text/html.
        waitFor(() -> errors.stream().anyMatch(error -> String.valueOf(error).matches(URI + " .*text/html.*")));
        assertEquals(ERROR, cache.cacheMap.getState(URI));
        assertFalse(new File(cache.getFilePath(URI)).exists());
    }

    @Test
    public void aResetProgressIsSavedAndACachedTrackOffersNoDownload() throws Exception {
        // The map is written as if an earlier run had downloaded the track with progress 4321, and
        // the file is put in the directory the map names.
        final AudioCacheMap saved = new AudioCacheMap();
        saved.setProgressAndStatus(URI, 4321, DOWNLOADED);
        saved.setFileName(URI, "podcast.wav");
        saved.setCached(URI, true);
        saved.save(app, SHARED, null);
        new File(saved.getDirectory()).mkdirs();
        Files.write(new File(saved.getDirectory(), "podcast.wav").toPath(), body);
        final String saver = "com.ixlerel.dev519330.app772018.AudioCacheSaver";
        final List<String> saves = receive(saver + ".broadcast.SAVED", saver + ".broadcast.ERROR", saver + ".broadcast.CANCELLED");
        start();
        waitFor(() -> cache.cacheMap.getItem(URI).progress == 4321);
        // saved once since the load, as after a finished download
        cache.save(SHARED);
        // The first answer means that save is done; the reset below must then be saved on its own,
        // which the second answer at restart confirms.
        waitFor(() -> saves.size() > 0);
        Thread.sleep(10);
        final ContextMenu menu = menu();
        final List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(menu.getItem(i).getTitle().toString());
        }
        // A cached track's menu offers neither download entry.
        assertFalse(entries.contains(app.getString(R.string.audio_context_menu_download)));
        assertFalse(entries.contains(app.getString(R.string.audio_context_menu_download_and_play)));
        choose(R.string.audio_context_menu_reset_progress);
        // The reset shows in the map right after the single pump that choose runs.
        assertEquals(0, cache.cacheMap.getItem(URI).progress);

        // The app ends and starts again
        player.pause().stop().destroy();
        bound.get(AudioCacheService.class.getName()).destroy();
        // A second saver answer means the reset progress was written before statics are cleared.
        waitFor(() -> saves.size() > 1);
        newProcess();
        start();
        waitFor(() -> cache.isCached(URI));
        // The reloaded map holds 0, not the 4321 first written.
        assertEquals(0, cache.cacheMap.getItem(URI).progress);
    }

    @Test
    public void theSyncRunsOnAColdStartOnceThePlaylistAndTheMapAreThere() throws Exception {
        final String[] files = app.getResources().getStringArray(R.array.Audioplayer_1591351971_2760e591aa_track_files);
        final AudioCacheMap saved = new AudioCacheMap();
        // Track 3 is saved as still playing and track 1 as downloaded, with its file written into
        // the map's directory.
        saved.setStatus(files[3], PLAYING);
        saved.setStatus(files[1], DOWNLOADED);
        saved.setFileName(files[1], "evening.wav");
        saved.save(app, SHARED, null);
        new File(saved.getDirectory()).mkdirs();
        Files.write(new File(saved.getDirectory(), "evening.wav").toPath(), body);
        start();
        // the stream plays no more, and the downloaded file is kept
        waitFor(() -> cache.cacheMap.getState(files[3]) == STOPPED && cache.isCached(files[1]));
    }

    @Test
    public void aLoadRequestForAnotherFileSwitchesToItsMap() throws Exception {
        final AudioCacheMap other = new AudioCacheMap();
        other.setStatus(OLD, STOPPED);
        other.save(app, "other.dat", null);
        // Only the cache service is bound and no player opens, so the LOAD_CACHE start alone makes
        // it switch maps.
        cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        // pump delivers this start to the bound instance, since its class is in bound.
        app.startService(new Intent("com.ixlerel.dev519330.app772018.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra("com.ixlerel.dev519330.app772018.extra.FILENAME", "other.dat"));
        waitFor(() -> "other.dat".equals(cache.currentFilename));
        assertEquals(STOPPED, cache.cacheMap.getState(OLD));
    }

    @Test
    public void aCancelWhileTheUpdaterSavesIsReportedAsCancelled() throws Exception {
        final String updater = "com.ixlerel.dev519330.app772018.AudioCacheUpdater";
        final List<String> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the updater's name and the 11 characters of ".broadcast.", leaving
                // "CANCELLED" or "SAVED".
                results.add(intent.getAction().substring(updater.length() + 11));
            }
        }, new IntentFilter(updater + ".broadcast.CANCELLED") {{ addAction(updater + ".broadcast.SAVED"); addCategory(Intent.CATEGORY_DEFAULT); }});
        final Intent update = new Intent(updater + ".action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra("com.ixlerel.dev519330.app772018.extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra("com.ixlerel.dev519330.app772018.extra.KEY", URI)
                .putExtra("com.ixlerel.dev519330.app772018.extra.PATH", "/cache/audio/podcast.wav");
        // The service is created, but its intent is handled directly on the test thread, so the
        // cancel inside getFileStreamPath arrives in the middle of that handling.
        final CancelledWhileSaving service = Robolectric.buildService(CancelledWhileSaving.class, update).create().get();
        service.onHandleIntent(update);
        shadowOf(Looper.getMainLooper()).idle();
        // Only a cancelled broadcast may come, no saved one, and other.dat must not be written.
        assertEquals(java.util.Arrays.asList("CANCELLED"), results);
        assertFalse(app.getFileStreamPath("other.dat").exists());
    }

    // The main thread takes a CANCEL, and the service is destroyed, while the worker saves the map
    public static class CancelledWhileSaving extends AudioCacheUpdater {
        /**
         * Start id 2 is newer than the SET_DOWNLOADED being handled; both the cancel and onDestroy
         * run before super returns the path.
         */
        @Override
        public File getFileStreamPath(String name) {
            onStartCommand(new Intent("com.ixlerel.dev519330.app772018.AudioCacheUpdater.action.CANCEL"), 0, 2);
            onDestroy();
            return super.getFileStreamPath(name);
        }
    }

    // Binds the player's services as the device would and opens the player with its track list
    private void start() throws Exception {
        // Clears bound so pump does not hand starts to services of an earlier start; the services
        // are created before the activity so its bindService calls find their binders.
        bound.clear();
        audio = bind(AudioService.class, new Intent("com.ixlerel.dev519330.app772018.audio.action.START", null, app, AudioService.class));
        cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        player = Robolectric.buildActivity(Audioplayer_1591351971_2760e591aa.class).setup();
        // Row 2 must exist for menu(), and the cache map must be loaded before tests read it.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 2 && cache.cacheMap != null);
    }

    private <T extends Service> T bind(Class<T> type, Intent intent) {
        // onBind is called directly and its binder registered for this intent, so a bindService
        // with an equal intent gets this instance.
        final ServiceController<T> controller = Robolectric.buildService(type).create();
        bound.put(type.getName(), controller);
        binds.add(intent);
        final IBinder binder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        return controller.get();
    }

    private RecyclerView list() {
        return player.get().findViewById(R.id.recycler);
    }

    // Long-presses the downloadable track's row and picks the entry with the given title
    private void choose(int title) throws Exception {
        // pump runs once right after the selection so the starts it caused are delivered; later
        // changes are left to waitFor.
        final ContextMenu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            if (player.get().getString(title).equals(menu.getItem(i).getTitle().toString())) {
                player.get().onContextItemSelected(menu.getItem(i));
                pump();
                return;
            }
        }
        fail("no menu entry " + player.get().getString(title));
    }

    // The downloadable track's context menu
    private ContextMenu menu() throws Exception {
        final RecyclerView list = list();
        // Measuring and laying out the list at 1000 by 2000 pixels attaches its rows, without
        // which findViewHolderForAdapterPosition(2) returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        // ContextMenuBuilder is the platform's hidden menu class, reached by reflection;
        // createContextMenu fills it through the row's own listener, as a long press would.
        final ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(player.get());
        list.findViewHolderForAdapterPosition(2).itemView.createContextMenu(menu);
        return menu;
    }

    // Runs the started services as the device would: one instance each, destroyed once stopped
    private void pump() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Intent next = intent;
            // filterEquals compares action, data, type, component and categories, but not extras.
            if (binds.stream().anyMatch(next::filterEquals)) {
                continue; // Robolectric lists binds with the started services
            }
            started.add(intent);
            final String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = bound.get(name);
            // A bound service keeps its instance; any other class gets one shared instance,
            // created on its first start.
            if (service == null) {
                service = jobs.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                    jobs.put(name, service);
                }
                lastStart.put(name, started.size());
            }
            // The start id is the delivery's position in started, so ids grow across all services.
            service.withIntent(intent).startCommand(0, started.size());
        }
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = jobs.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<String, ServiceController<? extends Service>> job = it.next();
            final ShadowService shadow = shadowOf(job.getValue().get());
            // A job is destroyed when it stopped itself without an id, which leaves the id 0, or
            // with the id of its latest start. After starts 3 and 5, stopSelf(3) keeps it and
            // stopSelf(5) ends it, as on a device.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStart.get(job.getKey()))) {
                job.getValue().destroy();
                it.remove();
            }
        }
        // Idling afterwards runs what the services posted to the main thread, local broadcasts
        // among them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Gives up after 15 seconds, checking every 10 ms and pumping between checks, so services
        // started by earlier steps keep being run.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
        }
    }

    // Collects the URI and error message, or else the file name, of each local broadcast with these actions
    private List<String> receive(String... actions) {
        final List<String> values = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        // A filter must hold every category of a broadcast to match it, so this one also takes
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                // An error gives the file extra, a space and the message; any other broadcast
                // gives its FILENAME extra, which is null when absent.
                values.add(message != null ? intent.getStringExtra(AudioCacheService.EXTRA_FILE) + " " + message
                        : intent.getStringExtra("com.ixlerel.dev519330.app772018.extra.FILENAME"));
            }
        }, filter);
        return values;
    }
}
