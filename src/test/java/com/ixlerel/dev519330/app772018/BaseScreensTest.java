/*
 * Robolectric tests that start the app's three screens (audio player, web page and photo gallery)
 * and check each one's toolbar title and main content. They also check that the launcher screen's
 * toolbar menu opens the other two screens. Each screen is taken through setup and the main looper
 * is idled, so work posted during start-up has run before any assertion. The player needs
 * startPlayer, because its track list is filled only after the services it binds and starts have
 * answered.
 */
package com.ixlerel.dev519330.app772018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {

    /**
     * Package prefix that full component class names are compared against, so an expected name is
     * P plus the simple class name.
     */
    private static final String P = "com.ixlerel.dev519330.app772018.";

    /**
     * Builds the activity with the given intent, where null means none, and takes it to resumed
     * through setup. It then idles the main looper so posted start-up work is done before the
     * caller asserts.
     */
    private static <T extends AppCompatActivity> T start(Class<T> screen, Intent intent) {
        final T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Starts the player with the device's part done by hand: the services it binds answer with
     * their binders, and each IntentService it starts gets its intent, until its track list is
     * filled (Robolectric lists bind intents with the started ones, so the others are left out).
     */
    static ActivityController<Audioplayer_1591351971_2760e591aa> startPlayer() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Controllers keyed by service class name. The two bound services are created here;
        // IntentServices the player starts are added on first start and reused for later ones.
        final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        services.put(AudioService.class.getName(), Robolectric.buildService(AudioService.class).create());
        services.put(AudioCacheService.class.getName(), Robolectric.buildService(AudioCacheService.class).create());
        // AudioService answers any bind to its component, while AudioCacheService answers only
        // this intent. Both hand out the binder from the service's own onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                services.get(AudioService.class.getName()).get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), services.get(AudioCacheService.class.getName()).get().onBind(null));
        // setup runs create, start and resume, but the recycler may still be empty at this point.
        final ActivityController<Audioplayer_1591351971_2760e591aa> player =
                Robolectric.buildActivity(Audioplayer_1591351971_2760e591aa.class).setup();
        final RecyclerView list = player.get().findViewById(R.id.recycler);
        int startId = 0;
        // Polls for at most ten seconds, sleeping 20 ms between rounds, and stops once the
        // recycler has an adapter with at least one item. If the deadline passes, the player is
        // returned as it is and the caller's assertions decide.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); Thread.sleep(20)) {
            // Drains every start request queued since the previous round.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                final Class<?> type = Class.forName(started.getComponent().getClassName());
                // Only IntentService subclasses are run. Any other queued intent, such as a
                // recorded bind intent, is skipped.
                if (IntentService.class.isAssignableFrom(type)) {
                    // Start ids count up across all services, so the first start gets 1, the
                    // second 2, and so on.
                    services.computeIfAbsent(type.getName(), n -> Robolectric.buildService(type.asSubclass(Service.class)).create())
                            .withIntent(started).startCommand(0, ++startId);
                }
            }
            // Lets results the services posted reach the player before the loop checks the adapter
            // again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return player;
    }

    /**
     * Depth-first search that returns the view itself if it is a Toolbar, else the first Toolbar
     * found among children in index order, or null if there is none.
     */
    static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String title(AppCompatActivity activity) {
        // Fails the test when the action bar is hidden. The title is then read from the Toolbar in
        // the decor view, not from the action bar object.
        assertTrue(activity.getSupportActionBar().isShowing());
        return String.valueOf(toolbar(activity.getWindow().getDecorView()).getTitle());
    }

    @Test
    public void playerStartsWithTitleAndTrackList() throws Exception {
        final Audioplayer_1591351971_2760e591aa player = startPlayer().get();
        assertEquals("Audio Player", title(player));
        final RecyclerView list = player.findViewById(R.id.recycler);
        // The recycler must be visible and hold at least four tracks.
        assertTrue(list.isShown() && list.getAdapter().getItemCount() >= 4);
        assertTrue(player.findViewById(R.id.music_controls).isShown());
    }

    @Test
    public void webPageStartsWithTitleAndPage() {
        final Custompage_1591352541_8248d25209 page = start(Custompage_1591352541_8248d25209.class, null);
        assertEquals("Web Page", title(page));
        final WebView web = page.findViewById(R.id.webView1);
        // Compares the URL the WebView shadow recorded as last loaded with the screen's content
        // string resource.
        assertEquals(page.getString(R.string.Custompage_1591352541_8248d25209_webview_content),
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void galleryStartsWithTitleAndPhotos() {
        final Photogallery_1591349372_77297dceb7 gallery = start(Photogallery_1591349372_77297dceb7.class, null);
        assertEquals("Photo Gallery", title(gallery));
        final ViewPager pager = gallery.findViewById(R.id.pager);
        // The pager must be visible with at least three pages.
        assertTrue(pager.isShown() && pager.getAdapter().getCount() >= 3);
    }

    @Test
    public void launcherMenuOpensEachOtherScreenByTitle() throws Exception {
        final android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // The package's launch intent must resolve to the player screen.
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(P + "Audioplayer_1591351971_2760e591aa", launch.getComponent().getClassName());
        final Audioplayer_1591351971_2760e591aa player = startPlayer().get();
        final Menu menu = toolbar(player.getWindow().getDecorView()).getMenu();
        final List<String> opened = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Only menu items that carry an intent are exercised; the rest are skipped.
            if (item.getIntent() == null) {
                continue;
            }
            // performIdentifierAction returns true when the item was handled. The activity it
            // started is then taken from the player's shadow queue.
            assertTrue(menu.performIdentifierAction(item.getItemId(), 0));
            final Intent next = shadowOf(player).getNextStartedActivity();
            // The started intent is used to really build that screen, so its title can be checked
            // against the menu item's title.
            final AppCompatActivity screen = start(Class.forName(next.getComponent().getClassName())
                    .asSubclass(AppCompatActivity.class), next);
            assertEquals(item.getTitle().toString(), title(screen));
            opened.add(next.getComponent().getClassName());
        }
        // Order counts: exactly these two screens, web page before gallery, in menu order.
        assertEquals(List.of(P + "Custompage_1591352541_8248d25209", P + "Photogallery_1591349372_77297dceb7"), opened);
    }
}
