package com.ixlerel.dev519330.app772018;

/**
 * Plain stand-in for the ad service's configuration; the ad service is not rebuilt.
 * It only names the placements the screens ask for.
 */
public final class AdConfig {

    public enum AdPlacement {
        CONTENT
    }

    private AdConfig() {
    }
}
