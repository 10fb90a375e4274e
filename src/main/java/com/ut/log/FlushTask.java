/*
 * Runnable that, when run, moves the given LogStore's cached records into storage via flush.
 */
package com.ut.log;

/**
 * 刷入任务
 */
final class FlushTask implements Runnable {

    final LogStore logStore;

    FlushTask(final LogStore logStore) {
        this.logStore = logStore;
    }

    @Override
    public final void run() {
        this.logStore.flush();
    }
}
