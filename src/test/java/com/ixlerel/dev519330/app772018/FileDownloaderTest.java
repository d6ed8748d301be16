/*
 * Runs FileDownloader directly as an IntentService with hand-built intents, recording each local
 * broadcast it sends under its broadcast action prefix. One test serves a random 3 MiB body from
 * an in-process HTTP server and checks the broadcast sequence, progress extras, file bytes and
 * Accept header. The others check that an unknown scheme ends in ERROR and that a cancel with
 * nothing running sends nothing. Each run registers a receiver feeding the test's list, handles
 * the intent synchronously, then idles the main looper so the queued broadcasts arrive.
 */
package com.ixlerel.dev519330.app772018;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** FileDownloader started on its own with an intent, as another component would. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Shared prefix of the five broadcast actions the receiver listens for.
     */
    private static final String P = "com.ixlerel.dev519330.app772018.FileDownloader.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; tests index into this list by position.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Test
    public void downloadsAUrlToAPathWithProgress() throws Exception {
        // 3 << 20 is 3,145,728 bytes, and seed 3 makes the body identical on every run.
        final byte[] body = new byte[3 << 20];
        new Random(3).nextBytes(body);
        // One-element array so the handler lambda, running on the server thread, can hand the
        // Accept header back to the test.
        final String[] accept = new String[1];
        // Port 0 lets the system choose a free port, read back later through
        // getAddress().getPort().
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            accept[0] = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A fixed length gives the downloader a known total to report.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            final File to = new File(app.getFilesDir(), "copy.mp3");
            run("http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3", to);
            // For this body, exactly two PROGRESS broadcasts must fall between DOWNLOADING and
            // DOWNLOADED.
            assertEquals(Arrays.asList(P + "DOWNLOADING", P + "PROGRESS", P + "PROGRESS", P + "DOWNLOADED"), actions());
            // The second PROGRESS, at index 2, must report progress equal to the total, 3,145,728
            // bytes.
            final Intent last = broadcasts.get(2);
            assertEquals(body.length, last.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
            assertEquals(body.length, last.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
            assertEquals(to.getPath(), broadcasts.get(3).getStringExtra(FileDownloader.EXTRA_TO_PATH));
            assertArrayEquals(body, Files.readAllBytes(to.toPath()));
            // The value passed in EXTRA_ACCEPT_HEADER must reach the server unchanged.
            assertEquals("audio/*", accept[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aBadUrlGivesAnError() throws Exception {
        final File to = new File(app.getFilesDir(), "none.mp3");
        // An unknown scheme must fail: the ERROR message names the scheme and no file is created.
        run("nosuchscheme://127.0.0.1/track.mp3", to);
        assertEquals(Arrays.asList(P + "DOWNLOADING", P + "ERROR"), actions());
        assertTrue(broadcasts.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("nosuchscheme"));
        assertFalse(to.exists());
    }

    @Test
    public void aCancelThatStopsNothingIsNeverRunAsADownload() {
        // A cancel for a URL that no download is using.
        run(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, "http://127.0.0.1:1/track.mp3"));
        // No broadcast at all is expected, not even DOWNLOADING.
        assertEquals(Arrays.asList(), actions());
    }

    private void run(String url, File to) {
        run(new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*"));
    }

    private void run(Intent intent) {
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + action);
        }
        // IntentFilter matching needs every category on an incoming intent to be in the filter, so
        // broadcasts tagged with the default category also get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // handleIntent runs onHandleIntent on the test thread, so the whole download ends before
        // this call returns.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through a main-looper handler, so receivers see nothing
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
