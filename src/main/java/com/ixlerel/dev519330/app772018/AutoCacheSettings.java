package com.ixlerel.dev519330.app772018;

/**
 * Build-time setting of the audio cache: this app's player caches downloads.
 */
public final class AutoCacheSettings {
    private static final boolean ENABLED = true;

    private AutoCacheSettings() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
