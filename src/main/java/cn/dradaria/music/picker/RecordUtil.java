/*
 * Finds MediaStore playlists by name and reads, creates, clears and appends to them, and also
 * locates the folders where voice recordings are kept. An instance holds a playlist name, a row
 * position and a resolver. GetSelectedItemFileName calls GetFileNameInPosition, which calls
 * getPlaylistMemberCursor, which first calls the private getPlaylistId to turn the name into an
 * id. The static helpers work from a Context and use the playlist name held in the
 * R.string.recordlistname resource. isRecordFile joins two lookups: findParentPathById gives an
 * audio row's folder path, and getRecordFileDirectories gives the recording folders on each
 * writable storage volume.
 */
package cn.dradaria.music.picker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.EnvironmentProxy;

import java.io.File;
import java.util.ArrayList;

public class RecordUtil {

    private static final String TAG = "recordFragment";
    private ContentResolver mResolver = null;
    /**
     * Row index into the member cursor, which is sorted newest first, so 0 is the most recently
     * added member.
     */
    private int mPosition = -1;
    /**
     * Playlist name matched exactly against Playlists.NAME; getPlaylistId calls length() on it, so
     * it must not be null.
     */
    private String mDatabaseName = null;
    public static final String MP3_TYPE = "audio/mpeg";
    public static final String AMR_TYPE = "audio/amr";
    public static final String WAV_TYPE = "audio/x-wav";

    private static final String NEW_RECORD_DIR = "NubiaRecorder" ;
    private static final String OLD_RECORD_DIR = "record/recorder" ;
    private static final String LATEST_RECORD_DIR = "neoRecorder" ;
    /**
     * Returned by the static getPlaylistId(Context) when no playlist with the resource name exists
     * or the query fails.
     */
    private static final int INVALID_ID = -1 ;
    
    public RecordUtil(String db, int Position, ContentResolver Resolver) {
        mDatabaseName = db;
        mPosition = Position;
        mResolver = Resolver;
    }

    /**
     * Returns the file name, without folder or extension, of the member at the constructor's
     * position; returns "" when no member cursor could be opened.
     */
    public String GetSelectedItemFileName() {
        return GetFileNameInPosition(mPosition);
    }
    
    private String GetFileNameInPosition(int position) {
        String fileName = "";
        Cursor cur = getPlaylistMemberCursor();
        if (cur != null) {
            cur.moveToPosition(position);
            int index = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            String temp = cur.getString(index);
            // Example: "/sdcard/rec/memo.amr" gives startIndex 11 and endIndex 16, so the
            // substring is "memo".
            int startIndex = temp.lastIndexOf("/");
            int endIndex = temp.lastIndexOf(".");
            fileName = temp.substring(startIndex + 1, endIndex);
            BeanLog.v(TAG, "temp ----------------------------------->" + temp);
            // This method opened the cursor through getPlaylistMemberCursor, so it is responsible
            // for closing it.
            cur.close();
        }
        return fileName;
    }

    /**
     * Returns the members of the named playlist that have a non-empty title, newest first by
     * DATE_ADDED, or null when the playlist is not found, the resolver is null or the query
     * throws; the caller must close the cursor.
     */
    public Cursor getPlaylistMemberCursor() {
        Cursor cursor = null;
        
        BeanLog.v(TAG, "getPlaylistMemberCursor -----------------------------------");
        int palylistId = getPlaylistId();
        BeanLog.v(TAG, "palylistId = " + palylistId);
        if (palylistId >= 0 && mResolver != null) {
            try {
                StringBuilder where = new StringBuilder();
                where.append(MediaStore.Audio.Media.TITLE + " != ''");
                Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", palylistId);
                cursor = mResolver.query(uri, null, where.toString(), null, MediaStore.Audio.Playlists.Members.DATE_ADDED + " desc");
            } catch (Exception e) {
                BeanLog.v(TAG, "getCursor Exception!");
                BeanLog.v(TAG, "getCursor End -----------------------------------");
            }
        }
        return cursor;
    }

    
    /**
     * Looks up the Files row for the id and returns its MIME_TYPE, or null when no row matches;
     * the cursor is closed in finally even if the query throws.
     */
    public static String findTypeByAudio(Context context, long id) {
        String type = null;

        Cursor smartTypeCursor = null;
        try {
            Uri videoFormatUri = MediaStore.Files.getContentUri("external", id);
            smartTypeCursor = context.getContentResolver().query(videoFormatUri, null, null, null, null);
            if (smartTypeCursor != null && smartTypeCursor.moveToFirst()) {
                type = smartTypeCursor.getString(smartTypeCursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
            }
        } finally {
            if (smartTypeCursor != null) {
                smartTypeCursor.close();
            }
        }
        return type;
    }
    
    /**
     * The name is passed as a bound "?" argument, and only the first matching row's _ID is used;
     * returns -1 for an empty name, a null resolver, no match or an exception.
     */
    private int getPlaylistId(){
        BeanLog.v(TAG, "getPlaylistId");
        int palylistId = -1;
        if (mDatabaseName.length() > 0 && mResolver != null) {
            try {
                Uri contentUri = MediaStore.Audio.Playlists.getContentUri("external");
                String[] columns = new String[] { 
                    MediaStore.Audio.Playlists._ID
                };
                String query = MediaStore.Audio.Playlists.NAME + "=?";
                String[] paras = new String[] {
                    mDatabaseName
                };
                
                Cursor cursor = mResolver.query(contentUri, columns, query, paras, null);
                    
                if (cursor != null) {
                    // On an empty cursor moveToFirst leaves the position past the end, so
                    // isAfterLast is how the no-match case is detected.
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        palylistId = cursor.getInt(0);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                BeanLog.v(TAG, "getPlaylistId Exception!");
            }
        }
        return palylistId;
    }
    
    /**
     * Same lookup as the instance method, but the name comes from the recordlistname string
     * resource and a miss returns INVALID_ID.
     */
    public static long getPlaylistId(Context context){
        long palylistId = INVALID_ID;
        try {
            Uri contentUri = MediaStore.Audio.Playlists.getContentUri("external");
            String[] columns = new String[] { 
                MediaStore.Audio.Playlists._ID
            };
            String query = MediaStore.Audio.Playlists.NAME + "=?";
            String[] paras = new String[] {
                context.getResources().getString(R.string.recordlistname)
            };
            
            Cursor cursor = context.getContentResolver().query(contentUri, columns, query, paras, null);
                
            if (cursor != null) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    palylistId = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            BeanLog.v(TAG, "getCursor Exception!");
        }
        return palylistId;
    }
    
    /**
     * Inserts a playlist row named after the recordlistname resource and returns the new row's
     * Uri; it does not check whether a playlist with that name already exists.
     */
    public static Uri createPlaylist(Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, context.getResources().getString(R.string.recordlistname));
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.getContentUri("external"), values);
        return uri;
    }
    
    /**
     * Deletes every member row of the playlist, since the selection is null; the playlist row
     * itself is kept.
     */
    public static void clearPlaylist(Context context, long id) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        context.getContentResolver().delete(uri, null, null);
    }
    
    /**
     * Appends audioId with a play order equal to the current member count. For example, 3
     * members give play order 3. Errors are only logged.
     */
    public static void addToPlaylist(Context context, int audioId, long playlistId) {
        String[] cols = new String[]{"count(*)"};
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(uri, cols, null, null, null);
            if(cur != null) {
                // count(*) gives exactly one row, so the first column of the first row is the
                // current member count.
                cur.moveToFirst();
                final int base = cur.getInt(0);
                // The cursor is closed before the insert on the success path, which is why the
                // catch block only closes it when an exception occurs.
                cur.close();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(base));
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, Integer.valueOf(audioId));
                @SuppressWarnings("unused")
                Uri newUri = context.getContentResolver().insert(uri, values);
            }
        } catch (Exception e) {
            if(cur != null) {
                cur.close();
            }
            BeanLog.v(TAG, "getCursor Exception!");
        }
    }
    
    /**
     * Queries the audio table with an _ID selection built from the numeric id and returns the
     * ALBUM column, or null when no row matches.
     */
    public static String findAlbumByAudio(Context context, long id) {
        String type = null;

        Cursor smartTypeCursor = null;
        try {
            Uri videoFormatUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            final String where = MediaStore.Audio.Media._ID + "=" + id;
            smartTypeCursor = context.getContentResolver().query(videoFormatUri, null, where, null, null);
            if (smartTypeCursor != null && smartTypeCursor.moveToFirst()) {
                type = smartTypeCursor.getString(smartTypeCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
            }
        } finally {
            if (smartTypeCursor != null) {
                smartTypeCursor.close();
            }
        }
        return type;
    }

    /**
     * The non-removable volume counts as phone storage: either the primary external storage or,
     * when the primary is removable, the secondary volume from EnvironmentProxy. The result is
     * true only when that volume's state is MEDIA_MOUNTED.
     */
    public static boolean getPhoneCardWriteable() {
        boolean writable = !Environment.isExternalStorageRemovable() ? Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState()) : Environment.MEDIA_MOUNTED
                .equals(EnvironmentProxy.getSecondaryStorageState());
        return writable;
    }
    
    /**
     * Mirrors getPhoneCardWriteable for the removable volume, and is false when there is no
     * secondary volume at all.
     */
    public static boolean getSdCardWriteable() {
        boolean writable = !isSupportSDCardStorage() ? false :
            (Environment.isExternalStorageRemovable() ? Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState()) : Environment.MEDIA_MOUNTED
                .equals(EnvironmentProxy.getSecondaryStorageState()));
        return writable;
    }
    
    /**
     * A secondary volume is taken to exist whenever EnvironmentProxy reports a non-null directory
     * for it.
     */
    public static boolean isSupportSDCardStorage() {
        return EnvironmentProxy.getSecondaryStorageDirectory() != null ;
    }
    
    /**
     * Uses the same removable test as getSdcardStorage, so the two methods always return different
     * volumes.
     */
    public static File getPhoneStorage() {
        File phoneStorage = !Environment.isExternalStorageRemovable() ? Environment
                .getExternalStorageDirectory() : EnvironmentProxy.getSecondaryStorageDirectory();
        return phoneStorage;
    }
    
    /**
     * Returns null when there is no secondary volume; otherwise returns whichever volume
     * getPhoneStorage did not pick.
     */
    public static File getSdcardStorage() {
        File sdcard = !isSupportSDCardStorage() ? null : (!Environment.isExternalStorageRemovable() ? 
                EnvironmentProxy.getSecondaryStorageDirectory() : Environment.getExternalStorageDirectory());
        return sdcard;
    }
    
    /**
     * Builds up to six absolute paths: the three record folder names under the phone root, then
     * the same three under the SD root, each only when its volume is writable. It returns an empty
     * list when neither volume is writable. Example: a phone root of "/storage/emulated/0" adds
     * "/storage/emulated/0/record/recorder" for OLD_RECORD_DIR.
     */
    public static ArrayList<String> getRecordFileDirectories() {
        ArrayList<String> dirList = new ArrayList<String>();
        
        if (getPhoneCardWriteable()) {
            // record directories on phone storage
            File phoneStorage = getPhoneStorage();
            if (phoneStorage != null) {
                dirList.add(new File(phoneStorage.getAbsolutePath()
                        + File.separator + NEW_RECORD_DIR).toString());
                dirList.add(new File(phoneStorage.getAbsolutePath()
                        + File.separator + OLD_RECORD_DIR).toString());
                dirList.add(new File(phoneStorage.getAbsolutePath()
                        + File.separator + LATEST_RECORD_DIR).toString());
            }
        }
        
        if (getSdCardWriteable()) {
            // record directories on sdcard storage
            File sdcard = getSdcardStorage();
            if (sdcard != null) {
                dirList.add(new File(sdcard.getAbsolutePath()
                        + File.separator + NEW_RECORD_DIR).toString());
                dirList.add(new File(sdcard.getAbsolutePath()
                        + File.separator + OLD_RECORD_DIR).toString());
                dirList.add(new File(sdcard.getAbsolutePath()
                        + File.separator + LATEST_RECORD_DIR).toString());
            }
        }
        
        for (int i = 0; i < dirList.size(); i ++) {
            BeanLog.d(TAG, "dirList --  :" + i + " = " + dirList.get(i));
        }
        return dirList;
    }
    
    /**
     * The inner SELECT reads the parent column of the row with this id from the "files" table. The
     * outer query then returns the row whose _ID is that parent, which is the folder entry, and
     * its DATA column gives the folder path. The method returns null when either step finds
     * nothing.
     */
    public static String findParentPathById(Context context, long id) {
        String str = null;
        Cursor localCursor = null;
        try {
            Uri uri = MediaStore.Files.getContentUri("external");
            StringBuilder where = new StringBuilder();
            where.append(BaseColumns._ID + "=" + id);
            String selectPart = "SELECT " + MediaStore.Files.FileColumns.PARENT + " FROM " + "files" + " WHERE " + where;
            where = new StringBuilder().append(BaseColumns._ID).append(" IN ( ").append("" + selectPart).append(" )");
            localCursor = context.getContentResolver().query(uri, null, where.toString(), null, null);
            if (localCursor != null && localCursor.moveToFirst()) {
                int index = localCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                str = localCursor.getString(index);
            }
        } finally {
            if (localCursor != null) {
                localCursor.close();
            }
        }
        BeanLog.d(TAG, "findParentPathById -- audioId = " + id + ", str = " + str);
        return str;
    }
    
    /**
     * Compares strings exactly against a list that is rebuilt on every call, so a path with a
     * trailing slash or a different root spelling does not match.
     */
    public static boolean isRecordFile(String parentPath) {
        return getRecordFileDirectories().contains(parentPath);
    }
}
