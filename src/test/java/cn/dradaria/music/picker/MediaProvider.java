package cn.dradaria.music.picker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stands in for the platform's media provider (authority "media"), which Robolectric lacks: the
 * external volume's audio and files share the table "files", as on the device; the internal
 * volume's audio is the table "internal". Honours the "limit" query parameter
 * and a row's id at the end of the uri.
 */
public class MediaProvider extends ContentProvider {
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, parent INTEGER,"
            + " mime_type TEXT, title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, album TEXT,"
            + " duration INTEGER, date_added INTEGER, is_music INTEGER, is_ringtone INTEGER,"
            + " is_alarm INTEGER, is_notification INTEGER, _size INTEGER, album_id INTEGER, album_art TEXT)";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files " + COLUMNS);
        mDb.execSQL("CREATE TABLE internal " + COLUMNS);
        return true;
    }

    private static String table(Uri uri) {
        return "internal".equals(uri.getPathSegments().get(0)) ? "internal" : "files";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = uri.getLastPathSegment();
        if (id != null && TextUtils.isDigitsOnly(id)) { // a row's uri, as .../audio/media/5
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { id });
        }
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder,
                uri.getQueryParameter("limit"));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
