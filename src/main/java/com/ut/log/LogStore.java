/*
 * Buffers log records in memory and writes them in batches to a LogDatabase on its own handler
 * thread. addLog stamps each record with the current millisecond time and caches it. At 100 cached
 * records it requests an immediate flush; otherwise it schedules one five seconds out unless one
 * is already pending. flush swaps the cache out under its lock and inserts the batch. getLogs
 * flushes first so that a query also sees records still in memory.
 */
package com.ut.log;

import android.os.Handler;
import android.os.HandlerThread;

import com.ut.mini.base.SdkContext;
import com.ut.mini.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogStore {
    private static final String TAG = LogStore.class.getSimpleName();
    private static LogStore instance;
    private LogStorage storage;
    private List<LogRecord> logs = new CopyOnWriteArrayList<LogRecord>();

    Runnable flushTask = new FlushTask(this);
    private static final int CACHE_SIZE = 100;

    static final int MSG_FLUSH = 100;

    Handler handler = null;
    HandlerThread thread = null;

    private static final long TIMEOUT = 5 * 1000;

    private LogStore() {
        storage = new LogDatabase(
                SdkContext.getInstance().getContext());
        thread = new HandlerThread("log stroe");
        thread.start();
        handler = new LogStoreHandler(this, thread.getLooper());
    }

    public static synchronized LogStore getInstance() {
        if (instance == null) {
            instance = new LogStore();
        }
        return instance;
    }

    /**
     * 读取日志
     */
    public final List<LogRecord> getLogs(int maxCount) {
        Logger.debug(TAG, "[get] maxCount:" + maxCount);
        // 首先将缓存刷入存储
        flush();
        // 读取日志
        return this.storage.query(maxCount);
    }

    /**
     * 添加日志
     */
    public final void addLog(LogRecord log) {
        Logger.debug(TAG, "[add] eventId:" + log.eventId);
        log.time = System.currentTimeMillis() + "";
        synchronized (logs) {
            logs.add(log);
        }
        // The size is read outside the lock. For example, the 100th add drops any delayed flush
        // and posts one to run now.
        if (logs.size() >= CACHE_SIZE) {
            handler.removeMessages(MSG_FLUSH);
            handler.sendEmptyMessage(MSG_FLUSH);
        } else {
            // Only the first add after a flush starts the five-second timer; later adds wait on
            // that same pending message.
            if (!handler.hasMessages(MSG_FLUSH)) {
                handler.sendEmptyMessageDelayed(MSG_FLUSH,
                        TIMEOUT);
            }
        }
    }

    /**
     * 删除日志
     */
    public final boolean deleteLogs(List<LogRecord> list) {
        Logger.debug(TAG, "[delete] logs.size():" + list.size());
        return storage.delete(list);
    }

    /**
     * 刷入到存储
     */
    public final void flush() {
        List<LogRecord> list = null;
        synchronized (logs) {
            if (logs.size() > 0) {
                // Copying and then clearing under the lock means records added during the insert
                // go into the next batch instead of being lost.
                list = new ArrayList<LogRecord>(logs);
                logs.clear();
            }
        }
        if ((list != null) && (list.size() > 0)) {
            storage.insert(list);
        }
    }

}
