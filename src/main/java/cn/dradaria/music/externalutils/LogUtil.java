/*
 * Thin wrappers over android.util.Log that print only while the static debug flag is on and the
 * message is not empty. The one-argument forms use the tag "LogUtil". The flag starts on, and
 * Config's static block also sets it on.
 */
package cn.dradaria.music.externalutils;

import android.util.Log;

public class LogUtil {
	public static final String TAG = "LogUtil";

	private static boolean DEBUG_MODE = true;

	public static void setDebugMode(final boolean debugMode) {
		DEBUG_MODE = debugMode;
	}

	public static boolean isDebugMode() {
		return DEBUG_MODE;
	}

	public static void d(final String tag, final String msg) {
		// Messages that TextUtil.isEmpty reports as empty are dropped, even in debug mode.
		if (DEBUG_MODE && !TextUtil.isEmpty(msg)) {
			Log.d(tag, msg);
		}
	}

	public static void d(final String msg) {
		d(TAG, msg);
	}

	public static void w(final String tag, final String msg) {
		if (DEBUG_MODE && !TextUtil.isEmpty(msg)) {
			Log.w(tag, msg);
		}
	}

	public static void w(final String msg) {
		w(TAG, msg);
	}

	public static void e(final String tag, final String msg) {
		if (DEBUG_MODE && !TextUtil.isEmpty(msg)) {
			Log.e(tag, msg);
		}
	}

	public static void e(final String msg) {
		e(TAG, msg);
	}

	public static void i(final String tag, final String msg) {
		if (DEBUG_MODE && !TextUtil.isEmpty(msg)) {
			Log.i(tag, msg);
		}
	}

	public static void i(final String msg) {
		i(TAG, msg);
	}

	public static void v(final String tag, final String msg) {
		if (DEBUG_MODE && !TextUtil.isEmpty(msg)) {
			Log.v(tag, msg);
		}
	}

	public static void v(final String msg) {
		v(TAG, msg);
	}
}
