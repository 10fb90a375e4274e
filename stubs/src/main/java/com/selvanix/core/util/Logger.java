// Stand-in for the online SDK's switchable log.
package com.selvanix.core.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "SDK";
    private static boolean sEnabled = true;

    public static void enableLog(boolean enabled) {
        sEnabled = enabled;
    }

    public static void e(String msg) {
        if (sEnabled) {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (sEnabled) {
            Log.w(tag, String.valueOf(msg));
        }
    }
}
