/*
 * Runs on a background thread to open a media retriever on one asset descriptor and build a
 * FileInfo from it, then hands the result to the listener on the main thread.
 */
package com.ixlerel.dev519330.app772018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its descriptor, which the task closes. A cancelled task
 * does not call its listener.
 */
class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, FileInfo> implements MetadataTask {

    private final FileInfoListener listener;

    AssetInfoTask(FileInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected FileInfo doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is read; calling execute with none throws before anything is
        // opened.
        final AssetFileDescriptor afd = afds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes within the file the
            // descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new FileInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // An unreadable track becomes a null result, which the listener receives as is.
            return null;
        } finally {
            // Each release has its own try, so a failed retriever release still lets the
            // descriptor close.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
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
