/*
 * Exposes the music library database through a single content-provider authority, with a static
 * UriMatcher mapping each path to one table or read-side source. Writes go to base tables such as
 * musicInfos, albums, artists, playlists and whitelists, while library reads mostly use the
 * audios, album_infos, artist_infos, image_infos and playlist_infos sources, so writes notify
 * those read URIs to refresh cursors opened on them. Most inserts look up a key column first and
 * return the existing row's URI instead of adding a duplicate, and a music insert resolves its
 * album and artist names into ids. bulkInsert replays insert inside one transaction and uses a
 * static flag to send a single audios notification at the end. delete, insert, query and update
 * catch their own exceptions, so failures come back as -1, 0 or null.
 */
package cn.dradaria.music.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.EnvironmentProxy;

/**
 * The database is never cached in a field; each operation asks the shared helper for a readable or
 * writable database when it runs.
 */
public class MusicProvider extends ContentProvider {
    /**
     * Log tag passed to BeanLog in the whitelist insert branch.
     */
    private final String TAG = "MusicProvider";
    /**
     * Assigned in onCreate; every CRUD method dereferences it, so none may run before onCreate.
     */
    private DataSQLiteHelper mDataHelper;
    /**
     * Built once in the static block below and only read afterwards, so all instances share it.
     */
    private static final UriMatcher URI_MATCHER;
    /**
     * Static, so every instance in the process shares it. Only bulkInsert sets and clears it, and
     * only the music branch of insert reads it. Both methods synchronize on the instance, not the
     * class.
     */
    private static boolean mIsBulkInsertMusic = false;

    /**
     * Codes 11 to 30 name the writable tables, in pairs: the whole table, then one row picked by
     * the numeric last path segment.
     */
    private static final int MUSICINFOS = 11;
    private static final int MUSICINFO_ID = 12;
    private static final int ALBUMS = 13;
    private static final int ALBUM_ID = 14;
    private static final int ARTISTS = 15;
    private static final int ARTIST_ID = 16;
    private static final int NETAUDIOS = 17;
    private static final int NETAUDIO_ID = 18;
    private static final int IMAGES = 19;
    private static final int IMAGE_ID = 20;
    private static final int FAVORITES = 21;
    private static final int FAVORITE_ID = 22;
    private static final int PLAYLISTS = 23;
    private static final int PLAYLIST_ID = 24;
    private static final int LYRICS = 25;
    private static final int LYRIC_ID = 26;
    private static final int PLAYLISTDATAS = 27;
    private static final int PLAYLISTDATA_ID = 28;
    private static final int NOWPLAYINGS = 29;
    private static final int NOWPLAYING_ID = 30;

    /**
     * Codes 1 to 10 name the read-side sources. Only query and getType handle them; insert, update
     * and delete treat them as unknown paths.
     */
    private static final int AUDIOINFOS = 1;
    private static final int AUDIOINFO_ID = 2;
    private static final int ALBUMINFOS = 3;
    private static final int ALBUMINFO_ID = 4;
    private static final int ARTISTINFOS = 5;
    private static final int ARTISTINFO_ID = 6;
    private static final int IMAGEINFOS = 7;
    private static final int IMAGEINFO_ID = 8;
    private static final int PLAYLISTINFOS = 9;
    private static final int PLAYLISTINFO_ID = 10;
    /**
     * Matches any single segment after audio_search; query turns that segment into a LIKE search.
     */
    private static final int SEARCHFANCY_ID = 31;

    /**
     * Both whitelist codes reach the same whitelists table, and no handler reads the id from the
     * URI.
     */
    private static final int BLACKWHITELIST = 32;
    private static final int BLACKWHITELIST_ID = 33;

    /**
     * query, insert and update handle only the whole-table code; playhistory/# matches, but every
     * operation treats it as unknown and getType returns null for it.
     */
    private static final int PLAYHISTORY = 34;
    private static final int PLAYHISTORY_ID = 35;

    static {
        // With NO_MATCH as the root code, unregistered paths return -1 from match, and every
        // switch sends -1 to its default branch.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("nubia.music.preset", "musicInfos", MUSICINFOS);
        URI_MATCHER.addURI("nubia.music.preset", "musicInfos/#", MUSICINFO_ID);
        URI_MATCHER.addURI("nubia.music.preset", "albums", ALBUMS);
        URI_MATCHER.addURI("nubia.music.preset", "albums/#", ALBUM_ID);
        URI_MATCHER.addURI("nubia.music.preset", "artists", ARTISTS);
        URI_MATCHER.addURI("nubia.music.preset", "artists/#", ARTIST_ID);
        URI_MATCHER.addURI("nubia.music.preset", "favorites", FAVORITES);
        URI_MATCHER.addURI("nubia.music.preset", "favorites/#", FAVORITE_ID);
        URI_MATCHER.addURI("nubia.music.preset", "playlists", PLAYLISTS);
        URI_MATCHER.addURI("nubia.music.preset", "playlists/#", PLAYLIST_ID);
        URI_MATCHER.addURI("nubia.music.preset", "playlistDatas", PLAYLISTDATAS);
        URI_MATCHER.addURI("nubia.music.preset", "playlistDatas/#", PLAYLISTDATA_ID);
        URI_MATCHER.addURI("nubia.music.preset", "netAudios", NETAUDIOS);
        URI_MATCHER.addURI("nubia.music.preset", "netAudios/#", NETAUDIO_ID);
        // The path is spelled iamges here and in getType, and callers must use that spelling to
        // reach the images table.
        URI_MATCHER.addURI("nubia.music.preset", "iamges", IMAGES);
        URI_MATCHER.addURI("nubia.music.preset", "iamges/#", IMAGE_ID);
        URI_MATCHER.addURI("nubia.music.preset", "lyrics", LYRICS);
        URI_MATCHER.addURI("nubia.music.preset", "lyrics/#", LYRIC_ID);
        URI_MATCHER.addURI("nubia.music.preset", "nowplayings", NOWPLAYINGS);
        URI_MATCHER.addURI("nubia.music.preset", "nowplayings/#", NOWPLAYING_ID);

        // Read-side paths: query reads them from audios, album_infos, artist_infos, image_infos
        // and playlist_infos, the same names this provider notifies after writes.
        URI_MATCHER.addURI("nubia.music.preset", "audios", AUDIOINFOS);
        URI_MATCHER.addURI("nubia.music.preset", "audios/#", AUDIOINFO_ID);
        URI_MATCHER.addURI("nubia.music.preset", "album_infos", ALBUMINFOS);
        URI_MATCHER.addURI("nubia.music.preset", "album_infos/#", ALBUMINFO_ID);
        URI_MATCHER.addURI("nubia.music.preset", "artist_infos", ARTISTINFOS);
        URI_MATCHER.addURI("nubia.music.preset", "artist_infos/#", ARTISTINFO_ID);
        URI_MATCHER.addURI("nubia.music.preset", "image_infos", IMAGEINFOS);
        URI_MATCHER.addURI("nubia.music.preset", "image_infos/#", IMAGEINFO_ID);
        URI_MATCHER.addURI("nubia.music.preset", "playlist_infos", PLAYLISTINFOS);
        URI_MATCHER.addURI("nubia.music.preset", "playlist_infos/#", PLAYLISTINFO_ID);
        // The * wildcard accepts any text without a slash, so the search term must be a single
        // URI-encoded segment.
        URI_MATCHER.addURI("nubia.music.preset", "audio_search/*", SEARCHFANCY_ID);

        URI_MATCHER.addURI("nubia.music.preset", "blackwhitelists", BLACKWHITELIST);
        URI_MATCHER.addURI("nubia.music.preset", "blackwhitelists/#", BLACKWHITELIST_ID);
        URI_MATCHER.addURI("nubia.music.preset", "playhistory", PLAYHISTORY);
        URI_MATCHER.addURI("nubia.music.preset", "playhistory/#", PLAYHISTORY_ID);
    }

    /**
     * Returns the number of rows removed, 0 when the helper gives no writable database, and -1
     * when anything throws. That includes the IllegalArgumentException raised for paths it does
     * not handle, such as netAudios, whitelists or any read-side path, because the catch below
     * swallows it.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = -1;
        try {
            // Fetched per call from the shared helper; a null database is reported as zero rows
            // deleted, not as an error.
            SQLiteDatabase database = mDataHelper.getWritableDatabase();
            if (database == null) {
                count = 0;
            } else {
                switch (URI_MATCHER.match(uri)) {

                    // Removing songs changes the audios listing, playlist contents, favorites and
                    // playlist summaries. Those four read URIs are notified here, and the
                    // requested URI is notified after the switch.
                    case MUSICINFOS:
                        count = database.delete("musicInfos", selection, selectionArgs);
                        getContext().getContentResolver().notifyChange(Uri.parse("content://nubia.music.preset/audios"), null);
                        getContext().getContentResolver().notifyChange(Uri.parse("content://nubia.music.preset/playlistDatas"), null);
                        getContext().getContentResolver().notifyChange(Uri.parse("content://nubia.music.preset/favorites"), null);
                        getContext().getContentResolver().notifyChange(Uri.parse("content://nubia.music.preset/playlist_infos"), null);
                        break;
                    case MUSICINFO_ID:
                        // The URI id is pasted straight into SQL; the # pattern matches only
                        // digits, so it is always numeric. A caller selection is joined with and,
                        // so musicInfos/7 with selection type = 0 deletes row 7 only when that row
                        // has type 0.
                        String where = "_id  = " + ContentUris.parseId(uri);
                        if (selection != null && !selection.equals("")) {
                            where = where + " and " + selection;
                        }
                        count = database.delete("musicInfos", where, selectionArgs);
                        getContext().getContentResolver().notifyChange(Uri.parse("content://nubia.music.preset/audios"), null);
                        getContext().getContentResolver().notifyChange(Uri.parse("content://nubia.music.preset/playlistDatas"), null);
                        getContext().getContentResolver().notifyChange(Uri.parse("content://nubia.music.preset/favorites"), null);
                        getContext().getContentResolver().notifyChange(Uri.parse("content://nubia.music.preset/playlist_infos"), null);
                        break;
                    case ALBUMS:
                        // Whole-table album deletes rely on the caller's selection; a null
                        // selection lets SQLiteDatabase.delete remove every row.
                        count = database.delete("albums", selection, selectionArgs);
                        break;
                    case ALBUM_ID:
                        // Album rows are addressed by album_id, not _id, so albums/3 removes the
                        // album whose album_id is 3.
                        String where1 = "album_id  = " + ContentUris.parseId(uri);
                        if (selection != null && !selection.equals("")) {
                            where1 = where1 + " and " + selection;
                        }
                        count = database.delete("albums", where1, selectionArgs);
                        break;
                    case ARTISTS:
                        count = database.delete("artists", selection, selectionArgs);
                        break;
                    case ARTIST_ID:
                        // Artist rows are addressed by artist_id.
                        String where2 = "artist_id  = " + ContentUris.parseId(uri);
                        if (selection != null && !selection.equals("")) {
                            where2 = where2 + " and " + selection;
                        }
                        count = database.delete("artists", where2, selectionArgs);
                        break;
                    case IMAGES:
                        count = database.delete("images", selection, selectionArgs);
                        break;
                    case IMAGE_ID:
                        // Image rows use the plain _id column.
                        String where3 = "_id  = " + ContentUris.parseId(uri);
                        if (selection != null && !selection.equals("")) {
                            where3 = where3 + " and " + selection;
                        }
                        count = database.delete("images", where3, selectionArgs);
                        break;
                    case FAVORITES:
                        count = database.delete("favorites", selection, selectionArgs);
                        break;
                    case FAVORITE_ID:
                        String where4 = "_id  = " + ContentUris.parseId(uri);
                        if (selection != null && !selection.equals("")) {
                            where4 = where4 + " and " + selection;
                        }
                        count = database.delete("favorites", where4, selectionArgs);
                        break;
                    case PLAYLISTS:
                        count = database.delete("playlists", selection, selectionArgs);
                        break;
                    case PLAYLIST_ID:
                        // Playlists are addressed by playlist_id, so playlists/5 removes the
                        // playlist whose playlist_id is 5.
                        String where5 = "playlist_id  = " + ContentUris.parseId(uri);
                        if (selection != null && !selection.equals("")) {
                            where5 = where5 + " and " + selection;
                        }
                        count = database.delete("playlists", where5, selectionArgs);
                        break;
                    case LYRICS:
                        count = database.delete("lyrics", selection, selectionArgs);
                        break;
                    case LYRIC_ID:
                        // Lyric rows are addressed by lyric_id.
                        String where6 = "lyric_id  = " + ContentUris.parseId(uri);
                        if (selection != null && !selection.equals("")) {
                            where6 = where6 + " and " + selection;
                        }
                        count = database.delete("lyrics", where6, selectionArgs);
                        break;
                    case PLAYLISTDATAS:
                        count = database.delete("playlistdatas", selection, selectionArgs);
                        break;
                    case PLAYLISTDATA_ID:
                        // Here the URI id is matched against playlist_id, not the entry's own _id,
                        // so playlistDatas/5 removes every entry of playlist 5, not a single row.
                        String where7 = "playlist_id  = " + ContentUris.parseId(uri);
                        if (selection != null && !selection.equals("")) {
                            where7 = where7 + " and " + selection;
                        }
                        count = database.delete("playlistdatas", where7, selectionArgs);
                        break;
                    case NOWPLAYINGS:
                        count = database.delete("nowplayings", selection, selectionArgs);
                        break;
                    case NOWPLAYING_ID:
                        // Now-playing rows use the plain _id column.
                        String where8 = "_id  = " + ContentUris.parseId(uri);
                        if (selection != null && !selection.equals("")) {
                            where8 = where8 + " and " + selection;
                        }
                        count = database.delete("nowplayings", where8, selectionArgs);
                        break;

                    // Only whole-table history deletes are supported; playhistory/# falls to the
                    // default branch.
                    case PLAYHISTORY:
                        count = database.delete("playhistory", selection, selectionArgs);
                        break;

                    default:
                        // Thrown inside the try, so callers never see it; they get -1 instead.
                        throw new IllegalArgumentException(
                                "can not delete for this uri:" + uri);
                }
                // Sent even when count is 0, so observers of the requested URI may requery after a
                // delete that removed nothing.
                getContext().getContentResolver().notifyChange(uri, null);

                // Playlist and playlist-entry deletes change the playlist summary source as well,
                // so it gets its own notification.
                if ((URI_MATCHER.match(uri) == PLAYLISTS) || (URI_MATCHER.match(uri) == PLAYLIST_ID)
                        || (URI_MATCHER.match(uri) == PLAYLISTDATAS)
                        || (URI_MATCHER.match(uri) == PLAYLISTDATA_ID)) {
                    getContext().getContentResolver().notifyChange(
                            Uri.parse("content://nubia.music.preset/playlist_infos"), null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns a dir MIME type for whole-table codes and an item type for single-row codes.
     * Whitelist, playhistory and unmatched URIs return null.
     */
    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (URI_MATCHER.match(uri)) {
            case AUDIOINFOS:
                type = "vnd.android.cursor.dir/audios";
                break;
            case AUDIOINFO_ID:
                type = "vnd.android.cursor.item/audios";
                break;
            case ALBUMINFOS:
                type = "vnd.android.cursor.dir/album_infos";
                break;
            case ALBUMINFO_ID:
                type = "vnd.android.cursor.item/album_infos";
                break;
            case ARTISTINFOS:
                type = "vnd.android.cursor.dir/artist_infos";
                break;
            case ARTISTINFO_ID:
                type = "vnd.android.cursor.item/artist_infos";
                break;
            case IMAGEINFOS:
                type = "vnd.android.cursor.dir/image_infos";
                break;
            case IMAGEINFO_ID:
                type = "vnd.android.cursor.item/image_infos";
                break;
            case PLAYLISTINFOS:
                type = "vnd.android.cursor.dir/playlist_infos";
                break;
            case PLAYLISTINFO_ID:
                type = "vnd.android.cursor.item/playlist_infos";
                break;

            case MUSICINFOS:
                type = "vnd.android.cursor.dir/musicInfos";
                break;
            case MUSICINFO_ID:
                type = "vnd.android.cursor.item/musicInfos";
                break;
            case ALBUMS:
                type = "vnd.android.cursor.dir/albums";
                break;
            case ALBUM_ID:
                type = "vnd.android.cursor.item/albums";
                break;
            case ARTISTS:
                type = "vnd.android.cursor.dir/artists";
                break;
            case ARTIST_ID:
                type = "vnd.android.cursor.item/artists";
                break;
            case NETAUDIOS:
                type = "vnd.android.cursor.dir/netAudios";
                break;
            case NETAUDIO_ID:
                type = "vnd.android.cursor.item/netAudios";
                break;
            case IMAGES:
                // Keeps the same iamges spelling as the matcher path.
                type = "vnd.android.cursor.dir/iamges";
                break;
            case IMAGE_ID:
                type = "vnd.android.cursor.item/iamges";
                break;
            case FAVORITES:
                type = "vnd.android.cursor.dir/favorites";
                break;
            case FAVORITE_ID:
                type = "vnd.android.cursor.item/favorites";
                break;
            case PLAYLISTS:
                type = "vnd.android.cursor.dir/playlists";
                break;
            case PLAYLIST_ID:
                type = "vnd.android.cursor.item/playlists";
                break;
            case LYRICS:
                type = "vnd.android.cursor.dir/lyrics";
                break;
            case LYRIC_ID:
                type = "vnd.android.cursor.item/lyrics";
                break;
            case PLAYLISTDATAS:
                type = "vnd.android.cursor.dir/playlistDatas";
                break;
            case PLAYLISTDATA_ID:
                type = "vnd.android.cursor.item/playlistDatas";
                break;
            case NOWPLAYINGS:
                type = "vnd.android.cursor.dir/nowplayings";
                break;
            case NOWPLAYING_ID:
                type = "vnd.android.cursor.item/nowplayings";
                break;

            // No break here: control falls into default, which only breaks, so the audio_search
            // type set on this line is what gets returned.
            case SEARCHFANCY_ID:
                type = "vnd.android.cursor.item/" + "audio_search";
            default:
                break;
        }

        return type;
    }

    /**
     * Finds the album row whose name exactly equals the incoming album and inserts one when none
     * exists. It returns that album_id, or -1 when SQLiteDatabase.insert fails. An empty name or
     * MediaStore's unknown marker is replaced by the localized unknown-album label first, so such
     * songs share one album row. An existing row is returned unchanged, and its art and image
     * columns are not refreshed here.
     */
    private long getAlbumId(SQLiteDatabase database,
                            ContentValues contentValues) {
        String album = contentValues.getAsString("album");
        if (TextUtils.isEmpty(album) || MediaStore.UNKNOWN_STRING.equals(album)) {
            album = getContext().getString(R.string.unknown_album_name);
        }
        String albumArt = contentValues.getAsString("album_art");
        String albumImage = contentValues.getAsString("album_img");

        // The sort key is the pinyin form of the name. getFirstLetter turns its first character
        // into the index letter, and a null or empty key falls back to #.
        String key = MusicUtils.getPinYin(album);
        String letter = null;
        if (key != null && !key.equals("")) {
            char firstChar = key.charAt(0);
            letter = String.valueOf(MusicUtils.getFirstLetter(firstChar));
        } else {
            letter = "#";
        }
        // Used only when no matching album exists and a new row is inserted.
        ContentValues albumValues = new ContentValues();
        albumValues.put("album", album);
        albumValues.put("album_key", key);
        albumValues.put("album_letter", letter);
        albumValues.put("album_art", albumArt);
        albumValues.put("album_img", albumImage);

        long albumId = -1;
        if (album != null) {
            String where = "album" + " = ?";
            String[] whereArgs = new String[]{album};

            // Exact, case-sensitive equality on the stored name; spellings that differ by case
            // produce separate album rows.
            Cursor cursor = database.query("albums", null,
                    where, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getInt narrows the stored id to int before it is widened back to long for the
                // caller.
                albumId = cursor.getInt(cursor
                        .getColumnIndexOrThrow("album_id"));
            } else {
                // Returns the new row id, or -1 on failure, which makes insert reject the song.
                albumId = database.insert("albums", null, albumValues);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return albumId;
    }

    /**
     * Uses the same find-or-insert as getAlbumId but keyed on the artist name. When a row exists
     * it is overwritten with the freshly computed key, letter, image and net id. Because absent
     * keys come back as null from getAsString and are put as null, a value set without artist_img
     * or artist_netid clears those stored columns. It returns the artist_id, or -1 when the insert
     * fails.
     */
    private long getArtistId(SQLiteDatabase database,
                             ContentValues contentValues) {
        String name = contentValues.getAsString("artist");
        // An empty or MediaStore-unknown artist maps to the localized unknown-artist label, so
        // such songs share one artist row.
        if (TextUtils.isEmpty(name) || MediaStore.UNKNOWN_STRING.equals(name)) {
            name = getContext().getString(R.string.unknown_artist_name);
        }
        String key = MusicUtils.getPinYin(name);
        String letter = null;
        if (key != null && !key.equals("")) {
            char firstChar = key.charAt(0);
            letter = String.valueOf(MusicUtils.getFirstLetter(firstChar));
        } else {
            letter = "#";
        }
        String artistImage = contentValues
                .getAsString("artist_img");
        String artistNetId = contentValues
                .getAsString("artist_netid");

        // Used both to update an existing row and to insert a new one.
        ContentValues aristValues = new ContentValues();
        aristValues.put("artist", name);
        aristValues.put("artist_key", key);
        aristValues.put("artist_letter", letter);
        aristValues.put("artist_img", artistImage);
        aristValues.put("artist_netid", artistNetId);

        long artistId = -1;
        if (name != null) {
            String where = "artist" + " = ?";
            String[] whereArgs = new String[]{name};
            Cursor cursor = database.query("artists", null,
                    where, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Updated before the id is read; the cursor still holds the row it fetched, and
                // the update does not change artist_id.
                database.update("artists", aristValues, where,
                        whereArgs);
                artistId = cursor.getInt(cursor
                        .getColumnIndexOrThrow("artist_id"));
            } else {
                artistId = database.insert("artists", null, aristValues);
            }
            if (cursor != null) {
                cursor.close();
            }
        } else {
            artistId = -1;
        }
        return artistId;
    }

    /**
     * Update-only helper for the artists URI. When a row with the same artist name exists, it
     * writes all supplied values into that row and returns its artist_id. It returns 0 when the
     * name is empty or no row matches, and insert then falls back to its generic find-or-insert
     * path.
     */
    private int insertArtist(SQLiteDatabase database,
                             ContentValues contentValues) {
        String name = contentValues.getAsString("artist");
        int artistId = 0;
        if (name == null || TextUtils.isEmpty(name)) {
            return artistId;
        }
        Cursor cursor = null;
        if (name != null && !TextUtils.isEmpty(name)) {
            String where = "artist" + " = ?";
            String[] whereArgs = new String[]{name};
            cursor = database.query("artists", null, where, whereArgs,
                    null, null, null);
        }

        if (cursor != null && cursor.moveToFirst()) {
            String where = "artist" + " = ?";
            String[] whereArgs = new String[]{name};
            // The caller's values are written as given; unlike getArtistId, no pinyin key or index
            // letter is computed here.
            database.update("artists", contentValues, where,
                    whereArgs);
            artistId = cursor.getInt(cursor.getColumnIndexOrThrow("artist_id"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return artistId;
    }

    /**
     * Synchronized so that one caller's lookup and insert cannot interleave with another's.
     * bulkInsert holds the same lock and calls it reentrantly. Returns the URI of the existing,
     * updated or new row. It returns null when there is no database or values, for rejected input,
     * and for any exception, including the IllegalArgumentException for unhandled paths.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues contentValues) {
        try {
            SQLiteDatabase database = mDataHelper.getWritableDatabase();
            if (database == null) {
                return null;
            }
            if (contentValues == null)
                return null;
            // Cases that only set these four variables break to the shared find-or-insert at the
            // end of the method; the music, whitelist and playlist-entry cases return on their
            // own.
            String checkColumn = null;
            String checkValue = null;
            long rowId = -1;
            String tableName = null;
            String columnId = null;
            switch (URI_MATCHER.match(uri)) {
                case MUSICINFOS: {
                    // getAsInteger is unboxed here, so a missing type throws, and the outer catch
                    // turns that into a null result.
                    int type = contentValues.getAsInteger("type");
                    String titleKey = contentValues.getAsString("title");
                    // The title gets the same pinyin key and index letter rule as album and artist
                    // names, with # when the key is empty.
                    String key = MusicUtils.getPinYin(titleKey);
                    String letter = null;
                    if (key != null && !key.equals("")) {
                        char firstChar = key.charAt(0);
                        letter = String.valueOf(MusicUtils.getFirstLetter(firstChar));
                    } else {
                        letter = "#";
                    }
                    contentValues.put("title_key", key);
                    contentValues.put("title_letter", letter);

                    tableName = "musicInfos";
                    columnId = "_id";

                    // Type 0 rows are looked up by data and type 1 rows by song_id; any other type
                    // is rejected with null before anything is written.
                    if (type == 0) {
                        checkColumn = "data";
                        checkValue = contentValues.getAsString("data");
                    } else if (type == 1) {
                        checkColumn = "song_id";
                        checkValue = contentValues.getAsString("song_id");
                    } else {
                        return null;
                    }

                    // A value without its identifying column is rejected instead of inserted.
                    if (checkValue != null) {
                        Cursor cursor = database.query(tableName, null, checkColumn + " = ?",
                                new String[]{checkValue}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            rowId = cursor.getInt(cursor.getColumnIndexOrThrow(columnId));
                            // Only type 0 rows are refreshed; an existing type 1 row is returned
                            // as it is. The album and artist name fields are removed first, so
                            // this update leaves the stored album_id and artist_id untouched.
                            if (type == 0) {
                                String whereStr = "_id = " + rowId;
                                contentValues.remove("album");
                                contentValues
                                        .remove("album_art");
                                contentValues
                                        .remove("album_img");
                                contentValues
                                        .remove("artist_img");
                                contentValues.remove("artist");
                                // insert_tag is set to 1 on both the refresh path and the new-row
                                // path.
                                contentValues.put(
                                        "insert_tag", 1);
                                database.update(tableName, contentValues, whereStr, null);
                            }

                        } else {
                            if (cursor != null) {
                                cursor.close();
                            }
                            // The album is resolved before the artist, and either lookup returning
                            // -1 stops the song insert. Both helpers read the name fields, so they
                            // must run before those fields are removed below.
                            long albumId = getAlbumId(database, contentValues);
                            if (albumId == -1) {
                                return null;
                            }
                            long artistId = getArtistId(database, contentValues);
                            if (-1 == artistId) {
                                return null;
                            }

                            // musicInfos rows store album and artist as ids, so the name, image
                            // and net-id fields are swapped for the two resolved ids.
                            contentValues.remove("album");
                            contentValues
                                    .remove("album_art");
                            contentValues
                                    .remove("album_img");
                            contentValues
                                    .remove("artist_img");
                            contentValues.remove("artist");
                            contentValues
                                    .remove("artist_netid");
                            contentValues.put("album_id",
                                    albumId);
                            contentValues.put("artist_id",
                                    artistId);
                            contentValues.put(
                                    "insert_tag", 1);
                            rowId = database.insert(tableName, null, contentValues);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        // Example: a new song inserted at row 42 returns musicInfos/42, and a
                        // repeat with the same data path returns the same URI.
                        if (rowId >= 0) {
                            Uri result = ContentUris.withAppendedId(uri, rowId);
                            // The requested URI is always notified, and the audios notification
                            // that follows is skipped only while bulkInsert has set the static
                            // flag.
                            getContext().getContentResolver().notifyChange(uri, null);
                            // during a bulk insert, "audios" is notified once at the end
                            if (URI_MATCHER.match(uri) == MUSICINFOS && !mIsBulkInsertMusic) {
                                getContext().getContentResolver().notifyChange(
                                        Uri.parse("content://nubia.music.preset/audios"), null);
                            }
                            return result;
                        }
                        return null;
                    } else {
                        return null;
                    }
                }

                // Upserts a folder entry keyed by folder_name, comparing each stored row's path
                // and selected flag with the incoming ones. Example: with a stored row (Music, /a,
                // 1), inserting (Music, /a, 1) returns that row, inserting (Music, /a, 0)
                // overwrites it, and inserting (Music, /b, 1) adds a new row once every same-name
                // row has been passed over. Whitelist inserts send no change notification.
                case BLACKWHITELIST:
                case BLACKWHITELIST_ID: {
                    String fold_name = contentValues.getAsString("folder_name");
                    String folder_path = contentValues.getAsString("folder_path");
                    String folder_is_selected = contentValues.getAsString("folder_is_selected");
                    String where = "folder_name" + " = ?";
                    // String.valueOf turns a missing folder_name into the text null, not SQL NULL,
                    // so the lookup then looks for a folder literally named null.
                    Cursor cursor = database.query("whitelists",
                            new String[]{"_id", "folder_path",
                                    "folder_is_selected"},
                            where, new String[]{String.valueOf(fold_name)}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        boolean isNeedInsert = true;
                        // The loop moves on only while the current row has a path, the same
                        // selected flag and a different path. The first row that fails that test
                        // decides the result and breaks.
                        while (true) {
                            rowId = cursor.getInt(cursor
                                    .getColumnIndexOrThrow("_id"));
                            String where1 = "_id" + " = " + rowId;
                            String fold_path = cursor.getString(cursor
                                    .getColumnIndex("folder_path"));
                            String fold_select = cursor.getString(cursor
                                    .getColumnIndex("folder_is_selected"));
                            if (!TextUtils.isEmpty(fold_path) && fold_select.equals(folder_is_selected)) { //说明已经存在
                                if (!fold_path.equals(folder_path)) {
                                    // When there is no next row, control falls through with
                                    // isNeedInsert still true and a new row is inserted.
                                    if (cursor.moveToNext()) {
                                        continue;
                                    }
                                } else {
                                    // rowId keeps the matching row's id, so the existing entry's
                                    // URI is returned.
                                    isNeedInsert = false;
                                }
                            } else {
                                // fold_name 相同，需要更新
                                BeanLog.d(TAG, "insert BLACKWHITELIST,actual update -->update");
                                // All incoming values overwrite the row, so its path and selected
                                // flag become the new ones.
                                database.update("whitelists", contentValues, where1, null);
                                isNeedInsert = false;
                            }
                            if (isNeedInsert) {
                                BeanLog.d(TAG, "insert BLACKWHITELIST,actual update -->insert");
                                rowId = database.insert("whitelists", null, contentValues);
                            }
                            break;
                        }
                    } else {
                        BeanLog.d(TAG, "insert BLACKWHITELIST,actual insert");
                        rowId = database.insert("whitelists", null, contentValues);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // SQLiteDatabase.insert returns -1 on failure, which gives null here.
                    return rowId >= 0 ? ContentUris.withAppendedId(uri, rowId) : null;
                }

                // Albums use the generic path, deduplicated by exact album name; unlike
                // getAlbumId, no pinyin key or letter is added.
                case ALBUMS: {
                    tableName = "albums";
                    columnId = "album_id";
                    checkColumn = "album";
                    checkValue = contentValues.getAsString("album");

                }
                break;

                // When insertArtist returns 0, control goes on to the generic path, which looks
                // the name up again and inserts a row if none is found.
                case ARTISTS: {
                    tableName = "artists";
                    columnId = "artist_id";
                    checkColumn = "artist";
                    checkValue = contentValues.getAsString("artist");
                    int ret = insertArtist(database, contentValues);
                    if (ret > 0) {
                        return ContentUris.withAppendedId(uri, ret);
                    }
                }
                break;
                // The lookup column is the first non-empty one of album, artist and image_url, in
                // that order; values with none of them are rejected.
                case IMAGES: {
                    String album = contentValues
                            .getAsString("album");
                    String artist = contentValues
                            .getAsString("artist");
                    String imageUrl = contentValues
                            .getAsString("image_url");
                    if (!TextUtils.isEmpty(album)) {
                        checkColumn = "album";
                        checkValue = contentValues.getAsString("album");
                    } else if (!TextUtils.isEmpty(artist)) {
                        checkColumn = "artist";
                        checkValue = contentValues.getAsString("artist");
                    } else if (!TextUtils.isEmpty(imageUrl)) {
                        checkColumn = "image_url";
                        checkValue = contentValues.getAsString("image_url");
                    } else {
                        return null;
                    }
                    tableName = "images";
                    columnId = "_id";

                }
                break;
                // With checkColumn null, the shared lookup's where clause becomes the text null =
                // ?, which matches no row in SQLite, so favorites always get a new row. audio_id
                // must still be present or the insert returns null.
                case FAVORITES: {
                    tableName = "favorites";
                    columnId = "_id";
                    checkColumn = null;
                    checkValue = contentValues.getAsString("audio_id");
                }
                break;
                // Playlists are deduplicated by name, so adding an existing name returns that
                // playlist's URI instead of a second row.
                case PLAYLISTS: {
                    tableName = "playlists";
                    columnId = "playlist_id";
                    checkColumn = "playlist_name";
                    checkValue = contentValues.getAsString("playlist_name");
                }
                break;
                // Lyrics are deduplicated by lyric_name.
                case LYRICS: {
                    tableName = "lyrics";
                    columnId = "lyric_id";
                    checkColumn = "lyric_name";
                    checkValue = contentValues.getAsString("lyric_name");
                }
                break;

                // Both ids are unboxed, so a missing one throws and yields null. A pair that is
                // already stored returns its existing _id, so adding the same song to a playlist
                // twice creates no second row.
                case PLAYLISTDATAS: {
                    int playListId = contentValues
                            .getAsInteger("playlist_id");
                    int audioId = contentValues
                            .getAsInteger("audio_id");

                    // Only the playlist id is range-checked; audio_id is used as given.
                    if (playListId < 0) {
                        return null;
                    }
                    // Both values are ints, so concatenating them into the clause can only produce
                    // numbers.
                    String where = "playlist_id"
                            + " = " + playListId;
                    where += " AND " + "audio_id"
                            + " = " + audioId;

                    Cursor cursor = database.query(
                            "playlistdatas", null, where, null,
                            null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        rowId = cursor
                                .getInt(cursor.getColumnIndex("_id"));
                    } else {
                        rowId = database.insert(
                                "playlistdatas", null,
                                contentValues);
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    // Only the playlist summary URI is notified here; the playlistDatas URI itself
                    // is not.
                    if (rowId >= 0) {
                        Uri result = ContentUris.withAppendedId(uri, rowId);
                        getContext().getContentResolver().notifyChange(
                                Uri.parse("content://nubia.music.preset/playlist_infos"), null);
                        return result;
                    }

                    return null;
                }

                // Same null-column lookup as favorites, so each now-playing insert adds a row;
                // audio_id must be present.
                case NOWPLAYINGS: {
                    tableName = "nowplayings";
                    columnId = "_id";
                    checkColumn = null;
                    checkValue = contentValues.getAsString("audio_id");
                }
                break;

                case PLAYHISTORY: {
                    //不判重
                    tableName = "playhistory";
                    columnId = "_id";
                    checkColumn = null;
                    // history_audio_id must be present, or the insert returns null without
                    // writing.
                    checkValue = contentValues.getAsString("history_audio_id");
                }
                break;
                // Thrown inside the try; callers receive null.
                default: {
                    throw new IllegalArgumentException(
                            "can not insert for this uri:" + uri);
                }
            }
            // Reached by albums, artists, images, favorites, playlists, lyrics, nowplayings and
            // playhistory; a missing key value rejects the insert.
            if (checkValue == null) {
                return null;
            }

            Cursor cursor = database.query(tableName, null, checkColumn + " = ?",
                    new String[]{checkValue}, null, null, null);
            // An existing row wins, and the new values are not written over it.
            if (cursor != null && cursor.moveToFirst()) {
                rowId = cursor.getInt(cursor.getColumnIndexOrThrow(columnId));
            } else {
                rowId = database.insert(tableName, null, contentValues);
            }
            if (cursor != null) {
                cursor.close();
            }
            // rowId stays -1 when the insert fails, giving null.
            if (rowId >= 0) {
                Uri result = ContentUris.withAppendedId(uri, rowId);
                getContext().getContentResolver().notifyChange(uri, null);
                if (URI_MATCHER.match(uri) == MUSICINFOS) {
                    getContext()
                            .getContentResolver()
                            .notifyChange(
                                    Uri.parse("content://nubia.music.preset/audios"), null);

                }
                // A new playlist changes the playlist summary source, so it gets its own
                // notification.
                if ((URI_MATCHER.match(uri) == PLAYLISTS)
                        || URI_MATCHER.match(uri) == PLAYLISTDATAS) {
                    getContext()
                            .getContentResolver()
                            .notifyChange(
                                    Uri.parse("content://nubia.music.preset/playlist_infos"), null);
                }
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true every time; no database work happens here, and each operation asks the helper
     * for its database when it runs.
     */
    @Override
    public boolean onCreate() {
        mDataHelper = DataSQLiteHelper.getInstance(getContext());
        return true;
    }

    /**
     * True when primary external storage is mounted, or failing that when a secondary storage
     * directory exists and its state is mounted.
     */
    private boolean isStorageAviable() {
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            if (EnvironmentProxy.getSecondaryStorageDirectory() != null) {
                String secondState = EnvironmentProxy
                        .getSecondaryStorageState();
                if (secondState.equals(Environment.MEDIA_MOUNTED)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when no storage is mounted, when no readable database is available, for
     * unhandled paths (with no exception, unlike the write methods) and after any exception.
     */
    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        // Checked before the database is touched, so without mounted storage every read returns
        // null, including reads of playlists or whitelists.
        if (!isStorageAviable()) {
            return cursor;
        }

        try {
            SQLiteDatabase database = mDataHelper.getReadableDatabase();
            if (database == null) {
                return null;
            }
            switch (URI_MATCHER.match(uri)) {
                case AUDIOINFOS: {
                    cursor = database.query("audios",
                            projection, selection, selectionArgs,
                            null, null, sortOrder);
                }
                break;
                case AUDIOINFO_ID: {
                    // The same id-plus-selection rule as delete, joined with AND: audios/9 with
                    // selection type = 0 returns row 9 only when it has type 0.
                    String where = "_id" + " = " + ContentUris.parseId(uri);
                    if (selection != null && !selection.equals("")) {
                        where += " AND " + selection;
                    }
                    cursor = database.query("audios",
                            projection, where, selectionArgs, null, null,
                            sortOrder);
                }
                break;
                case ALBUMINFOS: {
                    cursor = database.query("album_infos",
                            projection, selection, selectionArgs, null, null,
                            sortOrder);
                }
                break;
                case ALBUMINFO_ID: {
                    // Album info rows are addressed by album_id.
                    String where = "album_id" + " = " + ContentUris.parseId(uri);
                    if (selection != null && !selection.equals("")) {
                        where += " AND " + selection;
                    }
                    cursor = database.query("album_infos", projection, where,
                            selectionArgs, null, null, sortOrder);

                }
                break;
                case ARTISTINFOS: {
                    cursor = database.query("artist_infos",
                            projection, selection, selectionArgs, null, null,
                            sortOrder);
                }
                break;
                case ARTISTINFO_ID: {
                    // Artist info rows are addressed by artist_id.
                    String where = "artist_id" + " = " + ContentUris.parseId(uri);
                    if (selection != null && !selection.equals("")) {
                        where += " AND " + selection;
                    }
                    cursor = database.query("artist_infos",
                            projection, where, selectionArgs, null, null,
                            sortOrder);

                }
                break;
                case IMAGEINFOS: {
                    cursor = database.query("image_infos",
                            projection, selection, selectionArgs, null, null,
                            sortOrder);
                }
                break;
                case IMAGEINFO_ID: {
                    String where = "_id" + " = " + ContentUris.parseId(uri);
                    if (selection != null && !selection.equals("")) {
                        where += " AND " + selection;
                    }
                    cursor = database.query("image_infos",
                            projection, where, selectionArgs, null, null,
                            sortOrder);

                }
                break;
                case PLAYLISTINFOS: {
                    cursor = database.query("playlist_infos",
                            projection, selection, selectionArgs, null, null,
                            sortOrder);
                }
                break;
                case PLAYLISTINFO_ID: {
                    // Playlist summaries are addressed by playlist_id.
                    String where = "playlist_id" + " = " + ContentUris.parseId(uri);
                    if (selection != null && !selection.equals("")) {
                        where += " AND " + selection;
                    }
                    cursor = database.query("playlist_infos", projection, where,
                            selectionArgs, null, null, sortOrder);

                }
                break;

                case FAVORITES:
                    cursor = database.query("favorites",
                            projection, selection, selectionArgs, null, null,
                            sortOrder);
                    break;

                case FAVORITE_ID:
                    // Declared inside this case, but as a local of the whole switch block it stays
                    // in scope for the later cases, which assign it without redeclaring it;
                    // wrapping this case in braces would break them.
                    String where = "_id" + " = " + ContentUris.parseId(uri);
                    if (selection != null && !selection.equals("")) {
                        where += " AND " + selection;
                    }
                    cursor = database.query("favorites",
                            projection, where, selectionArgs, null, null,
                            sortOrder);
                    break;

                case PLAYLISTS:
                    cursor = database.query("playlists",
                            projection, selection, selectionArgs, null, null,
                            sortOrder);
                    break;

                case PLAYLIST_ID:
                    where = "playlist_id" + " = " + ContentUris.parseId(uri);
                    if (selection != null && !selection.equals("")) {
                        where += " AND " + selection;
                    }
                    cursor = database.query("playlists",
                            projection, where, selectionArgs, null, null,
                            sortOrder);
                    break;

                case LYRICS:
                    cursor = database.query("lyrics",
                            projection, selection, selectionArgs, null, null,
                            sortOrder);
                    break;

                case LYRIC_ID:
                    where = "lyric_id" + " = " + ContentUris.parseId(uri);
                    if (selection != null && !selection.equals("")) {
                        where += " AND " + selection;
                    }
                    cursor = database.query("lyrics",
                            projection, where, selectionArgs, null, null,
                            sortOrder);
                    break;

                case PLAYLISTDATAS:
                    cursor = database.query("playlistdatas",
                            projection, selection, selectionArgs, null, null,
                            sortOrder);
                    break;

                case PLAYLISTDATA_ID:
                    where = "playlist_id" + " = " + ContentUris.parseId(uri);
                    if (selection != null && !selection.equals("")) {
                        where += " AND " + selection;
                    }
                    cursor = database.query("playlistdatas",
                            projection, where, selectionArgs, null, null,
                            sortOrder);
                    break;
                case NOWPLAYINGS:
                    cursor = database.query("nowplayings",
                            projection, selection, selectionArgs, null, null,
                            sortOrder);
                    break;
                case NOWPLAYING_ID:
                    where = "_id" + " = " + ContentUris.parseId(uri);
                    if (selection != null && !selection.equals("")) {
                        where += " AND " + selection;
                    }
                    cursor = database.query("nowplayings",
                            projection, where, selectionArgs, null, null,
                            sortOrder);
                    break;
                // Searches the audios source with the decoded last path segment as the search
                // term.
                case SEARCHFANCY_ID: {
                    String searchKey = uri.getLastPathSegment();
                    // The term is wrapped in % wildcards, so audio_search/love matches any row
                    // whose title, title key, album, album key, artist or artist key contains
                    // love.
                    searchKey = "%" + searchKey + "%";
                    if (!TextUtils.isEmpty(searchKey)) {
                        String whereClause = "";
                        // The six OR terms are parenthesised so that the trailing type = 0 filter
                        // applies to all of them, limiting results to type 0 rows.
                        whereClause = "(" + "title" + " LIKE ?";
                        whereClause += " OR " + "title_key" + " LIKE ?";
                        whereClause += " OR " + "album" + " LIKE ?";
                        whereClause += " OR " + "album_key" + " LIKE ?";
                        whereClause += " OR " + "artist" + " LIKE ?";
                        whereClause += " OR " + "artist_key" + " LIKE ?)";
                        whereClause += " AND " + "type" + " = 0";
                        // The same wildcard term is bound once for each of the six placeholders.
                        cursor = database.query("audios", projection,
                                whereClause, new String[]{searchKey, searchKey, searchKey,
                                        searchKey, searchKey, searchKey}, null, null, sortOrder);
                    }
                }
                break;

                // Both whitelist codes read the whole table, filtered only by the caller's
                // selection.
                case BLACKWHITELIST:
                case BLACKWHITELIST_ID:
                    cursor = database.query("whitelists", projection, selection,
                            selectionArgs, null, null, sortOrder);
                    break;

                case PLAYHISTORY:
                    cursor = database.query("playhistory", projection, selection,
                            selectionArgs, null, null, sortOrder);
                    break;

                default:
                    break;
            }

            // Registering the request URI lets a later notifyChange on it, such as the audios
            // notifications from insert and delete, tell observers of this cursor to requery.
            if (cursor != null) {
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Handles only musicInfos, playlists, whitelists and playhistory. Other paths throw inside the
     * try, and the method returns 0, as it also does when there is no database or anything fails.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues,
                      String selection, String[] selectionArgs) {
        int count = 0;
        try {
            SQLiteDatabase database = mDataHelper.getWritableDatabase();
            if (database == null) {
                return 0;
            }
            switch (URI_MATCHER.match(uri)) {
                // Unlike delete, a musicInfos update notifies only the requested URI, not audios
                // or the playlist sources.
                case MUSICINFOS:
                    count = database.update("musicInfos",
                            contentValues, selection, selectionArgs);
                    break;
                case MUSICINFO_ID:
                    // The row is picked by _id, with any caller selection joined using and.
                    String where = "_id" + " = " + ContentUris.parseId(uri);
                    if (selection != null && !selection.equals("")) {
                        where += " and " + selection;
                    }
                    count = database.update("musicInfos",
                            contentValues, where, selectionArgs);
                    break;

                case PLAYLISTS:
                    count = database.update("playlists",
                            contentValues, selection, selectionArgs);
                    break;
                case PLAYLIST_ID:
                    // Same id-plus-selection rule, built inline with the conditional operator.
                    String where1 = "playlist_id" + " = " + ContentUris.parseId(uri);
                    count = database.update("playlists",
                            contentValues, selection != null && !selection.equals("") ?
                                    where1 + " and " + selection : where1, selectionArgs);
                    break;
                // The id in a whitelists URI is ignored; only the selection picks rows.
                case BLACKWHITELIST:
                case BLACKWHITELIST_ID:
                    count = database.update("whitelists",
                            contentValues, selection, selectionArgs);
                    break;
                case PLAYHISTORY:
                    count = database.update("playhistory",
                            contentValues, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException(
                            "can not update for this uri:" + uri);
            }

            // Sent even when count is 0.
            getContext().getContentResolver().notifyChange(uri, null);

            // Renamed or edited playlists change the playlist summary source as well.
            if (URI_MATCHER.match(uri) == PLAYLISTS
                    || URI_MATCHER.match(uri) == PLAYLIST_ID) {
                getContext().getContentResolver().notifyChange(
                        Uri.parse("content://nubia.music.preset/playlist_infos"), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns how many values insert accepted. That count includes rows that already existed,
     * since insert returns their URI: three songs where one data path is already stored give 3. A
     * null database or null array returns 0.
     */
    @Override
    public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
        int numInserted = 0;
        try {
            SQLiteDatabase db = mDataHelper.getWritableDatabase();
            if (db != null && values != null) {
                if (URI_MATCHER.match(uri) == MUSICINFOS) {
                    // Set before the loop so that each music insert skips its own audios
                    // notification; a single notification follows the loop.
                    mIsBulkInsertMusic = true;
                }
                // Every per-row insert gets its database from the same helper as this transaction.
                // Values that insert rejects or fails on are only left uncounted, because insert
                // catches its own exceptions, and the transaction is still marked successful.
                db.beginTransaction();
                for (int i = 0; i < values.length; i++) {
                    // Calling the synchronized insert from this synchronized method reenters the
                    // lock it already holds.
                    if (insert(uri, values[i]) != null) {
                        numInserted++;
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                // Clears the static flag and sends the single audios notification that the per-row
                // inserts skipped.
                if (URI_MATCHER.match(uri) == MUSICINFOS) {
                    mIsBulkInsertMusic = false;
                    getContext().getContentResolver().notifyChange(
                            Uri.parse("content://nubia.music.preset/audios"), null);
                }
            }
        } catch (SQLiteException e) {
            // Only SQLiteException is caught here; numInserted keeps the count reached before the
            // failure.
            e.printStackTrace();
        }
        return numInserted;
    }
}
