/*
 * Owns one SQLite database with a single download table and serves query, insert, update and
 * delete calls routed by a UriMatcher, content-provider style. getInstance hands out a
 * process-wide instance whose constructor opens a writable handle that every operation reuses.
 * When that handle is null or closed, each operation returns null or 0 without touching SQLite.
 * Successful inserts, and updates and deletes on a matched URI, notify observers of the calling
 * URI through the ContentResolver. Query results are wrapped so they still expose cursor windows.
 */
package cn.dradaria.music.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import cn.dradaria.music.util.BeanLog;

public class MusicDBHelper extends SQLiteOpenHelper {

    /**
     * Match codes returned by URI_MATCHER: the whole table versus one row addressed by numeric id.
     */
    public static final int DOWNLOAD_ITEMS = 4;
    public static final int DOWNLOAD_ITEM_ID = 5;

    public static final String TABLE_DOWNLOAD = "download";

    public static final String DATABASE_NAME = "nubiaMp3DB.db";
    public static final int DATABASE_VERSION = 2;
    public static final String TAG = "MusicDownloadDatabaseHelper";
    /**
     * Built with -1 (UriMatcher.NO_MATCH), so unknown URIs match -1 and fall to each switch's
     * default branch.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(-1);

    private static MusicDBHelper instance = null;
    private Context mContext;
    private SQLiteDatabase mDatabase = null;

    static {
        // Only URIs under this authority are recognised: download/7 under it yields
        // DOWNLOAD_ITEM_ID, and the same path under any other authority yields -1.
        URI_MATCHER.addURI("nubiaMp3", "download", DOWNLOAD_ITEMS);
        URI_MATCHER.addURI("nubiaMp3", "download/#", DOWNLOAD_ITEM_ID);
    }

    /**
     * Opens the database straight away; if that fails, mDatabase is left null, which getInstance
     * checks.
     */
    MusicDBHelper(Context context, String dbName, int dbVersion) {
        super(context, dbName, null, dbVersion);
        mContext = context;
        openDataBase();
    }

    /**
     * Double-checked lazy singleton built from the application context, so it does not hold a
     * shorter-lived context. dbName and dbVersion only matter on the first successful call; later
     * calls return the existing instance whatever they pass. If the database could not be opened,
     * the new instance is discarded and null is returned, so a later call tries again.
     */
    public static MusicDBHelper getInstance(Context context, String dbName, int dbVersion) {
        if (instance == null) {
            synchronized (MusicDBHelper.class) {
                if (instance == null) {
                    instance = new MusicDBHelper(context.getApplicationContext(), dbName,
                            dbVersion);
                }

                if (instance.mDatabase == null) {
                    instance = null;
                }
            }
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        BeanLog.d("DownloadDatabaseHelper", "+++DatabaseHelper create new database!!!");
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BeanLog.d("DownloadDatabaseHelper", "+++updateDatabase,fromVersion:" + oldVersion + ",toVersion:" + newVersion);
        // Any version change discards every stored download row before the table is rebuilt.
        dropTable(db);
        createTable(db);
    }

    /**
     * getWritableDatabase may run onCreate or onUpgrade first. An IllegalStateException or
     * SQLiteException leaves mDatabase null, so operations return null or 0 instead of failing.
     */
    public final void openDataBase() {
        try {
            mDatabase = getWritableDatabase();
            BeanLog.d("DownloadDatabaseHelper", "+++DatabaseHelper open database!!!");
        } catch (IllegalStateException | SQLiteException e) {
            mDatabase = null;
        }
    }

    /**
     * IF NOT EXISTS makes the statement harmless when the table already exists. A failure is
     * logged and rethrown, so it propagates out of onCreate or onUpgrade.
     */
    private void createTable(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS download("
                    + " _id INTEGER PRIMARY KEY,"
                    + "_data TEXT ,"
                    + "url TEXT ,"
                    + " url_md TEXT ,"
                    + "singer_img TEXT,"
                    + "lyric_url TEXT ,"
                    + " track_title TEXT,"
                    + "artist TEXT,"
                    + "album TEXST,"
                    + "file_type INTEGER ,"
                    + " postfix TEXT ,"
                    + "total_bytes INTEGER,"
                    + "current_bytes INTEGER,"
                    + " save_path TEXT ,"
                    + "save_name TEXT,"
                    + "file_name TEXT,"
                    + "visibility INTEGER,"
                    + "control INTEGER,"
                    + "status INTEGER,"
                    + "added_time INTEGER,"
                    + "last_mod INTEGER ,"
                    + "scanned INTEGER ,"
                    + "bitrate TEXT ,"
                    + "song_id INTEGER " + ");");
        } catch (SQLException ex) {
            BeanLog.d("DownloadDatabaseHelper", "++++couldn't create table in downloads database");
            throw ex;
        }
    }

    private void dropTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS download");
        } catch (SQLException ex) {
            BeanLog.d("DownloadDatabaseHelper", "++++ouldn't drop table in downloads database");
            throw ex;
        }
    }

    /**
     * Only the whole-table code is served; a single-row URI, an unknown one, or a null or closed
     * database returns null. A null or empty sortOrder becomes added_time DESC, so the highest
     * added_time comes first.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        int table = URI_MATCHER.match(uri);
        BeanLog.d("DownloadDatabaseHelper", "+++query,url:" + uri + ",table:" + table);

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor ret = null;
        if (mDatabase == null || !mDatabase.isOpen()) {
            return null;
        }

        switch (table) {
            case DOWNLOAD_ITEMS: {
                String orderBy;
                if (sortOrder == null || sortOrder.length() == 0) {
                    orderBy = "added_time DESC";
                } else {
                    orderBy = sortOrder;
                }

                qb.setTables(TABLE_DOWNLOAD);
                if (selectionArgs != null) {
                    for (String selectionArg : selectionArgs) {
                        BeanLog.d("DownloadDatabaseHelper", "query string selectionArgs: " + selectionArg);
                    }
                }
                ret = qb.query(mDatabase, projection, selection, selectionArgs, null, null, orderBy,
                        null);
                if (ret != null) {
                    ret = new CrossProcessCursorWrapper(ret);
                }
                break;
            }
            default:
                break;
        }

        return ret;
    }

    /**
     * Returns null when the URI is not the whole-table code, the database is closed, the insert
     * fails, or any exception is thrown; exceptions are printed, not rethrown.
     */
    private Uri insertInternal(Uri uri, ContentValues values) {
        Uri myReturn = null;

        try {
            int table = URI_MATCHER.match(uri);
            BeanLog.d("DownloadDatabaseHelper", "+++insertInternal,uri:" + uri + ",match:" + table);

            if (mDatabase != null && mDatabase.isOpen()) {
                long rowID = 0;
                switch (table) {
                    case DOWNLOAD_ITEMS: {
                        rowID = mDatabase.insert(TABLE_DOWNLOAD, "", values);
                        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id
                        // counts as success.
                        if (rowID > 0) {
                            // The new row's URI is MusicDBConfig's download content URI plus the
                            // id, e.g. row 12 gives that URI followed by /12.
                            Uri newDownloadUri = Uri.parse(MusicDBConfig.DownloadItemColumns.getContentUri() + "/" + rowID);
                            BeanLog.d("DownloadDatabaseHelper", "+++insert DOWNLOAD_ITEMS,newUri:" + newDownloadUri);
                            myReturn = newDownloadUri;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return myReturn;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return insert(uri, values, true);
    }

    /**
     * Observers are notified of the URI passed in, not of the new row URI, and only when the
     * insert produced a row.
     */
    public Uri insert(Uri uri, ContentValues values, boolean notify) {
        Uri myReturn = insertInternal(uri, values);
        if (myReturn != null && notify) {
            mContext.getContentResolver().notifyChange(uri, null);
        }
        return myReturn;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return update(uri, values, selection, selectionArgs, true);
    }

    /**
     * On the table URI, an empty values set skips SQLite, but observers are still notified when
     * notify is true; exceptions there are printed and 0 is returned. Unknown URIs return 0
     * without notifying.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs,
                      boolean notify) {
        int myReturn = 0;
        int table = URI_MATCHER.match(uri);
        BeanLog.d("DownloadDatabaseHelper", "+++update,uri:" + uri + ",match:" + table);
        if (mDatabase == null || !mDatabase.isOpen()) {
            return myReturn;
        }
        switch (table) {
            case DOWNLOAD_ITEMS: {
                if (values.size() > 0) {
                    try {
                        myReturn = mDatabase
                                .update(TABLE_DOWNLOAD, values, selection, selectionArgs);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (notify) {
                    mContext.getContentResolver().notifyChange(uri, null);
                }
                break;
            }
            case DOWNLOAD_ITEM_ID: {
                // For a URI ending download/7, the path segments are [download, 7], so index 1
                // gives "_id = 7"; the # pattern guarantees digits. This branch ignores selection
                // and selectionArgs.
                String myWhere = "_id = " + Long.parseLong(uri.getPathSegments().get(1));
                if (values.size() > 0) {
                    BeanLog.d("DownloadDatabaseHelper", "+++DOWNLOAD_ITEM_ID,update ,mywhere:"
                            + myWhere);
                    myReturn = mDatabase.update(TABLE_DOWNLOAD, values, myWhere, null);
                }
                if (notify) {
                    mContext.getContentResolver().notifyChange(uri, null);
                }
                break;
            }
            default:
                BeanLog.d("DownloadDatabaseHelper", "++unknown uri!");
                break;
        }

        return myReturn;

    }

    /**
     * Always notifies after a table-wide delete, with no option to skip it. A single-row URI
     * deletes nothing and returns 0.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int myReturn = 0;
        int table = URI_MATCHER.match(uri);
        BeanLog.d("DownloadDatabaseHelper", "+++delete,uri:" + uri);

        if (mDatabase == null || !mDatabase.isOpen())
            return myReturn;
        switch (table) {
            case DOWNLOAD_ITEMS:
                myReturn = mDatabase.delete(TABLE_DOWNLOAD, selection, selectionArgs);
                mContext.getContentResolver().notifyChange(uri, null);
            default:
                break;
        }

        return myReturn;
    }

    /**
     * Closes the handle but keeps the reference, so afterwards every operation sees isOpen() false
     * and returns null or 0 until openDataBase runs again.
     */
    public void closeDataBase() {
        if (mDatabase != null && mDatabase.isOpen()) {
            try {
                mDatabase.close();
            } catch (Exception ex) {
                BeanLog.e("DownloadDatabaseHelper", "closeDataBase error");
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        closeDataBase();
    }

    /**
     * CursorWrapper alone does not implement CrossProcessCursor, so this class forwards the three
     * window methods to the wrapped cursor, while all other calls go through CursorWrapper. The
     * constructor's cast throws ClassCastException if the cursor is not a CrossProcessCursor.
     */
    private final class CrossProcessCursorWrapper extends CursorWrapper implements
            CrossProcessCursor {

        private CrossProcessCursor crossProcessCursor;

        public CrossProcessCursorWrapper(Cursor cursor) {
            super(cursor);
            this.crossProcessCursor = (CrossProcessCursor) cursor;
        }

        @Override
        public final void fillWindow(int position, CursorWindow window) {
            crossProcessCursor.fillWindow(position, window);
        }

        @Override
        public final CursorWindow getWindow() {
            return crossProcessCursor.getWindow();
        }

        @Override
        public final boolean onMove(int oldPosition, int newPosition) {
            return crossProcessCursor.onMove(oldPosition, newPosition);
        }
    }

}
