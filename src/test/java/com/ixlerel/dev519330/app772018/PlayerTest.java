package com.ixlerel.dev519330.app772018;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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

    private static final String[] TITLES = {"Morning Tone", "Evening Tone", "Podcast Episode", "Elephant Radio"};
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
        final String[] files = app.getResources().getStringArray(R.array.Audioplayer_1591351971_2760e591aa_track_files);
        for (String file : files) {
            final DataSource source;
            if (file.startsWith("http")) {
                source = DataSource.toDataSource(file);
            } else {
                final AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + file);
                source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        audio = Robolectric.setupService(AudioService.class);
        manager = Robolectric.buildService(Audioplayer_1591351971_2760e591aa_PlaylistManager.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.ixlerel.dev519330.app772018.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), new LocalBinder<>(audio));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(Audioplayer_1591351971_2760e591aa.class).setup();
        player = controller.get();
        pump();
    }

    // Runs the main looper and hands the services the app started to the player and manager services
    private void pump() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            final String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, 1);
            } else if (name.equals(Audioplayer_1591351971_2760e591aa_PlaylistManager.class.getName())) {
                manager.onHandleIntent(next);
            }
        }
    }

    private void wait(int millis) {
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
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.track_row_title)).getText().toString();
    }

    private boolean shows(int id) {
        return player.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsTheSampleTracks() {
        assertEquals(TITLES.length, ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], rowTitle(i));
        }
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysIt() {
        row(1).performClick();
        pump();
        assertEquals(true, shows(R.id.pause));
        assertEquals(false, shows(R.id.play));
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_row_state).getVisibility());
        wait(1100);
        assertEquals("0:01", text(R.id.time_current));
    }
}
