package cn.dradaria.upgrade.utils;

import android.util.Log;

/**
 * The updater's log. The one-argument forms log under tag "Upgrade".
 */
public class ULog {
    public static final String TAG = "Upgrade";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
