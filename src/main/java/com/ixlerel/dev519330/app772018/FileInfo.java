package com.ixlerel.dev519330.app772018;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year of a track as its tags give them; a missing tag is null.
 */
final class FileInfo {
    final String artist;
    final String album;
    final String year;

    FileInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
