/*
 * Robolectric tests of three small pieces. The first is a content provider that serves bundled
 * assets by URI, returning their bytes, their display name and size, and a FileNotFoundException
 * for paths that don't exist. The second is a grid layout manager that picks its span count from
 * the screen shape. The third is the player's recycler view, which must drop its adapter when the
 * player screen is destroyed. spansOf builds a new host activity on each call, so no grid case
 * sees the state of another.
 */
package com.ixlerel.dev519330.app772018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

    private static final String ASSET = "Custompage_1591352541_8248d25209/index.html";
    private static final String PROVIDER = "content://com.ixlerel.dev519330.app772018.FileAssetProvider/";

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then closes it. This lets the
     * provider's output be compared byte for byte with a direct read from the asset manager.
     */
    private static byte[] read(InputStream in) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void assetProviderOpensAndDescribesAssets() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final ContentResolver resolver = app.getContentResolver();
        final Uri uri = Uri.parse(PROVIDER + ASSET);
        // Read straight from the asset manager, so the equality check proves the provider serves
        // the same bytes, and the same length is expected in the SIZE column.
        final byte[] expected = read(app.getAssets().open(ASSET));
        assertArrayEquals(expected, read(resolver.openInputStream(uri)));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The display name is only the last path segment of the asset, not the whole path
            // after the provider authority.
            assertEquals("index.html", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(expected.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        final Uri missing = Uri.parse(PROVIDER + "nothing.html");
        try {
            resolver.openInputStream(missing);
            fail();
        } catch (FileNotFoundException e) {
            // The exception message must be the app's resource string formatted with the missing
            // URI.
            assertEquals(app.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }

    /**
     * Lays out a fresh RecyclerView 1920 wide and 500 high and returns the span count the grid
     * settled on. With reattach, the view is removed and added again, to check that the count is
     * worked out again from defaultSpans and not from the value the first layout produced.
     */
    private static int spansOf(int defaultSpans, boolean reattach) {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout frame = new FrameLayout(host);
        host.setContentView(frame);
        final RecyclerView list = new RecyclerView(host);
        final ColumnGridLayoutManager grid = new ColumnGridLayoutManager(host, defaultSpans);
        list.setLayoutManager(grid);
        frame.addView(list, new FrameLayout.LayoutParams(1920, 500));
        // Idling the main looper runs the pending layout pass, so the manager has computed its
        // spans before getSpanCount is read.
        shadowOf(Looper.getMainLooper()).idle();
        if (reattach) {
            frame.removeView(list);
            frame.addView(list, new FrameLayout.LayoutParams(1920, 500));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return grid.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void gridInLandscapeTakesSpanWhoseCellsMatchPortraitOnes() {
        // portrait cells 1080 / 2 = 540; 1920 / 4 = 480 comes closest
        assertEquals(4, spansOf(2, false));
        // attached again, it still starts from the default
        assertEquals(4, spansOf(2, true));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void gridInPortraitKeepsDefault() {
        assertEquals(2, spansOf(2, false));
    }

    @Test
    public void leavingPlayerLeavesItsListWithoutAdapter() throws Exception {
        // The list must be the DetachingRecyclerView type and must hold an adapter before
        // teardown, or the null check after destroy would prove nothing.
        final ActivityController<Audioplayer_1591351971_2760e591aa> player = BaseScreensTest.startPlayer();
        final RecyclerView list = player.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        // Only driving the activity through pause, stop and destroy makes the list give up its
        // adapter.
        player.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
