/*
 * Each log call passes one gate: debug mode on and a non-empty message. Only then is the text
 * handed to android.util.Log at the matching level. The one-argument d and v forms delegate to
 * their two-argument forms, so they pass the same gate.
 */
package cn.dradaria.music.util;

import android.util.Log;

import cn.dradaria.music.externalutils.TextUtil;

/**
 * The app's log. The one-argument forms log under tag "BeanLog"; null or empty messages are
 * skipped, as LogUtil does.
 */
public class BeanLog {
    public static final String TAG = "BeanLog";

    /**
     * Checked before every message; nothing in this class changes it, so as written only the
     * message test decides whether a line is written.
     */
    private static boolean DEBUG_MODE = true;

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (DEBUG_MODE && !TextUtil.isEmpty(msg)) {
            Log.d(tag, msg);
        }
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        if (DEBUG_MODE && !TextUtil.isEmpty(msg)) {
            Log.v(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG_MODE && !TextUtil.isEmpty(msg)) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG_MODE && !TextUtil.isEmpty(msg)) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG_MODE && !TextUtil.isEmpty(msg)) {
            Log.e(tag, msg);
        }
    }
}
