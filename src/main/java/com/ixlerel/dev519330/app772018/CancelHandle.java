package com.ixlerel.dev519330.app772018;

/**
 * Lets another thread stop a running job, which polls isCancelled() between its steps.
 */
public interface CancelHandle {
    void cancel();

    boolean isCancelled();
}
