package com.ixlerel.dev519330.app772018;

/**
 * Cancel flag of one cache map load or save.
 */
public class CacheDownloadTask implements CancelHandle {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
