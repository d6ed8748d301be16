/*
 * Robolectric tests cover the track menu entries that make a track the default ringtone,
 * notification or alarm sound. Each test opens the player through TrackInfoTest helpers and picks
 * an entry for a track. It then takes the SetRingtoneService intent the player started and runs it
 * in place, checking the default sound URIs, the copied bytes and the MediaStore row. Further
 * tests cover the write-settings dialog and the storage permission step after it, the refusal of a
 * live stream, and the ringtone entry being absent without telephony.
 */
package com.ixlerel.dev519330.app772018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Asset of the first track; each copied sound must match its bytes.
     */
    private static final String ASSET = "Audioplayer_1591351971_2760e591aa/playlist_2/morning_tone.wav";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // Reports external storage as mounted in every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void grant(String... permissions) {
        // checkSelfPermission then reports these permissions as granted, so no request step
        // occurs.
        shadowOf(app).grantPermissions(permissions);
    }

    /** Robolectric allows writing settings unless told otherwise. */
    private void writeSettings(int mode) {
        // Sets the write_settings app-op for this app's uid and package; MODE_ERRORED makes
        // choosing an entry show the permission dialog.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode("android:write_settings", Process.myUid(), app.getPackageName(), mode);
    }

    /** The SetRingtoneService intent the player started last, or null; runs it when asked. */
    private Intent ringtoneService(boolean run) {
        Intent intent;
        // Intents for other services that come before it are removed from the queue and lost.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().endsWith(".SetRingtoneService")) {
                if (run) {
                    // handleIntent runs the service's work synchronously, so the default sound is
                    // already set when this returns.
                    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
                }
                return intent;
            }
        }
        return null;
    }

    @Test
    public void eachEntryCopiesTheTrackAndMakesItTheDefaultSound() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audioplayer_1591351971_2760e591aa player = TrackInfoTest.start();
        final byte[] track = read(app.getAssets().open(ASSET));
        // Each row: menu label, RingtoneManager type, expected storage directory, and the flag
        // column that must read 1.
        final Object[][] entries = {
                { "Set as ringtone", RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE },
                { "Set as notification sound", RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION },
                { "Set as alarm sound", RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM } };
        for (Object[] entry : entries) {
            final int type = (Integer) entry[1];
            // Each type starts unset, so a URI found afterwards comes from this entry.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
            TrackInfoTest.choose(player, 0, (String) entry[0]);
            assertNotNull(ringtoneService(true));
            final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            // The stored sound must be a byte-for-byte copy of the asset.
            assertArrayEquals(track, read(app.getContentResolver().openInputStream(sound)));
            try (Cursor row = app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.RELATIVE_PATH,
                    MediaStore.MediaColumns.DISPLAY_NAME, (String) entry[3] }, null, null, null)) {
                assertTrue(row.moveToFirst());
                // RELATIVE_PATH ends with a slash, so for the ringtone the two columns together
                // read "Ringtones/morning_tone.wav".
                assertEquals(entry[2] + "/morning_tone.wav", row.getString(0) + row.getString(1));
                assertEquals(1, row.getInt(2));
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            // Closes the stream whether reading succeeds or throws; readAllBytes needs Java 9 or
            // later.
            return stream.readAllBytes();
        }
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToSettingsThenToTheStorageStepAndDenialSetsNothing() throws Exception {
        // With the app-op errored, choosing an entry shows the explanation dialog and does not set
        // the sound.
        writeSettings(AppOpsManager.MODE_ERRORED);
        final Audioplayer_1591351971_2760e591aa player = TrackInfoTest.start();
        TrackInfoTest.choose(player, 0, "Set as alarm sound");
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.write_settings_permission_request),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowActivity.IntentForResult settings = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is expected under request code 50, and the storage permission below
        // under request code 3.
        assertEquals(50, settings.requestCode);

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The setting is allowed before the result arrives, so the player goes on to request
        // storage permission.
        shadowOf(player).receiveResult(settings.intent, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest storage = shadowOf(player).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        assertEquals(3, storage.requestCode);
        // Denying storage must end the flow: no service is started and no alarm sound is set.
        player.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(ringtoneService(false));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamCannotBeASound() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audioplayer_1591351971_2760e591aa player = TrackInfoTest.start();
        // Index 3 is the fourth track, a live stream; the player refuses with a toast and starts
        // nothing.
        TrackInfoTest.choose(player, 3, "Set as notification sound");
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneService(false));
    }

    @Test
    public void withoutTelephonyOnlyTheRingtoneIsRefused() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // PHONE_TYPE_NONE makes the device report no telephony.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        final Audioplayer_1591351971_2760e591aa player = TrackInfoTest.start();
        final ListView menu = TrackInfoTest.menu(player, 0);
        // No row of the menu may read "Set as ringtone".
        for (int i = 0; i < menu.getCount(); i++) {
            assertNotEquals("Set as ringtone", String.valueOf(menu.getItemAtPosition(i)));
        }
        TrackInfoTest.click(menu, "Set as notification sound");
        assertNotNull(ringtoneService(true));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
