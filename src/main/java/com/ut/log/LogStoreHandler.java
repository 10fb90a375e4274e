/*
 * Handler bound to the LogStore's background looper; each MSG_FLUSH message runs flush there, so
 * timed and size-triggered inserts happen off the caller's thread.
 */
package com.ut.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class LogStoreHandler extends Handler {

    final LogStore logStore;

    LogStoreHandler(final LogStore logStore, final Looper looper) {
        super(looper);
        this.logStore = logStore;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == LogStore.MSG_FLUSH) {
            this.logStore.flush();
        }
        super.handleMessage(msg);
    }
}
