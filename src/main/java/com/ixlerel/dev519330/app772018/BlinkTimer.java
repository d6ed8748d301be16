package com.ixlerel.dev519330.app772018;

import android.os.Handler;

/**
 * Runs an action every interval on the thread that created it, while running is set. The owner
 * starts it by posting task and setting running.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
