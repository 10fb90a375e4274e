/*
 * Static helpers for day counts, date and mm:ss formatting, calendar fields, and a clock shifted
 * by a server offset. setTimeGap stores a seconds offset in shared static state, and the two
 * getCurrentSync methods add it to the local clock, so it has to be set before their results match
 * the server.
 */
package com.selvanix.core.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimeUtils {

	/** 与服务器时间的时间差（秒） */
	private static long timeGap = 0;
	/**
	 * 86,400,000 ms, which is small enough that the int product does not overflow.
	 */
	private static final long NUM_MILLS_DAY = 24 * 60 * 60 * 1000;

	public static long NowToDays(long now) {
		// Integer division truncates, so the result counts whole days since the epoch in UTC, not
		// in local time.
		return now / NUM_MILLS_DAY;
	}

	public static long daysTo1970() {
		return System.currentTimeMillis() / NUM_MILLS_DAY;
	}

	public static long daysToNow(long date) {
		// The result is negative for a future date, and partial days are truncated.
		return (System.currentTimeMillis() - date) / NUM_MILLS_DAY;
	}

	public static String formatDate(long timestamp) {
		// A new formatter is built on each call, so no formatter state is shared between threads.
		return new SimpleDateFormat("yyyy年MM月dd日").format(timestamp);
	}

	public static String formatDateWithSep(long timestamp, String sep) {
		// sep goes into the pattern unquoted, so letters in it are read as pattern letters; "-"
		// gives yyyy-MM-dd.
		String format = "yyyy" + sep + "MM" + sep + "dd";
		return new SimpleDateFormat(format).format(timestamp);
	}

	/**
	 * @param format
	 *            例如 "%s/%s" 或 "%s#%s"
	 */
	public static String formatToMMSS(long seconds, String format) {
		// Minutes are not capped at 60: 3725 seconds gives 62 and 5, so "%s/%s" yields "62/05".
		int mins = (int) (seconds / 60);
		int secs = (int) (seconds % 60);

		return String.format(format, mins < 10 ? "0" + mins : String.valueOf(mins), secs < 10 ? "0" + secs : String.valueOf(secs));
	}

	public static String formatToPlayTime(long millis) {
		// Milliseconds are truncated to whole seconds: 61,999 gives 61 s, which is "01:01".
		int seconds = (int) (millis / 1000);
		int secs = seconds % 60;
		int mins = seconds / 60;
		return String.format("%s:%s", mins < 10 ? "0" + mins : String.valueOf(mins), secs < 10 ? "0" + secs : String.valueOf(secs));
	}

	/**
	 * @return 获取与服务器同步的当前毫秒时间
	 */
	public static long getCurrentSyncMills() {
		return timeGap * 1000 + System.currentTimeMillis();
	}

	/**
	 * @return 获取与服务器同步的当前时间（秒）
	 */
	public static long getCurrentSyncTime() {
		return timeGap + System.currentTimeMillis() / 1000;
	}

	public static int getMonth(long timeStamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeStamp);
		// Calendar.MONTH is zero-based, so January returns 0.
		return cal.get(Calendar.MONTH);
	}

	public static int getYear(long timeStamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeStamp);
		return cal.get(Calendar.YEAR);
	}

	/**
	 * 设置本地系统时间与服务器时间的时间差
	 * 
	 * @param timeGapSeconds
	 *            时间差（秒）
	 */
	public static void setTimeGap(long timeGapSeconds) {
		timeGap = timeGapSeconds;
	}

	/**
	 * @return 一年的第几个周
	 */
	public static int weekInYear(long timeStamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeStamp);
		// The week number follows the default locale's first-day-of-week rules.
		return cal.get(Calendar.WEEK_OF_YEAR);
	}
}
