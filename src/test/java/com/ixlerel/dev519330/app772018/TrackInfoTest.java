/*
 * Tests the player's track-info dialog, end to end. start binds AudioService and AudioCacheService
 * to real instances, runs the playlist-manager service for each start request, and waits until the
 * list shows four rows; menu, choose and click then drive a row's context menu. trackInfo requires
 * a progress dialog first and then waits for the info AlertDialog. Asset tracks get their tags
 * from ShadowMediaMetadataRetriever, while the live row's status comes from a local HttpServer
 * whose handler counts hits and can block on a latch. The server field and the DataSource
 * transform are shared state, which tearDown clears after each test.
 */
package com.ixlerel.dev519330.app772018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The host and port must match those that serve binds, so the live row's requests reach the
     * test server.
     */
    private static final String LIVE = "http://127.0.0.1:47321/live";
    /**
     * The fourth row of the four-row playlist is the live stream.
     */
    private static final int LIVE_ROW = 3;
    private HttpServer server;

    @After
    public void tearDown() {
        DataSource.reset();
        // Stopping with zero delay frees port 47321 straight away for the next test's serve call;
        // tests that never call serve leave the field null.
        if (server != null) {
            server.stop(0);
        }
    }

    /** The player with its services bound and its playlist listed, as on a first start. */
    static Audioplayer_1591351971_2760e591aa start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Robolectric doesn't start services on its own. Each bind intent is therefore mapped to
        // the binder of a service built and created here, so the player's bindService calls
        // connect at once.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.ixlerel.dev519330.app772018.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), Robolectric.buildService(AudioService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        final Audioplayer_1591351971_2760e591aa player = Robolectric.buildActivity(Audioplayer_1591351971_2760e591aa.class).setup().get();
        final RecyclerView list = player.findViewById(R.id.recycler);
        // Started services are only queued, so each pass drains the queue and runs the
        // playlist-manager requests in the same thread. Polling stops once the adapter reports
        // exactly four items.
        waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
                    Robolectric.buildIntentService(Audioplayer_1591351971_2760e591aa_PlaylistManager.class, intent).create().handleIntent();
                }
            }
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 4;
        });
        // Measuring and laying out the list creates the row views, which getChildAt in menu needs.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        return player;
    }

    /** Long-presses a row: its context menu. */
    static ListView menu(Audioplayer_1591351971_2760e591aa player, int row) {
        ((RecyclerView) player.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The context menu is a framework AlertDialog, while the info dialog is the
        // support-library one, hence the different casts.
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    static void choose(Audioplayer_1591351971_2760e591aa player, int row, String entry) {
        click(menu(player, row), entry);
    }

    /**
     * Compares String.valueOf of each item with entry and clicks the first match. If no item
     * matches, it throws an AssertionError naming the missing entry.
     */
    static void click(ListView menu, String entry) {
        for (int i = 0; i < menu.getCount(); i++) {
            if (entry.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(entry + " not offered");
    }

    /**
     * Polls up to 400 times with a 25 ms sleep, roughly 10 seconds in all, and idles the main
     * looper each time so results posted from background threads are delivered. The final
     * assertion fails the test if the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Asks for track info and waits for its dialog; the progress dialog must come first. */
    private static Dialog trackInfo(Audioplayer_1591351971_2760e591aa player, int row) throws Exception {
        choose(player, row, "Track info");
        // The progress dialog must already be the latest one and showing right after the menu
        // click, before any background work finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        final TextView view = dialog.findViewById(id);
        // Any view that isn't VISIBLE reads as null, so hidden fields can be asserted with
        // assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void serve(String page, CountDownLatch hold, AtomicInteger hits) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47321), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            final byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Test
    public void assetTrackShowsProgressThenTagsWithEmptyFieldsHidden() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Maps an asset file descriptor to the key "asset@" plus its offset. Metadata registered
        // under that key below is then returned when the retriever is handed that asset's
        // descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audioplayer_1591351971_2760e591aa/playlist_2/morning_tone.wav")) {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tusk Trio");
            ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Savanna");
        }
        final Audioplayer_1591351971_2760e591aa player = start();
        final Dialog dialog = trackInfo(player, 0);
        // Title and description were not registered with the retriever, so they come from the
        // app's own track data; only artist and album come from the tags.
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("Tusk Trio", text(dialog, R.id.artist_text));
        assertEquals("Savanna", text(dialog, R.id.album_text));
        assertEquals("A short A note", text(dialog, R.id.description_text));
        // No year was registered, so both the value and its heading must be hidden, not shown
        // empty.
        assertNull(text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsSongAndStatusFromItsServer() throws Exception {
        // The page is comma-separated: 12 listeners, status 1 (online), 40 peak, 100 max, 9
        // unique, 128 kbps. Everything after the sixth comma, "Tusk Trio - Dawn, Part 2", is the
        // song, comma included, with the HTML tags stripped. A zero-count latch means no delay.
        serve("<html><body>12,1,40,100,9,128,Tusk Trio - Dawn, Part 2</body></html>", new CountDownLatch(0), new AtomicInteger());
        final Audioplayer_1591351971_2760e591aa player = start();
        final Dialog dialog = trackInfo(player, LIVE_ROW);
        // The station name and the song are joined by a blank line.
        assertEquals("Elephant Radio\n\nTusk Trio - Dawn, Part 2", text(dialog, R.id.title_text));
        assertEquals("The stream is online.\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        // A successful fetch leaves no URL marked as bad.
        assertNull(player.lastBadUrl);
    }

    @Test
    public void failedStreamIsRememberedAndNotAskedAgain() throws Exception {
        // No server is running yet, so the status fetch fails. The dialog then shows only the
        // station name, and the URL is recorded in lastBadUrl.
        final Audioplayer_1591351971_2760e591aa player = start();
        Dialog dialog = trackInfo(player, LIVE_ROW);
        assertEquals("Elephant Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(LIVE, player.lastBadUrl);

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final AtomicInteger hits = new AtomicInteger();
        // The server is now up, but a zero hit count after the second request shows the remembered
        // bad URL is skipped rather than fetched again.
        serve("0,1,0,10,0,64,Song", new CountDownLatch(0), hits);
        dialog = trackInfo(player, LIVE_ROW);
        assertEquals("Elephant Radio", text(dialog, R.id.title_text));
        assertEquals(0, hits.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // A latch of count 1 keeps the handler blocked, so the fetch is still in flight when the
        // progress dialog is cancelled.
        final CountDownLatch hold = new CountDownLatch(1);
        final AtomicInteger hits = new AtomicInteger();
        serve("0,1,0,10,0,64,Song", hold, hits);
        final Audioplayer_1591351971_2760e591aa player = start();
        choose(player, LIVE_ROW, "Track info");
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The task reference is taken before cancelling, so it can be checked after the player has
        // let it go.
        final AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) player.metadataTask;
        // Waits until the request has actually reached the server, so the cancel hits a running
        // fetch.
        waitFor(() -> hits.get() == 1);
        progress.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        // Releasing the handler and letting the background thread finish shows that a cancelled
        // task's late result opens no dialog and marks no URL as bad.
        hold.countDown();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertFalse(player.showingTrackInfo);
        assertNull(player.lastBadUrl);
    }
}
