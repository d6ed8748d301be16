package com.ixlerel.dev519330.app772018;

/**
 * A track info fetch the player holds while its progress dialog is up. The tasks are AsyncTasks,
 * whose own cancel(boolean) fulfils this.
 */
interface MetadataTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
