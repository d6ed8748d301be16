package com.ixlerel.dev519330.app772018;

/**
 * A live stream's status as its server's status page gives it. The shared empty() instance stands
 * for no status at all.
 */
final class AudioResult {
    private static final AudioResult EMPTY = new AudioResult(0, 0, 0, 0, 0, 0, "");

    /** 0 when the server has no source streaming. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    AudioResult(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static AudioResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
