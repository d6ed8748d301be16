/*
 * Robolectric tests for the audio player screen, running against a real AudioService and playlist
 * manager service, with playback simulated by ShadowMediaPlayer and every track given a 2000 ms
 * length. setUp registers media info for each track, routes binds of the service's START intent to
 * a LocalBinder holding the same AudioService, makes AudioCacheService unbindable, then starts the
 * screen. Robolectric only queues started services, so pump hands each queued start to the right
 * service. Every helper that triggers work calls pump afterwards. finishScreen tears the screen
 * and service down after each test.
 */
package com.ixlerel.dev519330.app772018;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Track titles in the order of the resource arrays, so TITLES[i] is row i.
     */
    private static final String[] TITLES = {"Morning Tone", "Evening Tone", "Podcast Episode", "Elephant Radio"};
    /**
     * Asset folder holding the track files that are not URLs.
     */
    private static final String FOLDER = "Audioplayer_1591351971_2760e591aa/playlist_2/";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Audioplayer_1591351971_2760e591aa_PlaylistManager manager;
    private ActivityController<Audioplayer_1591351971_2760e591aa> controller;
    private Audioplayer_1591351971_2760e591aa player;

    @Before
    public void setUp() throws IOException {
        // Each asset track is told apart by its offset in the apk
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each entry is either an http URL or a file name under FOLDER.
        final String[] files = app.getResources().getStringArray(R.array.Audioplayer_1591351971_2760e591aa_track_files);
        for (String file : files) {
            final DataSource source;
            if (file.startsWith("http")) {
                source = DataSource.toDataSource(file);
            } else {
                final AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + file);
                // Built from the asset's descriptor, offset and length, so it matches the source
                // the player opens. The transform above keys it as "asset@" plus the offset.
                source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            // MediaInfo(2000, 0) gives each track a 2000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        audio = Robolectric.setupService(AudioService.class);
        manager = Robolectric.buildService(Audioplayer_1591351971_2760e591aa_PlaylistManager.class).create().get();
        // Binding with the START action intent returns a LocalBinder around the same audio
        // instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.ixlerel.dev519330.app772018.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), new LocalBinder<>(audio));
        // Binding to AudioCacheService fails, so the player runs without it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        start();
    }

    // The local broadcast manager outlives a test: a screen left open would receive the next test's broadcasts
    @After
    public void finishScreen() {
        controller.pause().stop().destroy();
        // Called directly because the service was set up by hand.
        audio.onDestroy();
    }

    private void start() {
        controller = Robolectric.buildActivity(Audioplayer_1591351971_2760e591aa.class).setup();
        player = controller.get();
        pump();
    }

    // Runs the main looper and hands the services the app started to the player and manager services
    private void pump() {
        // At most 50 rounds; each idles the looper, then handles one queued start. Starts for
        // other services are dropped, and it returns as soon as the queue is empty.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            final String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Every start is given start id 1.
                audio.onStartCommand(next, 0, 1);
            } else if (name.equals(Audioplayer_1591351971_2760e591aa_PlaylistManager.class.getName())) {
                manager.onHandleIntent(next);
            }
        }
    }

    private void wait(int millis) {
        // Advances fake time, then pumps so service updates reach the screen. For example,
        // wait(1100) moves a playing track past its first second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        pump();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private View row(int index) {
        final RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler);
        // Lays the list out at 480x1600 by hand, since a row has a view holder only once laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void tap(int index) {
        row(index).performClick();
        pump();
    }

    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.track_row_title)).getText().toString();
    }

    private boolean shows(int id) {
        return player.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsTheSampleTracksAndTappingOnePlaysIt() {
        assertEquals(TITLES.length, ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], rowTitle(i));
        }
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        tap(1);
        assertEquals(true, shows(R.id.pause));
        assertEquals(false, shows(R.id.play));
        assertEquals("Evening Tone", text(R.id.track_title));
        // A 2000 ms track shows as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_row_state).getVisibility());
        wait(1100);
        assertEquals("0:01", text(R.id.time_current));
        // Dragging the seek bar moves the service's position
        shadowOf((android.widget.SeekBar) player.findViewById(R.id.seekbar)).getOnSeekBarChangeListener().onProgressChanged(null, 100, true);
        // The label changes at once, before any pump. Pumping then lets the seek reach the
        // service, whose position must be below 500 ms.
        assertEquals("0:00", text(R.id.time_current));
        pump();
        assertEquals(true, audio.getCurrentPosition() < 500);
    }

    @Test
    public void playPausesBlinksAndResumes() {
        click(R.id.play);
        assertEquals(TITLES[0], text(R.id.track_title));
        wait(1100);
        click(R.id.pause);
        assertEquals(true, shows(R.id.play));
        assertEquals(false, shows(R.id.pause));
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500.
        wait(500);
        assertEquals(false, shows(R.id.time_current));
        wait(500);
        assertEquals(true, shows(R.id.time_current));
        click(R.id.play);
        assertEquals(true, shows(R.id.pause));
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        // Resuming continues from the paused position, one second in.
        assertEquals("0:01", text(R.id.time_current));
        wait(600);
        assertEquals(true, shows(R.id.time_current));
        assertEquals(TITLES[0], text(R.id.track_title));
    }

    @Test
    public void stopResetsTheControls() {
        tap(2);
        wait(1100);
        shadowOf(player).clickMenuItem(R.id.stop);
        pump();
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(true, shows(R.id.play));
        assertEquals(false, shows(R.id.pause));
        // The playing marker on the stopped row becomes INVISIBLE.
        assertEquals(View.INVISIBLE, row(2).findViewById(R.id.track_row_state).getVisibility());
    }

    @Test
    public void nextAndPreviousFollowTheShuffleOrder() {
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.play);
        // shuffleOrder holds track indexes, mapped to titles through TITLES.
        final java.util.List<Integer> order = audio.getPlaylist().shuffleOrder;
        assertEquals(TITLES[order.get(0)], text(R.id.track_title));
        click(R.id.next);
        assertEquals(TITLES[order.get(1)], text(R.id.track_title));
        click(R.id.next);
        assertEquals(TITLES[order.get(2)], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(TITLES[order.get(1)], text(R.id.track_title));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        tap(1);
        // 2100 ms passes the 2000 ms end, so track 1's end moves on to track 2.
        wait(2100);
        assertEquals(TITLES[2], text(R.id.track_title));
        // Each click moves the repeat mode on. The first repeats the current track, the next wraps
        // from the last track to the first, and the third turns repeat off, so the last track's
        // end stops playback.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        wait(2100);
        assertEquals(TITLES[2], text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        click(R.id.indicator_repeat);
        tap(3);
        wait(2100);
        assertEquals(TITLES[0], text(R.id.track_title));
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        tap(3);
        wait(2100);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void modesPersistAcrossARestartOfTheScreen() {
        click(R.id.indicator_shuffle);
        // Shuffle on and repeat all are set, then the screen is destroyed and restarted. The next
        // clicks move on from the saved modes: repeat all becomes off, and shuffle on becomes off.
        shadowOf(player).clickMenuItem(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        pump();
        start();
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() {
        // Makes setting track 3's data source throw, so the screen must show the error title and
        // the play button.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.getResources().getStringArray(R.array.Audioplayer_1591351971_2760e591aa_track_files)[3]),
                new IOException("refused"));
        tap(3);
        assertEquals("Unable to play Elephant Radio", text(R.id.track_title));
        assertEquals(true, shows(R.id.play));
    }

    @Test
    public void shareSendsATextNamingTheTrack() {
        tap(0);
        shadowOf(player).clickMenuItem(R.id.share);
        // The menu share names the playing track, while the long-press share below names the
        // pressed row's track.
        assertEquals("Listening to Morning Tone", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(1).performLongClick();
        final org.robolectric.shadows.ShadowAlertDialog menu = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (app.getString(R.string.audio_context_menu_share).equals(menu.getAdapter().getItem(i).toString())) {
                menu.clickOnItem(i);
            }
        }
        final Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Evening Tone", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aReplacedPlaylistKeepsThePlayingTrackCurrent() throws Exception {
        // A saved list with the tracks in another order than the resource arrays
        controller.pause().stop().destroy();
        pump();
        final java.io.File file = app.getFileStreamPath("Audioplayer_1591351971_2760e591aa_playlist.json");
        final org.json.JSONObject saved = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        final Object first = saved.getJSONArray("items").get(0);
        // Swaps the first two saved items, so after restart row 0 is Evening Tone.
        saved.getJSONArray("items").put(0, saved.getJSONArray("items").get(1)).put(1, first);
        java.nio.file.Files.write(file.toPath(), saved.toString().getBytes("UTF-8"));
        start();
        // Starts Evening Tone, now at row 0.
        tap(0);
        // The screen left and opened again twice while the track plays
        for (int i = 0; i < 2; i++) {
            controller.pause().stop().destroy();
            pump();
            start();
        }
        // After the restarts, the saved order and the playing marker are both still shown.
        assertEquals("Evening Tone", rowTitle(0));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.track_row_state).getVisibility());
        row(0).performLongClick();
        final android.widget.Adapter menu = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        final java.util.List<String> entries = new java.util.ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            entries.add(menu.getItem(i).toString());
        }
        assertEquals(true, entries.contains(app.getString(R.string.audio_context_menu_pause)));
        assertEquals(true, entries.contains(app.getString(R.string.audio_context_menu_stop)));
        // Refresh expands the list from the arrays again; the track's end plays the one after it there
        shadowOf(player).clickMenuItem(R.id.refresh);
        pump();
        // After refresh the arrays' order is back, so the playing Evening Tone sits at row 1.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_row_state).getVisibility());
        wait(2100);
        assertEquals(TITLES[2], text(R.id.track_title));
    }

    @Test
    public void aPlayRequestForAnUnloadedPlaylistPlaysItsTrackOnceLoaded() {
        // A separate service instance with no playlist loaded yet.
        final AudioService fresh = Robolectric.setupService(AudioService.class);
        // Prefix shared by the extra keys the play intent carries.
        final String x = "com.ixlerel.dev519330.app772018.extra.";
        final Intent load = Audioplayer_1591351971_2760e591aa_PlaylistManager.createLoadIntent(app, "Audioplayer_1591351971_2760e591aa_playlist.json");
        // Asks for track 0 of the playlist identified by the player class name, with a
        // PendingIntent that loads it. The service has no playlist until that load runs.
        fresh.onStartCommand(new Intent(fresh.getPlayAction(), null, app, AudioService.class)
                .putExtra(x + "TRACK_INDEX", 0).putExtra(x + "TITLE", TITLES[2])
                .putExtra(x + "PLAYLIST_ID", Audioplayer_1591351971_2760e591aa.class.getName())
                .putExtra(x + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals(null, fresh.getPlaylist());
        // Pumping runs the queued load on the manager service. The fresh service must then be
        // playing, with the TITLE passed above as its now-playing text.
        pump();
        assertEquals(AudioService.PlaybackState.Playing, fresh.getState());
        assertEquals(TITLES[2], fresh.getNowPlayingText());
        fresh.onDestroy();
    }
}
