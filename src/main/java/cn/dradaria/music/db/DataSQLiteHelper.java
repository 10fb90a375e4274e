/*
 * Builds and maintains the SQLite schema for a music library: tables for songs, albums, artists,
 * lyrics, favorites, playlists and their entries, play history, a now-playing queue, images and
 * scan folders, plus delete triggers that clean up dependent rows and views that join or summarize
 * the tables. getInstance hands out one shared helper. Opening it through getWritableDatabase
 * makes the framework call onCreate or onUpgrade, and both lead into updateDatabase.
 * updateDatabase applies numbered steps chosen by the stored version: below 13 everything is
 * dropped and rebuilt and the default folder rows are inserted, and below 14 a column is added to
 * the song table and the joined song view is rebuilt. close() releases the shared instance so that
 * a later getInstance starts fresh.
 */
package cn.dradaria.music.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

public final class DataSQLiteHelper extends SQLiteOpenHelper {

    /**
     * Null until getInstance first runs; close() of the shared helper sets it back to null so the
     * next getInstance builds a new helper.
     */
    private static DataSQLiteHelper mInstance = null;
    /**
     * Database file name that getInstance passes to the framework helper; the helper opens or
     * creates this file in the app's database directory.
     */
    private static final String DATABASE_NAME = "nubiamusic.db";
    /**
     * Schema version stored in the database file; raising it makes the framework call onUpgrade
     * with the old number. updateDatabase only reacts to the thresholds 13 and 14, so a higher
     * version needs its own step there, or the upgrade changes nothing but the stored number.
     */
    private static final int DATABASE_VERSION = 14;
    public static final String UNKNOWN_STRING = "<unknown>";
    public static final String TAB_MUSICINFOS = "musicInfos";
    public static final String TAB_ALBUMS = "albums";
    public static final String TAB_ARTISTS = "artists";
    public static final String TAB_LYRICS = "lyrics";
    public static final String TAB_FAVORITES = "favorites";
    public static final String TAB_PLAYLISTS = "playlists";
    public static final String TAB_PLAYHISTORY = "playhistory";
    public static final String TAB_PLAYLISTDATAS = "playlistdatas";
    public static final String TAB_DOWNLOADS = "downloads";
    public static final String TAB_IMAGES = "images";
    public static final String TAB_NOWPLAYINGS = "nowplayings";
    public static final String TAB_WHITELISTS = "whitelists";

    /**
     * Column name constants shared by the DDL here and by queries elsewhere; interface fields are
     * implicitly public static final. ID and _ID are the same string, and ALBUM_SONGS and
     * ARTIST_SONGS are both num_of_songs, so either name addresses the same column.
     */
    public interface COLUMN_NAME {
        String _ID = "_id";
        String ID = "_id";
        String MUSIC_ID = "music_id";
        String DATA = "data";
        String TITLE = "title";
        String TITLE_KEY = "title_key";
        String TITLE_LETTER = "title_letter";
        String ALBUM_ID = "album_id";
        String ALBUM = "album";
        String ALBUM_KEY = "album_key";
        String ALBUM_LETTER = "album_letter";
        String ALBUM_ART = "album_art";
        String ALBUM_IMG = "album_img";
        String ARTIST = "artist";
        String ARTIST_ID = "artist_id";
        String ARTIST_KEY = "artist_key";
        String ARTIST_NETID = "artist_netid";
        String ARTIST_LETTER = "artist_letter";
        String AUDIO_ID = "audio_id";
        String ALBUM_SONGS = "num_of_songs";
        String DURATION = "duration";
        String SIZE = "size";
        String TYPE = "type";
        String PARENT_PATH = "parent_path";
        String SONG_ID = "song_id";
        String DATE_MODIFIED = "date_modified";
        String INSERT_TAG = "insert_tag";
        String LYRIC_ID = "lyric_id";
        String LYRIC_NAME = "lyric_name";
        String LYRIC_PATH = "lyric_path";
        String IS_RECOGNIZE = "recognize_music";
        String DATE_RECOGNIZE = "date_recognize";
        String IS_LOSSLESS = "lossless_music";
        String ARTIST_ALBUMS = "num_of_albums";
        String ARTIST_SONGS = "num_of_songs";
        String ARTIST_IMG = "artist_img";
        String PLAYLIST_NAME = "playlist_name";
        String PLAYLIST_SONGS = "playlist_num_songs";
        String PLAYLIST_TYPE = "playlist_type";
        String PLAYLIST_MEDIA_ID = "playlist_media_id";
        String PLAYLIST_IMAGE_URL = "playlist_image_url";
        String PLAYLIST_ID = "playlist_id";
        String IMAGE_AVG_80 = "avg_80_80";
        String IMAGE_AVG_120 = "avg_120_120";
        String IMAGE_AVG_220 = "avg_220_220";
        String IMAGE_AVG_330 = "avg_330_330";
        String IMAGE_AVG_400 = "avg_400_400";
        String IMAGE_AVG_640 = "avg_640_640";
        String IMAGE_AVG_720 = "avg_720_720";
        String IMAGE_URL_80 = "image_url_80_80";
        String IMAGE_URL_120 = "image_url_120_120";
        String IMAGE_URL_220 = "image_url_220_220";
        String IMAGE_URL_330 = "image_url_330_330";
        String IMAGE_URL_400 = "image_url_400_400";
        String IMAGE_URL_640 = "image_url_640_640";
        String IMAGE_URL_720 = "image_url_720_720";
        String IMAGE_URL = "image_url";
        String IMAGE_PATH = "image_path";
        String SONG_URL = "song_url";
        String FOLDER_NAME = "folder_name";
        String FOLDER_DESCRIPTION = "folder_description";
        String FOLDER_IS_CHECKED = "folder_is_checked";
        String FOLDER_IS_WHITELIST = "folder_is_whitelist";
        String FOLDER_IS_SELECTED = "folder_is_selected";
        String FOLDER_PATH = "folder_path";
        String PLAYHISTORY_AUDIOID = "history_audio_id";
        String PLAYHISTORY_PLAY_TIME = "palytime";
        /**
         * This column is not part of CREATE_TABLE_MUSICINFOS; it exists only because the
         * version-14 step adds it with ALTER TABLE, on fresh installs as well as on upgrades.
         */
        String AVAILABLE_FLAG = "available_flag";
    }

    public static final String TRIGGER_MUSIC = "music_trigger";
    public static final String TRIGGER_ALBUMS = "album_trigger";
    public static final String TRIGGER_ARTISTS = "artist_trigger";
    public static final String TRIGGER_PLAYLISTS = "playlist_trigger";
    public static final String VIEW_AUDIO = "audios";
    public static final String VIEW_ALBUM = "album_infos";
    public static final String VIEW_ARTIST = "artist_infos";
    public static final String VIEW_IMAGE = "image_infos";
    public static final String VIEW_PLAYLIST = "playlist_infos";

    /**
     * Song table with one row per file path: data is UNIQUE NOT NULL, so inserting a second row
     * with an existing path fails. Its _id is the audio id that favorites, playlistdatas and
     * nowplayings refer to, and the music trigger relies on that. album_id, artist_id and lyric_id
     * are plain integers with no foreign-key clause; they are matched only through the audios view
     * joins and the album and artist triggers.
     */
    public static final String CREATE_TABLE_MUSICINFOS = "CREATE TABLE IF NOT EXISTS "
            + TAB_MUSICINFOS
            + " ( "
            + COLUMN_NAME.ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_NAME.MUSIC_ID
            + " INTEGER,"
            + COLUMN_NAME.DATA
            + " TEXT UNIQUE NOT NULL,"
            + COLUMN_NAME.TITLE
            + " TEXT NOT NULL,"
            + COLUMN_NAME.TITLE_KEY
            + " TEXT,"
            + COLUMN_NAME.TITLE_LETTER
            + " TEXT,"
            + COLUMN_NAME.SIZE
            + " INTEGER,"
            + COLUMN_NAME.DURATION
            + " INTEGER,"
            + COLUMN_NAME.ARTIST_ID
            + " INTEGER,"
            + COLUMN_NAME.ALBUM_ID
            + " INTEGER,"
            + COLUMN_NAME.PARENT_PATH
            + " TEXT,"
            + COLUMN_NAME.SONG_ID
            + " TEXT,"
            + COLUMN_NAME.TYPE
            + " INTEGER DEFAULT 0,"
            + COLUMN_NAME.DATE_MODIFIED
            + " INTEGER DEFAULT 0,"
            + COLUMN_NAME.LYRIC_ID
            + " INTEGER,"
            + COLUMN_NAME.INSERT_TAG + " INTEGER DEFAULT 0" + " )";

    /**
     * album_id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases SQLite's rowid and may
     * be supplied by the caller. The album name is UNIQUE NOT NULL, so two albums with the same
     * name cannot coexist even under different ids.
     */
    private static final String CREATE_TABLE_ALBUMS = "CREATE TABLE IF NOT EXISTS "
            + TAB_ALBUMS
            + " ( "
            + COLUMN_NAME.ALBUM_ID
            + " INTEGER PRIMARY KEY,"
            + COLUMN_NAME.ALBUM
            + " TEXT UNIQUE NOT NULL,"
            + COLUMN_NAME.ALBUM_KEY
            + " TEXT,"
            + COLUMN_NAME.ALBUM_LETTER
            + " TEXT,"
            + COLUMN_NAME.ALBUM_ART
            + " TEXT,"
            + COLUMN_NAME.ALBUM_IMG + " TEXT" + " )";
    
    /**
     * Artist rows, keyed like albums by an INTEGER PRIMARY KEY rowid alias, with a unique non-null
     * artist name and seven avg_*_* text columns that the artist_infos view passes through.
     */
    private static final String CREATE_TABLE_ARTISTS = "CREATE TABLE IF NOT EXISTS "
            + TAB_ARTISTS
            + " ( "
            + COLUMN_NAME.ARTIST_ID
            + " INTEGER PRIMARY KEY,"
            + COLUMN_NAME.ARTIST
            + " TEXT UNIQUE NOT NULL,"
            + COLUMN_NAME.ARTIST_KEY
            + " TEXT,"
            + COLUMN_NAME.ARTIST_LETTER
            + " TEXT,"
            + COLUMN_NAME.ARTIST_NETID
            + " TEXT,"
            + COLUMN_NAME.IMAGE_AVG_80
            + " TEXT,"
            + COLUMN_NAME.IMAGE_AVG_120
            + " TEXT,"
            + COLUMN_NAME.IMAGE_AVG_220
            + " TEXT,"
            + COLUMN_NAME.IMAGE_AVG_330
            + " TEXT,"
            + COLUMN_NAME.IMAGE_AVG_400
            + " TEXT,"
            + COLUMN_NAME.IMAGE_AVG_640
            + " TEXT,"
            + COLUMN_NAME.IMAGE_AVG_720
            + " TEXT,"
            + COLUMN_NAME.ARTIST_IMG + " TEXT" + " )";

    /**
     * Lyric rows are keyed by an autoincrement lyric_id, and lyric_name must be unique and
     * non-null; musicInfos.lyric_id links a song to one of them in the audios view.
     */
    private static final String CREATE_TABLE_LYRICS = "CREATE TABLE IF NOT EXISTS "
            + TAB_LYRICS
            + " ( "
            + COLUMN_NAME.LYRIC_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_NAME.LYRIC_NAME
            + " TEXT UNIQUE NOT NULL,"
            + COLUMN_NAME.LYRIC_PATH + " TEXT" + " )";

    /**
     * Each favorite is a bare audio_id pointing at musicInfos._id. Nothing prevents the same
     * audio_id from being stored twice, and rows are removed automatically when the song row is
     * deleted.
     */
    private static final String CREATE_TABLE_FAVORITES = "CREATE TABLE IF NOT EXISTS "
            + TAB_FAVORITES
            + " ( "
            + COLUMN_NAME._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_NAME.AUDIO_ID + " INTEGER )";

    /**
     * Playlist header rows; playlist_id autoincrements, so ids of deleted playlists are not
     * reused. The song entries live in playlistdatas.
     */
    private static final String CREATE_TABLE_PLAYLISTS = "CREATE TABLE IF NOT EXISTS "
            + TAB_PLAYLISTS
            + " ( "
            + COLUMN_NAME.PLAYLIST_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_NAME.PLAYLIST_NAME
            + " TEXT,"
            + COLUMN_NAME.PLAYLIST_TYPE
            + " TEXT,"
            + COLUMN_NAME.PLAYLIST_MEDIA_ID
            + " TEXT,"
            + COLUMN_NAME.PLAYLIST_IMAGE_URL
            + " TEXT,"
            + COLUMN_NAME.IMAGE_URL_80
            + " TEXT,"
            + COLUMN_NAME.IMAGE_URL_120
            + " TEXT,"
            + COLUMN_NAME.IMAGE_URL_220
            + " TEXT,"
            + COLUMN_NAME.IMAGE_URL_330
            + " TEXT,"
            + COLUMN_NAME.IMAGE_URL_400
            + " TEXT,"
            + COLUMN_NAME.IMAGE_URL_640
            + " TEXT,"
            + COLUMN_NAME.IMAGE_URL_720 + " TEXT" + " )";
    
    /**
     * Join table between playlists and songs: one row per song placed in a playlist. Deleting
     * either the playlist or the song removes the row through a trigger.
     */
    private static final String CREATE_TABLE_PLAYLISTDATAS = "CREATE TABLE IF NOT EXISTS "
            + TAB_PLAYLISTDATAS
            + " ( "
            + COLUMN_NAME._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_NAME.PLAYLIST_ID
            + " INTEGER,"
            + COLUMN_NAME.AUDIO_ID + " INTEGER" + " )";

    /**
     * Now-playing queue as a list of audio ids. The autoincrement _id gives insertion order, and
     * audio_id defaults to 0 when omitted.
     */
    private static final String CREATE_TABLE_NOWPLAYINGS = "CREATE TABLE IF NOT EXISTS "
            + TAB_NOWPLAYINGS
            + " ( "
            + COLUMN_NAME._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_NAME.AUDIO_ID + " INTEGER DEFAULT 0" + ")";

    /**
     * Image URLs and a local path keyed by album and artist name together. There is no uniqueness
     * constraint, so several rows can match one album/artist pair in the audios join and multiply
     * that song's rows.
     */
    private static final String CREATE_TABLE_IMAGES = "CREATE TABLE IF NOT EXISTS "
            + TAB_IMAGES
            + " ( "
            + COLUMN_NAME._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_NAME.ALBUM
            + " TEXT,"
            + COLUMN_NAME.ARTIST
            + " TEXT,"
            + COLUMN_NAME.IMAGE_URL
            + " TEXT,"
            + COLUMN_NAME.IMAGE_URL_80
            + " TEXT,"
            + COLUMN_NAME.IMAGE_URL_120
            + " TEXT,"
            + COLUMN_NAME.IMAGE_URL_220
            + " TEXT,"
            + COLUMN_NAME.IMAGE_URL_330
            + " TEXT,"
            + COLUMN_NAME.IMAGE_URL_400
            + " TEXT,"
            + COLUMN_NAME.IMAGE_URL_640
            + " TEXT,"
            + COLUMN_NAME.IMAGE_URL_720
            + " TEXT,"
            + COLUMN_NAME.IMAGE_PATH
            + " TEXT"
            + " )";
    /**
     * Scan folder settings. Name, description and path are NOT NULL, and the checked, whitelist
     * and selected flags are integers defaulting to 0. inserDefaultWhiteList fills this table
     * after each full rebuild.
     */
    public static final String CREATE_TABLE_BLACKWHITELISTS = "CREATE TABLE IF NOT EXISTS "
            + TAB_WHITELISTS
            + "("
            + COLUMN_NAME.ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_NAME.FOLDER_NAME
            + " TEXT NOT NULL,"
            + COLUMN_NAME.FOLDER_DESCRIPTION
            + " TEXT NOT NULL,"
            + COLUMN_NAME.FOLDER_IS_CHECKED
            + " INTEGER DEFAULT 0, "
            + COLUMN_NAME.FOLDER_IS_WHITELIST
            + " INTEGER DEFAULT 0, "
            + COLUMN_NAME.FOLDER_IS_SELECTED
            + " INTEGER DEFAULT 0,"
            + COLUMN_NAME.FOLDER_PATH
            + " TEXT NOT NULL"
            + " )";

    /**
     * When a song row is deleted, removes every playlistdatas, favorites and nowplayings row whose
     * audio_id equals the deleted _id. For example, deleting song _id 42 also drops it from every
     * playlist, from favorites and from the queue.
     */
    private static final String CREATE_TRIGGER_MUSIC = "CREATE TRIGGER IF NOT EXISTS "
            + TRIGGER_MUSIC + " DELETE ON " + TAB_MUSICINFOS
            + " BEGIN DELETE FROM " + TAB_PLAYLISTDATAS + " WHERE "
            + COLUMN_NAME.AUDIO_ID + " = old._id;" + "DELETE FROM "
            + TAB_FAVORITES + " WHERE " + COLUMN_NAME.AUDIO_ID + " = old._id;"
            + "DELETE FROM " + TAB_NOWPLAYINGS + " WHERE "
            + COLUMN_NAME.AUDIO_ID + " = old._id; END";
    /**
     * Deleting an album deletes every song with that album_id. Each of those song deletions in
     * turn fires music_trigger, so the songs also leave playlists, favorites and the queue.
     */
    private static final String CREATE_TRIGGER_ALBUMS = "CREATE TRIGGER IF NOT EXISTS "
            + TRIGGER_ALBUMS
            + " DELETE ON "
            + TAB_ALBUMS
            + " BEGIN "
            + " DELETE FROM "
            + TAB_MUSICINFOS
            + " WHERE "
            + COLUMN_NAME.ALBUM_ID + " = old." + COLUMN_NAME.ALBUM_ID + ";" + " END";

    /**
     * Deleting an artist deletes all songs carrying its artist_id, with the same cascade through
     * music_trigger. For example, removing artist_id 7 removes every musicInfos row whose
     * artist_id is 7 and all references to those songs.
     */
    private static final String CREATE_TRIGGER_ARTISTS = "CREATE TRIGGER IF NOT EXISTS "
            + TRIGGER_ARTISTS
            + " DELETE ON "
            + TAB_ARTISTS
            + " BEGIN "
            + " DELETE FROM "
            + TAB_MUSICINFOS
            + " WHERE "
            + COLUMN_NAME.ARTIST_ID
            + " = old."
            + COLUMN_NAME.ARTIST_ID
            + ";"
            + " END";
    
    /**
     * Deleting a playlist removes its entries from playlistdatas; the songs themselves stay.
     */
    private static final String CREATE_TRIGGER_PLAYLISTS = "CREATE TRIGGER IF NOT EXISTS "
            + TRIGGER_PLAYLISTS
            + " DELETE ON "
            + TAB_PLAYLISTS
            + " BEGIN "
            + " DELETE FROM "
            + TAB_PLAYLISTDATAS
            + " WHERE "
            + COLUMN_NAME.PLAYLIST_ID
            + " = old."
            + COLUMN_NAME.PLAYLIST_ID
            + ";"
            + " END";

    /**
     * Song view with everything from musicInfos plus the matching album, artist, lyric and image
     * rows. LEFT OUTER JOINs keep songs that have no album, artist or lyric row, with those
     * columns null. An image row matches only when both album name and artist name are equal, so a
     * song lacking either an album or an artist row never gets image columns.
     */
    private static final String CREATE_VIEW_AUDIO = "CREATE VIEW IF NOT EXISTS "
            + VIEW_AUDIO
            + " AS "
            + "SELECT * FROM "
            + TAB_MUSICINFOS
            + " LEFT OUTER JOIN "
            + TAB_ALBUMS
            + " ON "
            + TAB_MUSICINFOS
            + "."
            + COLUMN_NAME.ALBUM_ID
            + " = "
            + TAB_ALBUMS
            + "."
            + COLUMN_NAME.ALBUM_ID
            + " LEFT OUTER JOIN "
            + TAB_ARTISTS
            + " ON "
            + TAB_MUSICINFOS
            + "."
            + COLUMN_NAME.ARTIST_ID
            + " = "
            + TAB_ARTISTS
            + "."
            + COLUMN_NAME.ARTIST_ID
            + " LEFT OUTER JOIN "
            + TAB_LYRICS
            + " ON "
            + TAB_MUSICINFOS
            + "."
            + COLUMN_NAME.LYRIC_ID
            + " = "
            + TAB_LYRICS
            + "."
            + COLUMN_NAME.LYRIC_ID
            + " LEFT OUTER JOIN "
            + TAB_IMAGES
            + " ON "
            + TAB_ALBUMS
            + "."
            + COLUMN_NAME.ALBUM
            + " = "
            + TAB_IMAGES
            + "."
            + COLUMN_NAME.ALBUM
            + " AND "
            + TAB_ARTISTS
            + "."
            + COLUMN_NAME.ARTIST
            + " = "
            + TAB_IMAGES
            + "."
            + COLUMN_NAME.ARTIST;

    /**
     * One row per album_id over type-0 songs only; count(*) becomes num_of_songs. For example,
     * three type-0 songs with album_id 5 give one row with num_of_songs 3. artist is not
     * aggregated, so SQLite takes it from one row of the group, and an album shared by several
     * artists shows only one of them. Songs with a null album_id fall into a single group.
     */
    private static final String CREATE_VIEW_ALUBMINFO = "CREATE VIEW IF NOT EXISTS "
            + VIEW_ALBUM
            + " AS "
            + " SELECT "
            + VIEW_AUDIO
            + "."
            + COLUMN_NAME.ALBUM_ID
            + ", "
            + COLUMN_NAME.ALBUM
            + ", "
            + COLUMN_NAME.ALBUM_KEY
            + ", "
            + COLUMN_NAME.ALBUM_LETTER
            + ", "
            + COLUMN_NAME.ALBUM_ART
            + ", "
            + COLUMN_NAME.ALBUM_IMG
            + ", "
            + COLUMN_NAME.IMAGE_URL
            + ", "
            + COLUMN_NAME.IMAGE_URL_80
            + ", "
            + COLUMN_NAME.IMAGE_URL_120
            + ", "
            + COLUMN_NAME.IMAGE_URL_220
            + ", "
            + COLUMN_NAME.IMAGE_URL_330
            + ", "
            + COLUMN_NAME.IMAGE_URL_400
            + ", "
            + COLUMN_NAME.IMAGE_URL_640
            + ", "
            + COLUMN_NAME.IMAGE_URL_720
            + ", "
            + " count(*) AS "
            + COLUMN_NAME.ALBUM_SONGS
            + ", "
            + COLUMN_NAME.ARTIST
            + " FROM "
            + VIEW_AUDIO
            + " WHERE "
            + COLUMN_NAME.TYPE
            + " =" + "0 "
            + " GROUP BY "
            + VIEW_AUDIO + "." + COLUMN_NAME.ALBUM_ID;
    
    /**
     * One row per artist_id over type-0 songs. COUNT(DISTINCT album) counts distinct album names
     * and skips nulls, while COUNT(*) counts songs. For example, an artist with four songs spread
     * over two albums gets num_of_albums 2 and num_of_songs 4.
     */
    private static final String CREATE_VIEW_ARTISTINFO = "CREATE VIEW IF NOT EXISTS "
            + VIEW_ARTIST
            + " AS "
            + " SELECT "
            + VIEW_AUDIO
            + "."
            + COLUMN_NAME.ARTIST_ID
            + ", "
            + COLUMN_NAME.ARTIST
            + ", "
            + COLUMN_NAME.ARTIST_KEY
            + ", "
            + COLUMN_NAME.ARTIST_LETTER
            + ", "
            + COLUMN_NAME.IMAGE_AVG_80
            + ", "
            + COLUMN_NAME.IMAGE_AVG_120
            + ", "
            + COLUMN_NAME.IMAGE_AVG_220
            + ", "
            + COLUMN_NAME.IMAGE_AVG_330
            + ", "
            + COLUMN_NAME.IMAGE_AVG_400
            + ", "
            + COLUMN_NAME.IMAGE_AVG_640
            + ", "
            + COLUMN_NAME.IMAGE_AVG_720
            + ", "
            + COLUMN_NAME.ARTIST_IMG
            + ", "
            + " COUNT(DISTINCT "
            + COLUMN_NAME.ALBUM
            + " ) AS "
            + COLUMN_NAME.ARTIST_ALBUMS
            + ", "
            + " COUNT(*) AS "
            + COLUMN_NAME.ARTIST_SONGS
            + " FROM "
            + VIEW_AUDIO
            + " WHERE "
            + COLUMN_NAME.TYPE
            + " =" + "0 "
            + " GROUP BY "
            + VIEW_AUDIO + "." + COLUMN_NAME.ARTIST_ID;

    
    /**
     * Plain pass-through view of the images table.
     */
    private static final String CREATE_VIEW_IMAGEINFO = "CREATE VIEW IF NOT EXISTS "
            + VIEW_IMAGE + " AS " + " SELECT " + "*" + " FROM " + TAB_IMAGES;

    /**
     * One row per playlist with its song count. The left join keeps playlists that have no
     * entries, and the extra "audio_id not null" join condition together with count(audio_id)
     * makes such a playlist report 0. A count(*) would report 1 for the null-padded row. For
     * example, a playlist with two entries gives playlist_num_songs 2, and an empty one gives 0.
     */
    private static final String CREATE_VIEW_PLAYLISTINFO = "CREATE VIEW IF NOT EXISTS "
            + VIEW_PLAYLIST
            + " AS "
            + " SELECT "
            + COLUMN_NAME.PLAYLIST_ID
            + ","
            + COLUMN_NAME.PLAYLIST_NAME
            + ","
            + COLUMN_NAME.PLAYLIST_TYPE
            + ","
            + COLUMN_NAME.PLAYLIST_MEDIA_ID
            + ","
            + COLUMN_NAME.PLAYLIST_IMAGE_URL
            + ","
            + COLUMN_NAME.IMAGE_URL_80
            + ","
            + COLUMN_NAME.IMAGE_URL_120
            + ","
            + COLUMN_NAME.IMAGE_URL_220
            + ","
            + COLUMN_NAME.IMAGE_URL_330
            + ","
            + COLUMN_NAME.IMAGE_URL_400
            + ","
            + COLUMN_NAME.IMAGE_URL_640
            + ","
            + COLUMN_NAME.IMAGE_URL_720
            + ","
            + "count("
            + COLUMN_NAME.AUDIO_ID
            + ") AS "
            + COLUMN_NAME.PLAYLIST_SONGS
            + " from (select "
            + TAB_PLAYLISTS
            + "."
            + COLUMN_NAME.PLAYLIST_ID
            + ","
            + TAB_PLAYLISTS
            + "."
            + COLUMN_NAME.PLAYLIST_NAME
            + ","
            + TAB_PLAYLISTS
            + "."
            + COLUMN_NAME.PLAYLIST_TYPE
            + ","
            + TAB_PLAYLISTS
            + "."
            + COLUMN_NAME.PLAYLIST_MEDIA_ID
            + ","
            + TAB_PLAYLISTS
            + "."
            + COLUMN_NAME.PLAYLIST_IMAGE_URL
            + ","
            + TAB_PLAYLISTS
            + "."
            + COLUMN_NAME.IMAGE_URL_80
            + ","
            + TAB_PLAYLISTS
            + "."
            + COLUMN_NAME.IMAGE_URL_120
            + ","
            + TAB_PLAYLISTS
            + "."
            + COLUMN_NAME.IMAGE_URL_220
            + ","
            + TAB_PLAYLISTS
            + "."
            + COLUMN_NAME.IMAGE_URL_330
            + ","
            + TAB_PLAYLISTS
            + "."
            + COLUMN_NAME.IMAGE_URL_400
            + ","
            + TAB_PLAYLISTS
            + "."
            + COLUMN_NAME.IMAGE_URL_640
            + ","
            + TAB_PLAYLISTS
            + "."
            + COLUMN_NAME.IMAGE_URL_720
            + ","
            + COLUMN_NAME.AUDIO_ID
            + " from "
            + " "
            + TAB_PLAYLISTS
            + " left outer join "
            + TAB_PLAYLISTDATAS
            + " on "
            + TAB_PLAYLISTS
            + "."
            + COLUMN_NAME.PLAYLIST_ID
            + " = "
            + TAB_PLAYLISTDATAS
            + "."
            + COLUMN_NAME.PLAYLIST_ID
            + " and "
            + TAB_PLAYLISTDATAS
            + "."
            + COLUMN_NAME.AUDIO_ID
            + " not null )"
            + " group by "
            + COLUMN_NAME.PLAYLIST_ID;

    /**
     * Locks on the class object, so only one helper is created even under concurrent first calls.
     * The Context given on the first call is the one kept; later calls ignore their argument until
     * close() clears the instance.
     */
    public static synchronized DataSQLiteHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DataSQLiteHelper(context, DATABASE_NAME,
                    DATABASE_VERSION);
        }
        return mInstance;
    }

    /**
     * Used only by inserDefaultWhiteList to read the folder description strings from resources.
     */
    private final Context mContext;

    /**
     * Public constructors bypass the shared instance, so a helper built this way is a separate
     * object that close() does not treat as the shared one. No database is opened here; the
     * framework opens it lazily on the first getWritableDatabase.
     */
    public DataSQLiteHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    /**
     * Same as the four-argument constructor with the default cursor factory. getInstance uses this
     * form with the fixed name and version.
     */
    public DataSQLiteHelper(Context context, String name, int version) {
        super(context, name, null, version);
        mContext = context;
    }

    /**
     * A fresh database is treated as an upgrade from version 0, so every step in updateDatabase
     * runs: the full build under 13 and then the column addition under 14. Fresh installs and
     * upgraded ones therefore end with the same schema.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        updateDatabase(db, 0, DATABASE_VERSION);
    }

    /**
     * Called by the framework when the stored version is lower than DATABASE_VERSION; the version
     * thresholds in updateDatabase decide which steps run.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
        updateDatabase(db, oldVersion, newVersion);
    }

    /**
     * When this is the shared helper, clears the shared reference so the next getInstance opens a
     * new helper.
     */
    @Override
    public final synchronized void close() {
        super.close();
        // Takes the same class lock that the static synchronized getInstance holds, so clearing
        // the shared reference cannot interleave with a concurrent getInstance creating or
        // returning it.
        synchronized (DataSQLiteHelper.class) {
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }

    /**
     * Any exception from opening, creating or upgrading is logged and swallowed, so callers must
     * check for null.
     */
    @Override
    public final synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        try {
            // The framework runs onCreate or onUpgrade inside this call, inside a transaction. If
            // a step throws, the transaction rolls back, the stored version stays unchanged, and
            // the caller receives null.
            db = super.getWritableDatabase();
        } catch (Exception e) {
            // returns null when the database cannot be opened
            BeanLog.e(TAG, "getWritableDatabase failed: " + e);
        }
        return db;
    }

    /**
     * Drops every table, including downloads, which createTables never creates and so is only
     * removed if present. playhistory is not in this list, so a rebuild keeps an existing
     * playhistory table and its rows, because its CREATE uses IF NOT EXISTS.
     */
    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TAB_MUSICINFOS);
        db.execSQL("DROP TABLE IF EXISTS " + TAB_ALBUMS);
        db.execSQL("DROP TABLE IF EXISTS " + TAB_ARTISTS);
        db.execSQL("DROP TABLE IF EXISTS " + TAB_LYRICS);
        db.execSQL("DROP TABLE IF EXISTS " + TAB_FAVORITES);
        db.execSQL("DROP TABLE IF EXISTS " + TAB_PLAYLISTDATAS);
        db.execSQL("DROP TABLE IF EXISTS " + TAB_PLAYLISTS);
        db.execSQL("DROP TABLE IF EXISTS " + TAB_DOWNLOADS);
        db.execSQL("DROP TABLE IF EXISTS " + TAB_IMAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TAB_NOWPLAYINGS);
        db.execSQL("DROP TABLE IF EXISTS " + TAB_WHITELISTS);
    }

    /**
     * Drops the five views by name; IF EXISTS makes this a no-op on a fresh database.
     */
    private void dropViews(SQLiteDatabase db) {
        db.execSQL("DROP VIEW IF EXISTS " + VIEW_AUDIO);
        db.execSQL("DROP VIEW IF EXISTS " + VIEW_ALBUM);
        db.execSQL("DROP VIEW IF EXISTS " + VIEW_ARTIST);
        db.execSQL("DROP VIEW IF EXISTS " + VIEW_IMAGE);
        db.execSQL("DROP VIEW IF EXISTS " + VIEW_PLAYLIST);
    }

    /**
     * The views are defined over the tables and over audios itself, so this runs after
     * createTables, and audios is created before album_infos and artist_infos, which select from
     * it.
     */
    private void createViews(SQLiteDatabase db) {
        db.execSQL(CREATE_VIEW_AUDIO);
        db.execSQL(CREATE_VIEW_ALUBMINFO);
        db.execSQL(CREATE_VIEW_ARTISTINFO);
        db.execSQL(CREATE_VIEW_IMAGEINFO);
        db.execSQL(CREATE_VIEW_PLAYLISTINFO);
    }

    /**
     * audios is defined with SELECT * over musicInfos, so it is rebuilt after the version-14
     * column is added so that its definition is read again over the altered table. album_infos and
     * artist_infos list their columns explicitly, do not include the new column, and are not
     * rebuilt.
     */
    private void reCreateAudioView(SQLiteDatabase db) {
        db.execSQL("DROP VIEW IF EXISTS " + VIEW_AUDIO);
        db.execSQL(CREATE_VIEW_AUDIO);
    }

    /**
     * Every statement uses IF NOT EXISTS, so calling this on a database that still has some tables
     * leaves those tables and their rows untouched.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_MUSICINFOS);
        db.execSQL(CREATE_TABLE_ALBUMS);
        db.execSQL(CREATE_TABLE_ARTISTS);
        db.execSQL(CREATE_TABLE_LYRICS);
        db.execSQL(CREATE_TABLE_FAVORITES);
        db.execSQL(CREATE_TABLE_PLAYLISTS);
        db.execSQL(CREATE_TABLE_PLAYLISTDATAS);
        db.execSQL(CREATE_TABLE_NOWPLAYINGS);
        db.execSQL(CREATE_TABLE_IMAGES);
        db.execSQL(CREATE_TABLE_BLACKWHITELISTS);
        db.execSQL(CREATE_TABLE_PLAYHISTORY);

        BeanLog.v("createtable", "create");
    }

    /**
     * Triggers are named explicitly so that the rebuild can remove them even if their tables were
     * already gone.
     */
    private void dropTrigger(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_MUSIC);
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_ALBUMS);
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_ARTISTS);
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_PLAYLISTS);
    }

    /**
     * Must run after createTables, because each trigger is attached to, and deletes from, tables
     * that have to exist already.
     */
    private void createTrigger(SQLiteDatabase db) {
        db.execSQL(CREATE_TRIGGER_MUSIC);
        db.execSQL(CREATE_TRIGGER_ALBUMS);
        db.execSQL(CREATE_TRIGGER_ARTISTS);
        db.execSQL(CREATE_TRIGGER_PLAYLISTS);
    }

    /**
     * The play time column is declared LONG, which under SQLite's affinity rules gets NUMERIC
     * affinity; whole numbers are still stored as integers.
     */
    public static final String CREATE_TABLE_PLAYHISTORY = "CREATE TABLE IF NOT EXISTS "
            + TAB_PLAYHISTORY
            + " ( "
            + COLUMN_NAME._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_NAME.PLAYHISTORY_AUDIOID
            + " INTEGER,"
            + COLUMN_NAME.PLAYHISTORY_PLAY_TIME
            + " LONG" + " )";

    /**
     * Applies upgrade steps cumulatively by threshold. From 12, for example, the full rebuild runs
     * and then the version-14 ALTER; from 13, only the ALTER and the audios rebuild run. The full
     * rebuild discards all rows in the dropped tables.
     */
    private void updateDatabase(SQLiteDatabase db, int oldVersion,
            int newVersion) {
        // A lower target version is rejected by logging and throwing IllegalArgumentException;
        // nothing in the database is changed first.
        if (oldVersion > newVersion) {
            BeanLog.e(TAG, "Illegal update request: can't downgrade from "
                    + oldVersion + " to " + newVersion
                    + ". Did you forget to wipe data?");
            throw new IllegalArgumentException();
        }
        // Full rebuild in dependency order: views, tables and triggers are dropped, then tables,
        // views and triggers are created, then the default folder rows are inserted into the new
        // whitelists table.
        if (oldVersion < 13) {
            dropViews(db);
            dropTables(db);
            dropTrigger(db);
            createTables(db);
            createViews(db);
            createTrigger(db);
            inserDefaultWhiteList(db);
        }
        // The column is added with ALTER TABLE rather than through the CREATE statement. If
        // AVAILABLE_FLAG were also put in CREATE_TABLE_MUSICINFOS, this step would fail on fresh
        // installs with a duplicate column name.
        if (oldVersion < 14) {
            db.execSQL("ALTER TABLE " + TAB_MUSICINFOS + " ADD COLUMN "
                    + COLUMN_NAME.AVAILABLE_FLAG + " INTEGER DEFAULT (0);");
            reCreateAudioView(db);
        }
    }

    private static final String TAG = DataSQLiteHelper.class.getSimpleName();

    /**
     * Inserts 27 default scan folder rows in a fixed order, so their _id values come out ascending
     * in that order. Seventeen rows have folder_is_checked 1 and ten have 0. Some folder names
     * hold a slash and name a two-level folder.
     */
    private void inserDefaultWhiteList(SQLiteDatabase db) {
        // With no database or no context, no rows are inserted and only an error is logged, so the
        // whitelists table stays empty.
        if (db == null || mContext == null) {
            BeanLog.e(TAG, "inserDefaultWhiteList, db is Null!");
            return;
        }
        BeanLog.d(TAG, "inserDefaultWhiteList");
        // One ContentValues object is reused for every row. These three values are set once and
        // carried into all 27 inserts, and each block overwrites only name, description and
        // checked.
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME.FOLDER_IS_SELECTED, 0);
        // An empty string satisfies the NOT NULL constraint on folder_path, so every default row
        // has an empty path.
        values.put(COLUMN_NAME.FOLDER_PATH, "");
        values.put(COLUMN_NAME.FOLDER_IS_WHITELIST, 1);

        String description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_qqmusic);
        values.put(COLUMN_NAME.FOLDER_NAME, "qqmusic");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        // SQLiteDatabase.insert returns -1 on failure rather than throwing. The result is not
        // checked, so the following rows are still attempted.
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_baidumusic);
        values.put(COLUMN_NAME.FOLDER_NAME, "Baidu_music");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_Download);
        values.put(COLUMN_NAME.FOLDER_NAME, "Download");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 0);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_mobileqq);
        values.put(COLUMN_NAME.FOLDER_NAME, "tencent/MobileQQ");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 0);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_kgmusic);
        values.put(COLUMN_NAME.FOLDER_NAME, "kgmusic");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_LuooFM);
        values.put(COLUMN_NAME.FOLDER_NAME, "LuooFM");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_NubiaMusic);
        values.put(COLUMN_NAME.FOLDER_NAME, "NubiaMusic");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_MusicCut);
        values.put(COLUMN_NAME.FOLDER_NAME, "MusicCut");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 0);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_NubiaRecorder);
        values.put(COLUMN_NAME.FOLDER_NAME, "NubiaRecorder");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 0);
        db.insert(TAB_WHITELISTS, null, values);
        

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_NubiaRecorder);
        values.put(COLUMN_NAME.FOLDER_NAME, "neoRecorder");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 0);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_puddingMusic);
        values.put(COLUMN_NAME.FOLDER_NAME, "puddingMusic");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_record);
        values.put(COLUMN_NAME.FOLDER_NAME, "record");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 0);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_Qqmail);
        values.put(COLUMN_NAME.FOLDER_NAME, "tencent/Qqmail");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 0);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_ttpod);
        values.put(COLUMN_NAME.FOLDER_NAME, "ttpod");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_UCdownload);
        values.put(COLUMN_NAME.FOLDER_NAME, "UCdownload");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 0);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_wandoujia);
        values.put(COLUMN_NAME.FOLDER_NAME, "wandoujia");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 0);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_xiami);
        values.put(COLUMN_NAME.FOLDER_NAME, "xiami");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_KuwoMusic);
        values.put(COLUMN_NAME.FOLDER_NAME, "KuwoMusic");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_DUOMI);
        values.put(COLUMN_NAME.FOLDER_NAME, "DUOMI");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_12530);
        values.put(COLUMN_NAME.FOLDER_NAME, "12530");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_Doreso);
        values.put(COLUMN_NAME.FOLDER_NAME, "Doreso");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_netease);
        values.put(COLUMN_NAME.FOLDER_NAME, "netease/cloudmusic");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        db.insert(TAB_WHITELISTS, null, values);

        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_jdMusic);
        values.put(COLUMN_NAME.FOLDER_NAME, "jdMusic");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        db.insert(TAB_WHITELISTS, null, values);
        
        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_KwTingShu);
        values.put(COLUMN_NAME.FOLDER_NAME, "KwTingShu");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        db.insert(TAB_WHITELISTS, null, values);
        
        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_bluetooth);
        values.put(COLUMN_NAME.FOLDER_NAME, "bluetooth");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 0);
        db.insert(TAB_WHITELISTS, null, values);
        
        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_ting);
        values.put(COLUMN_NAME.FOLDER_NAME, "ting");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        db.insert(TAB_WHITELISTS, null, values);
        
        description = mContext.getResources().getString(
                R.string.scan_whitelist_folderDescription_Music);
        values.put(COLUMN_NAME.FOLDER_NAME, "Music");
        values.put(COLUMN_NAME.FOLDER_DESCRIPTION, description);
        values.put(COLUMN_NAME.FOLDER_IS_CHECKED, 1);
        // Last default row; after it the table holds exactly the rows inserted above, because the
        // rebuild step runs only right after dropping and recreating whitelists.
        db.insert(TAB_WHITELISTS, null, values);
    }

}
