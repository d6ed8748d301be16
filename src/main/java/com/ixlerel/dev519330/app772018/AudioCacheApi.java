package com.ixlerel.dev519330.app772018;

/**
 * The audio cache as its users see it; AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * Told of every state change of a cached item, keyed by the item's URI.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
