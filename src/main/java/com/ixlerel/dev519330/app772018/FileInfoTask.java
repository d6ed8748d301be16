package com.ixlerel.dev519330.app772018;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by URL or file path. A cancelled task does not call its
 * listener.
 */
class FileInfoTask extends AsyncTask<String, Void, FileInfo> implements MetadataTask {

    private final FileInfoListener listener;

    FileInfoTask(FileInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected FileInfo doInBackground(String... uris) {
        final String uri = uris[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (URLUtil.isNetworkUrl(uri)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new FileInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for an unreadable track
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(FileInfo info) {
        listener.onFileInfoFetched(info);
    }
}
