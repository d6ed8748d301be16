/*
 * Robolectric tests for the photo gallery screen. They cover its ViewPager of asset photos with
 * titles and captions, the captions toggle and its survival across recreation, and sharing through
 * a FileProvider content URI. They also cover setting a wallpaper by copying to public storage, or
 * falling back to the wallpaper manager or a system picker. Before each test, external storage is
 * redirected into a temporary folder and FileProvider's root cache is cleared. Tests drive the
 * screen with menu clicks, long clicks and synthetic touch swipes, idling the main looper
 * afterwards, and read started activities back from the shadow's queue.
 */
package com.ixlerel.dev519330.app772018;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {

    /**
     * Asset folder of the gallery photos. Expected bytes for shared and copied files come from
     * red.png here.
     */
    private static final String GALLERY = "Photogallery_1591349372_77297dceb7/gallery_0/";

    /**
     * Kept so recreate can rebuild the screen; activity must be re-read from it after each
     * recreate.
     */
    private ActivityController<Photogallery_1591349372_77297dceb7> controller;
    private Photogallery_1591349372_77297dceb7 activity;

    @Rule
    public TemporaryFolder sdcard = new TemporaryFolder();

    @Before
    public void setUpStorage() throws Exception {
        // As on a device, the public folders lie inside external storage (FileProvider's external-path).
        ShadowEnvironment.setExternalStorageDirectory(sdcard.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.getRoot().toPath());
        // FileProvider caches its roots statically, but every test here has its own files dirs.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private void start() {
        // setup takes the gallery to resumed, then idle runs its posted work.
        controller = Robolectric.buildActivity(Photogallery_1591349372_77297dceb7.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Advances the main looper by two seconds of fake time. Tasks scheduled further ahead stay
     * pending.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private ViewGroup pager() {
        return activity.findViewById(R.id.pager);
    }

    // The live page showing the photo titled title, or null.
    private View page(String title) {
        for (int i = 0; i < pager().getChildCount(); i++) {
            View page = pager().getChildAt(i);
            // Only the current page and its neighbours are pager children, so a title matches only
            // while its page is live.
            if (title.equals(((TextView) page.findViewById(R.id.photo_title)).getText().toString())) return page;
        }
        return null;
    }

    private boolean captionsShown(String title) {
        // Throws if no live page has that title, so callers must first bring it into range.
        return page(title).findViewById(R.id.captions).getVisibility() == View.VISIBLE;
    }

    private void swipeLeft() {
        ViewGroup pager = pager();
        long t = SystemClock.uptimeMillis();
        // The drag runs from 90% to 10% of the width at mid height.
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 10 ms apart, each 8% of the width further left: 0.82w, 0.74w, and so on,
            // reaching 0.10w at i = 10. ACTION_UP follows at t + 110.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.08f * i), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        // Robolectric does not draw, and drawing is what steps a ViewPager's settling scroll.
        for (int i = 0; i < 40; i++) {
            // Forty rounds of 50 ms give two seconds of looper time, each followed by one
            // computeScroll step.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            pager.computeScroll();
        }
        idle();
    }

    private byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads 4 KiB at a time until read returns 0 or -1, then closes the stream.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    private Intent chooserTarget(String action) {
        // The next started activity must be a chooser wrapping an intent with the given action.
        // That inner intent is returned for further checks.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, target.getAction());
        return target;
    }

    private File wallpaperDir() {
        // Folder under public Pictures where wallpaper copies are expected.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "The Elephant");
    }

    @Test
    public void pagerShowsPhotosWithTitlesAndCaptionsAndSwipes() {
        start();
        assertEquals(2, pager().getChildCount()); // pages 0 and 1 are live
        View red = page("Red");
        assertEquals("A plain red square.", ((TextView) red.findViewById(R.id.photo_caption)).getText().toString());
        Bitmap photo = ((BitmapDrawable) ((ImageView) red.findViewById(R.id.photo)).getDrawable()).getBitmap();
        // The red photo is 64 pixels wide.
        assertEquals(64, photo.getWidth());

        swipeLeft();
        // After one swipe the current item is 1, with Green showing and Blue live as its right
        // neighbour.
        assertEquals(1, ((PhotoViewPager) pager()).getCurrentItem());
        assertEquals("A plain green square.", ((TextView) page("Green").findViewById(R.id.photo_caption)).getText().toString());
        assertNotNull(page("Blue"));
    }

    @Test
    public void captionsItemTogglesLivePagesAndSurvivesRotation() {
        start();
        swipeLeft();
        // From page 1, all three pages are live, so the toggle can be checked on each.
        assertTrue(captionsShown("Red") && captionsShown("Green") && captionsShown("Blue"));

        shadowOf(activity).clickMenuItem(R.id.captions);
        idle();
        assertTrue(!captionsShown("Red") && !captionsShown("Green") && !captionsShown("Blue"));

        // recreate destroys and rebuilds the activity; both current item and caption state must
        // survive it.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(1, ((PhotoViewPager) pager()).getCurrentItem());
        assertTrue(!captionsShown("Red") && !captionsShown("Green") && !captionsShown("Blue"));

        shadowOf(activity).clickMenuItem(R.id.captions);
        idle();
        assertTrue(captionsShown("Red") && captionsShown("Green") && captionsShown("Blue"));

        controller.recreate();
        activity = controller.get();
        idle();
        assertTrue(captionsShown("Red") && captionsShown("Green") && captionsShown("Blue"));
    }

    @Test
    public void shareOffersChooserWithProviderUriOfCopiedPhoto() throws IOException {
        start();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
        shadowOf(activity).clickMenuItem(R.id.share);

        Intent send = chooserTarget(Intent.ACTION_SEND);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The URI authority is package name plus ".provider", and read access is granted through
        // the intent flag.
        assertEquals(activity.getPackageName() + ".provider", stream.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared file must be a byte-for-byte copy of red.png, the photo on the first page.
        assertArrayEquals(bytes(activity.getAssets().open(GALLERY + "red.png")),
                bytes(activity.getContentResolver().openInputStream(stream)));
    }

    @Test
    public void setAsWallpaperAsksForStorageThenCopiesWithoutOverwritingAndStartsChooser() throws IOException {
        start();
        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        // Without the permission, the click only requests WRITE_EXTERNAL_STORAGE and copies
        // nothing yet.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(new File(wallpaperDir(), "wallpaper.png").exists());
        // The permission request is queued as a started activity, so it is taken off here before
        // chooserTarget reads the queue.
        shadowOf(activity).getNextStartedActivity(); // the permission dialog

        File dir = wallpaperDir();
        dir.mkdirs();
        // A one-byte wallpaper.png is planted so the copy must choose another name.
        FileOutputStream earlier = new FileOutputStream(new File(dir, "wallpaper.png"));
        earlier.write(1);
        earlier.close();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand with request code 2, the code this test expects the
        // screen to handle.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // The planted file stays one byte, and the copy lands in wallpaper1.png.
        assertEquals(1, new File(dir, "wallpaper.png").length());
        assertArrayEquals(bytes(activity.getAssets().open(GALLERY + "red.png")),
                bytes(new FileInputStream(new File(dir, "wallpaper1.png"))));
        Intent attach = chooserTarget(Intent.ACTION_ATTACH_DATA);
        assertEquals("image/*", attach.getType());
        assertNotNull(attach.getData());
    }

    @Test
    public void withoutSetAsAppFallbackSetsWallpaperAndToastsOnChange() {
        // The permission is granted before start, so the click goes straight to setting the
        // wallpaper.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // With activity checking on, starting an intent that no activity resolves fails, as on a
        // device, which sends the screen to its fallback.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);

        // The bitmap set as system wallpaper is the 64-pixel red photo.
        Bitmap wallpaper = ((ShadowWallpaperManager) shadowOf(WallpaperManager.getInstance(activity))).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(64, wallpaper.getWidth());
        // The success toast appears only after the wallpaper-changed broadcast arrives.
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutSetAsAppSystemPickerIsTheFallbackWhereThereIsOne() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "picker";
        picker.activityInfo.name = "picker.Picker";
        // Makes ACTION_SET_WALLPAPER resolve, so the screen starts that picker instead of setting
        // a bitmap itself.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);
        start();
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);

        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(((ShadowWallpaperManager) shadowOf(WallpaperManager.getInstance(activity))).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void contextMenuOffersWallpaperAndShare() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        page("Red").findViewById(R.id.photo).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The long-press dialog has exactly two items: wallpaper first, share second.
        assertEquals(2, menu.getListView().getAdapter().getCount());
        assertEquals(activity.getString(R.string.photo_context_menu_wallpaper), menu.getListView().getAdapter().getItem(0).toString());
        assertEquals(activity.getString(R.string.photo_context_menu_share), menu.getListView().getAdapter().getItem(1).toString());

        // Share is clicked first, then wallpaper on a second long press. Because the permission
        // was granted, each ends in its own chooser.
        shadowOf(menu).clickOnItem(1);
        idle();
        chooserTarget(Intent.ACTION_SEND);
        page("Red").findViewById(R.id.photo).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        chooserTarget(Intent.ACTION_ATTACH_DATA);
    }
}
