/*
 * Stand-in for the analytics SDK's log storage type (com.ut.log), which can't be had here.
 * Members called by LogStore only.
 */
package com.ut.log;

import java.util.List;

interface LogStorage {

    void insert(List<LogRecord> records);

    List<LogRecord> query(int maxCount);

    boolean delete(List<LogRecord> records);
}
