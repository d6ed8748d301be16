package com.ixlerel.dev519330.app772018;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative values give 0:00. */
    static String format(int millis) {
        final int seconds = Math.max(millis, 0) / 1000;
        final int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
