package com.ixlerel.dev519330.app772018;

/**
 * One entry of an AudioCacheMap. pinned marks a downloaded file kept in the cache; fileName is
 * the file's name inside the cache directory ("" when none).
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean pinned;
    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
