/*
 * Static helpers for the picker: storage paths and free-space checks, and lookups and updates of
 * rows in the external audio MediaStore table by file path or by id. The per-id getters share
 * getAudioColumnById, which runs one query with the id as selection argument and returns the first
 * row's value as a string, or null when no row matches.
 */
package cn.dradaria.music.picker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

/**
 * Storage and external-media helpers of the picker; ids are MediaStore audio ids.
 */
public class MusicPickerUtil {

    /**
     * The storage root, without a trailing "/".
     */
    public static String getFilePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isStringEmpty(String str) {
        // Whitespace-only text counts as empty: "  " gives true.
        return str == null || str.trim().length() == 0;
    }

    public static boolean externalMemoryAvailable() {
        // Needs the storage both mounted and with at least one usable byte.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.getExternalStorageDirectory().getUsableSpace() > 0;
    }

    public static boolean internalMemoryAvailable() {
        return Environment.getDataDirectory().getUsableSpace() > 0;
    }

    /**
     * Returns -1 when no audio row has this path.
     */
    public static long getAudioIdByPath(Context context, String path) {
        long id = -1;
        // Matches the exact DATA path; if several rows share it, the first returned wins.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.DATA + "=?",
                new String[] { path }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    public static void updateTitleNameById(Context context, long id, ContentValues values) {
        // Only the row with this id in the external table is changed, with whatever columns values
        // holds.
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + " = ?", new String[] { String.valueOf(id) });
    }

    /**
     * The file name with its extension.
     */
    public static String getAudioNameById(Context context, long id) {
        String path = getAudioPathById(context, id);
        // Keeps what follows the last slash: "/sdcard/Music/a.mp3" gives "a.mp3"; a path with no
        // slash is returned whole.
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getAudioTitleById(Context context, long id) {
        return getAudioColumnById(context, id, MediaStore.Audio.Media.TITLE);
    }

    public static String getAudioPathById(Context context, long id) {
        return getAudioColumnById(context, id, MediaStore.Audio.Media.DATA);
    }

    /**
     * In milliseconds; 0 when the row is missing.
     */
    public static long getDurationById(Context context, long id) {
        String duration = getAudioColumnById(context, id, MediaStore.Audio.Media.DURATION);
        // Parsed from the string the column query returns, so "215000" gives 215000 ms.
        return duration == null ? 0 : Long.parseLong(duration);
    }

    private static String getAudioColumnById(Context context, long id, String column) {
        String value = null;
        // Only the external table is queried, so an id from the internal table finds nothing and
        // gives null.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { column }, MediaStore.Audio.Media._ID + " = ?", new String[] { String.valueOf(id) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }
}
