package com.ixlerel.dev519330.app772018;

/**
 * Receives the tags read by FileInfoTask or AssetInfoTask, on the main thread; null when the
 * track could not be read.
 */
interface FileInfoListener {
    void onFileInfoFetched(FileInfo info);
}
