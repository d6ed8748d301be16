package com.ixlerel.dev519330.app772018;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset of the
 * playlist folder or the cached copy of a downloadable track) into the matching public
 * folder, adds it to MediaStore as that kind of sound and sets it with RingtoneManager. Broadcasts
 * RINGTONE_SET when done, ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev519330.app772018.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev519330.app772018.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev519330.app772018.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.ixlerel.dev519330.app772018.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev519330.app772018.SetRingtoneService.ERROR";

    /** The cache map the player shares with AudioCacheService. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        Uri soundUri = null;
        try {
            soundUri = setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            // MediaStore and RingtoneManager refuse with IllegalArgumentException or SecurityException
            e.printStackTrace();
        }
        final Intent broadcast = new Intent(soundUri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Returns the MediaStore URI of the new sound, or null when the track or the type cannot be used.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        final String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return null;
        }
        final String fileName = item != null ? AudioItem.getFileName(item.uri) : "";
        if (fileName.length() == 0) {
            return null;
        }
        final InputStream in = openTrack(item, folder);
        if (in == null) {
            return null;
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        final Uri soundUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore places the file in the public folder and hands out a stream
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            copy(in, soundUri != null ? resolver.openOutputStream(soundUri) : null);
        } else {
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            final File target = new File(dir, fileName);
            copy(in, new FileOutputStream(target));
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, target.length());
            soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (soundUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        }
        return soundUri;
    }

    /**
     * Opens an asset as the player resolves it (folder/uri) or the cached copy of a downloadable
     * track; null when there is nothing on this device to copy.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        String path = null;
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap != null) {
            path = cacheMap.getFilePath(item.uri);
        }
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return new FileInputStream(path);
    }

    /** Copies in to out, if there is an out, and closes both. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while (out != null && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }
}
