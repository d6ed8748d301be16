package com.ixlerel.dev519330.app772018;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type named under "default_play_mode" in the default preferences, STREAM when unset. */
    static PlayerType getDefaultPlayMode(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("default_play_mode", PlayerType.STREAM.name()));
    }
}
