/*
 * Stand-in for the analytics SDK's logger (com.ut.mini), which can't be had here.
 */
package com.ut.mini.log;

import android.util.Log;

public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
