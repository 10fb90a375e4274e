/*
 * Stand-in for the analytics SDK's log database (com.ut.log), which can't be had here. It keeps
 * the records in memory, oldest first.
 */
package com.ut.log;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class LogDatabase implements LogStorage {
    private final List<LogRecord> mRecords = new ArrayList<LogRecord>();

    LogDatabase(Context context) {
    }

    @Override
    public synchronized void insert(List<LogRecord> records) {
        mRecords.addAll(records);
    }

    @Override
    public synchronized List<LogRecord> query(int maxCount) {
        return new ArrayList<LogRecord>(mRecords.subList(0, Math.min(maxCount, mRecords.size())));
    }

    @Override
    public synchronized boolean delete(List<LogRecord> records) {
        return mRecords.removeAll(records);
    }
}
