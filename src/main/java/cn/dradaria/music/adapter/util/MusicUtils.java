/*
 * Holds static helpers shared by the app's screens. Playback calls go through callService, which
 * uses the bound service in sService or binds just long enough for a single call. bindToService
 * and unbindFromService keep sConnectionMap, so sService stays set while any client is bound.
 * Library queries build "IN (?,?)" selections with inList and inArgs and read ids through getIds.
 * Network songs are stored as type 1 rows next to the type 0 local songs. The activity list fed by
 * saveActivity and removeActivity backs getForegroundActivity and exitApp.
 */
package cn.dradaria.music.adapter.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.music.IMediaPlaybackService;
import cn.dradaria.music.download.db.MusicDBConfig;
import cn.dradaria.music.download.db.MusicDBHelper;
import cn.dradaria.music.fusion.IAddMusicToPlaylistCallback;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.data.ArtistEntry;
import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.CommonControlUtil;
import cn.dradaria.music.util.EnvironmentProxy;
import cn.dradaria.music.util.Pinyin;
import cn.dradaria.music.util.ToastUtil;

import com.dradaria.widget.NubiaAlertDialog;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's shared helpers: preferences, the playback service, the library in
 * content://nubia.music.preset, the download table, dialogs, storage and the activity stack.
 */
public final class MusicUtils {
    private static final String TAG = "MusicUtils";

    private static final String PROVIDER = "content://nubia.music.preset/";
    private static final Uri AUDIOS_URI = Uri.parse(PROVIDER + "audios");
    private static final Uri MUSICINFOS_URI = Uri.parse(PROVIDER + "musicInfos");
    private static final Uri FAVORITES_URI = Uri.parse(PROVIDER + "favorites");
    private static final Uri PLAYLISTS_URI = Uri.parse(PROVIDER + "playlists");
    private static final Uri PLAYLISTDATAS_URI = Uri.parse(PROVIDER + "playlistDatas");
    private static final Uri IMAGES_URI = Uri.parse(PROVIDER + "iamges");
    private static final Uri IMAGE_INFOS_URI = Uri.parse(PROVIDER + "image_infos");
    private static final Uri ARTISTS_URI = Uri.parse(PROVIDER + "artists");

    private static final String SERVICE_CLASS = "cn.dradaria.music.MediaPlaybackService";
    /**
     * The file name and version handed to MusicDBHelper for every download-table query.
     */
    private static final String DOWNLOAD_DB = "nubiaMp3DB.db";
    private static final int DOWNLOAD_DB_VERSION = 2;
    /**
     * The prefix that readTag strips from an ID3 comment to get the online song id.
     */
    private static final String TAG_SONG_ID_PREFIX = "nubia_";

    /** Menu and command ids are written as literals where they are used. */
    public interface Defs {
    }

    public interface Batch {
    }

    /**
     * Set by ServiceBinder when a connection comes up. Cleared on disconnect or when the last
     * client unbinds. It is read without a lock, so readers copy it to a local first.
     */
    public static IMediaPlaybackService sService = null;

    /**
     * One entry for each successful bindToService, keyed by the ContextWrapper kept in its token.
     * Guarded by locking on the map itself.
     */
    private static final HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();
    /**
     * Screens in the order saveActivity added them, so the newest is last.
     */
    private static final ArrayList<Activity> sActivities = new ArrayList<Activity>();

    public static class ServiceToken {
        /**
         * The wrapper that serves both as the sConnectionMap key and as the context unbindService
         * is called on.
         */
        ContextWrapper mWrappedContext;

        ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    private MusicUtils() {
    }

    // ---------------------------------------------------------------- preferences

    private static SharedPreferences prefs(Context context) {
        // Every preference helper shares one private file named after the package. The setters use
        // apply, which updates memory at once and writes to disk in the background.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean getBooleanPref(Context context, String name, boolean def) {
        return prefs(context).getBoolean(name, def);
    }

    public static void setBooleanPref(Context context, String name, boolean value) {
        prefs(context).edit().putBoolean(name, value).apply();
    }

    public static int getIntPref(Context context, String name, int def) {
        return prefs(context).getInt(name, def);
    }

    public static void setIntPref(Context context, String name, int value) {
        prefs(context).edit().putInt(name, value).apply();
    }

    public static String getStringPref(Context context, String name, String def) {
        return prefs(context).getString(name, def);
    }

    public static void setStringPref(Context context, String name, String value) {
        prefs(context).edit().putString(name, value).apply();
    }

    // ---------------------------------------------------------------- the playback service

    /**
     * Starts the playback service and binds to it. sService is set before the caller's
     * onServiceConnected runs. Returns null when the service can't be bound.
     */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        Context realContext = context;
        // An activity that has a parent binds through the parent instead.
        if (context instanceof Activity && ((Activity) context).getParent() != null) {
            realContext = ((Activity) context).getParent();
        }
        // A new wrapper is made on each call, so every bind gets its own map key, even when the
        // context is the same.
        ContextWrapper cw = new ContextWrapper(realContext);
        Intent intent = new Intent().setClassName(cw, SERVICE_CLASS);
        // The bind below uses flags 0, which does not create the service. Starting it first makes
        // sure it is running.
        cw.startService(intent);
        ServiceBinder sb = new ServiceBinder(callback);
        if (cw.bindService(new Intent().setClassName(cw, SERVICE_CLASS), sb, 0)) {
            synchronized (sConnectionMap) {
                sConnectionMap.put(cw, sb);
            }
            return new ServiceToken(cw);
        }
        BeanLog.e(TAG, "Failed to bind to service");
        return null;
    }

    /**
     * Accepts null and tokens already unbound. sService is cleared when the last client unbinds.
     */
    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        ContextWrapper cw = token.mWrappedContext;
        ServiceBinder sb;
        synchronized (sConnectionMap) {
            // A token that was already unbound finds no entry, so unbindService is not called a
            // second time for it.
            sb = sConnectionMap.remove(cw);
            if (sConnectionMap.isEmpty()) {
                sService = null;
            }
        }
        if (sb != null) {
            cw.unbindService(sb);
        }
    }

    private static class ServiceBinder implements ServiceConnection {
        private final ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            sService = IMediaPlaybackService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            // The callback still sees the old interface in sService. It is cleared only after the
            // callback returns.
            sService = null;
        }
    }

    private interface ServiceCall {
        void run(IMediaPlaybackService service) throws RemoteException;
    }

    /**
     * Runs the call on the bound service, or binds first when no screen has bound it yet.
     */
    private static void callService(Context context, final ServiceCall call) {
        // Copied once, so a disconnect clearing sService cannot null it between the check and the
        // call.
        IMediaPlaybackService service = sService;
        if (service != null) {
            try {
                call.run(service);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }
        // The one-element array lets the anonymous callback reach the token that bindToService
        // returns after the callback was built. The callback unbinds right after its call. When
        // binding fails the token is null, and the call never runs.
        final ServiceToken[] token = new ServiceToken[1];
        token[0] = bindToService(context.getApplicationContext(), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    // ServiceBinder sets sService before forwarding to this callback. The check
                    // still guards against a disconnect that already cleared it.
                    if (sService != null) {
                        call.run(sService);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                unbindFromService(token[0]);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
    }

    public static boolean isPlaying() {
        IMediaPlaybackService service = sService;
        if (service != null) {
            try {
                // Returns false when no service is bound or when the remote call fails.
                return service.isPlaying();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static int getAudioSessionId() {
        IMediaPlaybackService service = sService;
        if (service != null) {
            try {
                // Returns 0 when no service is bound or when the remote call fails.
                return service.getAudioSessionId();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static void playAll(Context context, long[] list, int position) {
        playAll(context, list, position, false);
    }

    /**
     * Replaces the queue with the list and plays the song at position; forceShuffle turns shuffle
     * on and lets the service pick the first song.
     */
    public static void playAll(Context context, final long[] list, final int position, final boolean forceShuffle) {
        if (list == null || list.length == 0) {
            BeanLog.d(TAG, "attempt to play empty song list");
            return;
        }
        callService(context, new ServiceCall() {
            @Override
            public void run(IMediaPlaybackService service) throws RemoteException {
                if (forceShuffle) {
                    // Shuffle mode 1 and repeat mode 2 are set before open, which then gets -1
                    // instead of the position.
                    service.setShuffleMode(1);
                    service.setRepeatMode(2);
                }
                service.open(list, forceShuffle ? -1 : position);
            }
        });
    }

    public static void shufflePlayAll(Context context, long[] list, int position) {
        playAll(context, list, position, true);
    }

    public static void addToCurrentPlaylist(Context context, long[] list) {
        // IMediaPlaybackService.LAST asks the service to append the songs to the current queue.
        enqueue(context, list, IMediaPlaybackService.LAST);
    }

    /** Plays the song now, after the current one in the queue. */
    public static void addLocalToNowingPlaying(Context context, long audioId) {
        enqueue(context, new long[] { audioId }, IMediaPlaybackService.NOW);
    }

    /** Plays the stored network song (see insertSongInfo2) now. */
    public static void addNetToNowingPlaying(Context context, String songId) {
        // Only songs already stored as type 1 rows are found. For any other id, nothing is queued.
        long audioId = getNetSongAudio_Id(context, songId);
        if (audioId >= 0) {
            addLocalToNowingPlaying(context, audioId);
        }
    }

    private static void enqueue(Context context, final long[] list, final int action) {
        // An empty list returns before any binding is attempted.
        if (list == null || list.length == 0) {
            return;
        }
        callService(context, new ServiceCall() {
            @Override
            public void run(IMediaPlaybackService service) throws RemoteException {
                service.enqueue(list, action);
            }
        });
    }

    public static void addRadioToCurrentPlaylist(Context context, final long[] list, final int channelType,
            final String channelId, final String channelName) {
        if (list == null || list.length == 0) {
            return;
        }
        callService(context, new ServiceCall() {
            @Override
            public void run(IMediaPlaybackService service) throws RemoteException {
                // The channel type, id and name go to the service together with the song ids.
                service.openRadio(list, channelType, channelId, channelName);
            }
        });
    }

    /**
     * The formatter writes into this shared builder using the shared argument array, so
     * makeTimeString uses all three only while locked on sFormatBuilder.
     */
    private static final StringBuilder sFormatBuilder = new StringBuilder();
    private static final Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    private static final Object[] sTimeArgs = new Object[5];

    /** "mm:ss", or "h:mm:ss" from one hour on. */
    public static String makeTimeString(Context context, long secs) {
        // The short format is used below 3600 seconds, and the long one from 3600 on.
        String durationformat = context.getString(
                secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);
        synchronized (sFormatBuilder) {
            sFormatBuilder.setLength(0);
            final Object[] timeArgs = sTimeArgs;
            // Five positional arguments, from which the resource format picks. For example, 3725
            // seconds gives 1, 62, 2, 3725 and 5.
            timeArgs[0] = secs / 3600;
            timeArgs[1] = secs / 60;
            timeArgs[2] = (secs / 60) % 60;
            timeArgs[3] = secs;
            timeArgs[4] = secs % 60;
            return sFormatter.format(durationformat, timeArgs).toString();
        }
    }

    // ---------------------------------------------------------------- the library

    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            ContentResolver resolver = context.getContentResolver();
            // Returns null instead of throwing, and every caller in this class checks for a null
            // cursor.
            if (resolver == null) {
                return null;
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            return null;
        }
    }

    private static long[] getIds(Context context, Uri uri, String column, String selection, String[] args,
            String sortOrder) {
        Cursor c = query(context, uri, new String[] { column }, selection, args, sortOrder);
        if (c == null) {
            return new long[0];
        }
        try {
            // The array is sized from the row count and filled by moveToNext in cursor order, so
            // the ids keep the sort order. The cursor is closed in finally even when a read
            // throws.
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getLong(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }

    private static long getId(Context context, Uri uri, String selection, String[] args) {
        long[] ids = getIds(context, uri, "_id", selection, args, null);
        // The first row's _id, or -1 when no row matches.
        return ids.length > 0 ? ids[0] : -1;
    }

    /** "(?,?,...)": a parameter for each id, which inArgs gives. */
    public static String inList(long[] ids) {
        // For example, {4, 9} gives "(?,?)" and an empty array gives "()".
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < ids.length; i++) {
            sb.append(i > 0 ? ",?" : "?");
        }
        return sb.append(")").toString();
    }

    /** The ids as selection args, after the leading args given. */
    public static String[] inArgs(long[] ids, String... leading) {
        // copyOf keeps the leading args and adds room for the ids. For example, ids {4, 9} after
        // "7" give {"7", "4", "9"}, matching "playlist_id = ? AND audio_id IN (?,?)".
        String[] args = Arrays.copyOf(leading, leading.length + ids.length);
        for (int i = 0; i < ids.length; i++) {
            args[leading.length + i] = String.valueOf(ids[i]);
        }
        return args;
    }

    public static long[] getLocalIdlist(Context context) {
        // Type 0 rows only, which leaves out the stored network songs, sorted by title_key.
        return getIds(context, AUDIOS_URI, "_id", "type = 0", null, "title_key");
    }

    public static long[] getSongListForAlbums(Context context, long[] albumIds) {
        if (albumIds == null) {
            return null;
        }
        // The selection and its args come from the same array, so the placeholders and values line
        // up. Songs are grouped by album and ordered by title within each album.
        return getIds(context, AUDIOS_URI, "_id", "type = 0 AND album_id IN " + inList(albumIds),
                inArgs(albumIds), "album_id, title_key");
    }

    public static long[] getSongListForArtists(Context context, long[] artistIds) {
        if (artistIds == null) {
            return null;
        }
        return getIds(context, AUDIOS_URI, "_id", "type = 0 AND artist_id IN " + inList(artistIds),
                inArgs(artistIds), "artist_id, title_key");
    }

    /** audios._id of the song with that online id, or -1. */
    public static long getAudioIdBySongId(Context context, String songId) {
        // Matches a row of any type, unlike getNetSongAudio_Id. String.valueOf turns a null id
        // into the text "null".
        return getId(context, AUDIOS_URI, "song_id = ?", new String[] { String.valueOf(songId) });
    }

    /** audios._id of the stored network song with that online id, or -1. */
    public static long getNetSongAudio_Id(Context context, String songId) {
        return getId(context, AUDIOS_URI, "song_id = ? AND type = 1", new String[] { String.valueOf(songId) });
    }

    public static boolean isSongLocal(Context context, long[] audioIds) {
        if (audioIds == null || audioIds.length == 0) {
            return false;
        }
        // Only the first id is checked.
        return getId(context, AUDIOS_URI, "_id = ? AND type = 0",
                new String[] { String.valueOf(audioIds[0]) }) >= 0;
    }

    /**
     * Stores a network song as a musicInfos row, with its images, and returns its audios._id, or
     * -1. A song stored before keeps its row.
     */
    public static long insertSongInfo2(Context context, MusicEntry entry) {
        // An entry without an online id stores nothing and gives -1.
        if (entry == null || entry.mSongId == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        // Type 1 marks a network row, and every "type = 0" query in this class skips it.
        values.put("type", 1);
        values.put("song_id", entry.mSongId);
        // data is unique and not null: network rows keep the online song id there.
        values.put("data", entry.mSongId);
        // A null title is stored as an empty string.
        values.put("title", entry.mSongName == null ? "" : entry.mSongName);
        values.put("artist", entry.mArtistName);
        values.put("album", entry.mAlbumName);
        values.put("duration", entry.mDuration);
        values.put("album_img", entry.mImageUrl);
        values.put("artist_netid", entry.mArtistId);
        // available_flag is written only when the entry carries permission data.
        if (entry.mPermissEntry != null) {
            values.put("available_flag", entry.mPermissEntry.mAvailable);
        }
        Uri uri;
        try {
            // Any exception from the provider gives -1. On success, the returned uri's last path
            // segment is the new row's id.
            uri = context.getContentResolver().insert(MUSICINFOS_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        if (uri == null) {
            return -1;
        }
        ImageUrlEntry images = entry.mImageUrlEntry;
        // A picture row is written only when the entry has both an image entry and an album name.
        // That insert does not change the returned id.
        if (images != null && entry.mAlbumName != null) {
            ContentValues image = new ContentValues();
            image.put("artist", entry.mArtistName);
            image.put("album", entry.mAlbumName);
            image.put("image_url", entry.mImageUrl);
            putSizes(image, "image_url_", images);
            context.getContentResolver().insert(IMAGES_URI, image);
        }
        try {
            // A last segment that is not a number gives -1.
            return Long.parseLong(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Stores every entry; the ids come back in the entries' order. */
    public static long[] bulkInsertSongInfo2(Context context, List<MusicEntry> entries) {
        if (entries == null) {
            return null;
        }
        long[] ids = new long[entries.size()];
        for (int i = 0; i < ids.length; i++) {
            // An entry that fails to store keeps -1 at its index.
            ids[i] = insertSongInfo2(context, entries.get(i));
        }
        return ids;
    }

    /** Stores the entries at the given positions; the ids come back in the positions' order. */
    public static long[] bulkInsertSongInfo2(Context context, List<MusicEntry> entries, long[] positions) {
        if (entries == null || positions == null) {
            return null;
        }
        long[] ids = new long[positions.length];
        for (int i = 0; i < positions.length; i++) {
            // For example, positions {2, 7} over five entries give {the id stored for entry 2,
            // -1}.
            int index = (int) positions[i];
            ids[i] = index >= 0 && index < entries.size() ? insertSongInfo2(context, entries.get(index)) : -1;
        }
        return ids;
    }

    /** The seven picture sizes as columns prefix + "80_80" and so on. */
    private static void putSizes(ContentValues values, String prefix, ImageUrlEntry images) {
        // The prefix "image_url_" gives columns such as "image_url_80_80", and "avg_" gives
        // "avg_80_80".
        values.put(prefix + "80_80", images.mImageUrl_80_80);
        values.put(prefix + "120_120", images.mImageUrl_120_120);
        values.put(prefix + "220_220", images.mImageUrl_220_220);
        values.put(prefix + "330_330", images.mImageUrl_330_330);
        values.put(prefix + "400_400", images.mImageUrl_400_400);
        values.put(prefix + "640_640", images.mImageUrl_640_640);
        values.put(prefix + "720_720", images.mImageUrl_720_720);
    }

    /** Puts the network artist's images on the local artist of that name. */
    public static void insertArtistAvg(Context context, ArtistEntry artist) {
        // Needs the artist's name and its image entry. Without either, nothing is written.
        if (artist == null || artist.mArtistName == null || artist.mImageUrlEntry == null) {
            return;
        }
        ImageUrlEntry images = artist.mImageUrlEntry;
        ContentValues values = new ContentValues();
        values.put("artist", artist.mArtistName);
        putSizes(values, "avg_", images);
        context.getContentResolver().insert(ARTISTS_URI, values);
    }

    /**
     * After a scan: removes the local songs the scan did not find again, and those whose file is
     * gone, then clears the scan's marks. Network songs stay.
     */
    public static void deleteUnExistTracks(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // First pass: collects the local rows whose data path is null or whose file no longer
        // exists.
        Cursor c = query(context, AUDIOS_URI, new String[] { "_id", "data" }, "type = 0", null, null);
        ArrayList<Long> gone = new ArrayList<Long>();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String data = c.getString(1);
                    if (data == null || !new File(data).exists()) {
                        gone.add(c.getLong(0));
                    }
                }
            } finally {
                c.close();
            }
        }
        // With no missing files, only unmarked rows are deleted. Otherwise their ids join by OR,
        // so ids {3, 8} give "type = 0 AND (insert_tag = 0 OR _id IN (?,?))".
        String where = "type = 0 AND insert_tag = 0";
        String[] args = null;
        if (!gone.isEmpty()) {
            long[] ids = new long[gone.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = gone.get(i);
            }
            where = "type = 0 AND (insert_tag = 0 OR _id IN " + inList(ids) + ")";
            args = inArgs(ids);
        }
        resolver.delete(MUSICINFOS_URI, where, args);
        ContentValues values = new ContentValues();
        values.put("insert_tag", 0);
        // The marks are reset only after the delete. Resetting first would make every local row
        // match insert_tag = 0 and be deleted.
        resolver.update(MUSICINFOS_URI, values, "type = 0", null);
    }

    // ---------------------------------------------------------------- playlists and favourites

    public static String getPlaylistUnion(String playlistId) {
        long id;
        try {
            // Surrounding spaces are allowed. Any failure, a null id included, takes the catch
            // branch.
            id = Long.parseLong(playlistId.trim());
        } catch (Exception e) {
            // "= NULL" is never true in SQL, so an unreadable id gives a subquery with no rows.
            return "SELECT audio_id FROM playlistdatas WHERE playlist_id = NULL";
        }
        // Only the parsed long is placed in the SQL text.
        return "SELECT audio_id FROM playlistdatas WHERE playlist_id = " + id;
    }

    /** Items: 12 the current queue, 4 a new playlist, 3 each of the user's playlists. */
    public static void makePlaylistMenu(Context context, SubMenu sub) {
        sub.clear();
        sub.add(1, 12, 0, R.string.queue);
        sub.add(1, 4, 0, R.string.new_playlist);
        // Only playlists with a non-empty name and playlist_type 1, sorted by name.
        Cursor c = query(context, PLAYLISTS_URI, new String[] { "playlist_id", "playlist_name" },
                "playlist_name != '' AND playlist_type = 1", null, "playlist_name");
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                Intent intent = new Intent();
                // Every playlist item shares id 3, so each one carries its playlist id in the
                // "playlist" extra.
                intent.putExtra("playlist", c.getLong(0));
                sub.add(1, 3, 0, c.getString(1)).setIntent(intent);
            }
        } finally {
            c.close();
        }
    }

    public static void addToPlaylist(Context context, long[] audioIds, long playlistId) {
        // Null ids or a negative playlist id write nothing. An empty array still reaches
        // bulkInsert with no rows.
        if (audioIds == null || playlistId < 0) {
            return;
        }
        ContentValues[] values = new ContentValues[audioIds.length];
        for (int i = 0; i < audioIds.length; i++) {
            values[i] = new ContentValues();
            // One row for each id given, repeated ids included.
            values[i].put("playlist_id", playlistId);
            values[i].put("audio_id", audioIds[i]);
        }
        context.getContentResolver().bulkInsert(PLAYLISTDATAS_URI, values);
    }

    /** addToPlaylist off the calling thread; the context's onAddComplete runs when it is done. */
    public static void addToPlaylistWithCallback(final Context context, final long[] audioIds, final long playlistId) {
        new Thread() {
            @Override
            public void run() {
                addToPlaylist(context, audioIds, playlistId);
                // onAddComplete runs on this worker thread, not the UI thread. A context that does
                // not implement the callback gets no notice.
                if (context instanceof IAddMusicToPlaylistCallback) {
                    ((IAddMusicToPlaylistCallback) context).onAddComplete();
                }
            }
        }.start();
    }

    public static boolean isInPlayList(Context context, long playlistId, long audioId) {
        return isInPlayList(context, playlistId, new long[] { audioId });
    }

    /** True when every song is in the playlist. */
    public static boolean isInPlayList(Context context, long playlistId, long[] audioIds) {
        if (audioIds == null || audioIds.length == 0) {
            return false;
        }
        // The playlist id leads the args, so it fills the first "?" ahead of the IN list.
        long[] found = getIds(context, PLAYLISTDATAS_URI, "audio_id",
                "playlist_id = ? AND audio_id IN " + inList(audioIds), inArgs(audioIds, String.valueOf(playlistId)),
                null);
        // Distinct counts are compared, so repeated ids need only one row. For example, {5, 5} is
        // in the playlist once a single row for 5 is found.
        return countDistinct(found) >= countDistinct(audioIds);
    }

    private static int countDistinct(long[] ids) {
        HashSet<Long> set = new HashSet<Long>();
        for (long id : ids) {
            set.add(id);
        }
        return set.size();
    }

    public static void removePlaylist(Context context, long playlistId) {
        context.getContentResolver().delete(ContentUris.withAppendedId(PLAYLISTS_URI, playlistId), null, null);
    }

    /** Adds the songs that are not favourites yet. */
    public static void addToPlayFavorite(Context context, long[] audioIds) {
        // A null array does nothing.
        if (audioIds == null) {
            return;
        }
        long[] present = getIds(context, FAVORITES_URI, "audio_id", "audio_id IN " + inList(audioIds),
                inArgs(audioIds), null);
        // seen starts with the existing favourites, so seen.add is false both for those and for
        // repeats in the input. For example, {5, 5, 9} with 9 already a favourite inserts a single
        // row for 5.
        HashSet<Long> seen = new HashSet<Long>();
        for (long id : present) {
            seen.add(id);
        }
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        for (long id : audioIds) {
            if (seen.add(id)) {
                ContentValues v = new ContentValues();
                v.put("audio_id", id);
                values.add(v);
            }
        }
        // When every song is already a favourite, no insert is made.
        if (!values.isEmpty()) {
            context.getContentResolver().bulkInsert(FAVORITES_URI, values.toArray(new ContentValues[0]));
        }
    }

    /** True only when every song is a favourite. */
    public static boolean isListInFavoList(Context context, long[] audioIds) {
        if (audioIds == null || audioIds.length == 0) {
            return false;
        }
        // For example, {3, 4} with only 3 a favourite finds one distinct id out of two and gives
        // false.
        long[] found = getIds(context, FAVORITES_URI, "audio_id", "audio_id IN " + inList(audioIds),
                inArgs(audioIds), null);
        return countDistinct(found) >= countDistinct(audioIds);
    }

    public static void removeListFromFavoList(Context context, long[] audioIds) {
        if (audioIds == null || audioIds.length == 0) {
            return;
        }
        // One delete removes every favourite row of the listed songs.
        context.getContentResolver().delete(FAVORITES_URI, "audio_id IN " + inList(audioIds), inArgs(audioIds));
    }

    public static void removeFavoList(Context context, long audioId) {
        context.getContentResolver().delete(FAVORITES_URI, "audio_id = ?", new String[] { String.valueOf(audioId) });
    }

    public static boolean netSongInFavoriteList(Context context, String songId) {
        return netSongInFavoriteList(context, new String[] { songId });
    }

    /** True when every online song is stored and a favourite. */
    public static boolean netSongInFavoriteList(Context context, String[] songIds) {
        if (songIds == null || songIds.length == 0) {
            return false;
        }
        long[] audioIds = new long[songIds.length];
        for (int i = 0; i < songIds.length; i++) {
            // Stops at the first song that is not stored and gives false without querying the
            // favourites.
            audioIds[i] = getAudioIdBySongId(context, songIds[i]);
            if (audioIds[i] < 0) {
                return false;
            }
        }
        return isListInFavoList(context, audioIds);
    }

    // ---------------------------------------------------------------- images

    /** The album art's url in the given size column (e.g. image_url_80_80), or null. */
    public static String queryMusicPic2(Context context, String artist, String album, String column) {
        // In each row, the size column is tried before image_path.
        return queryImage(context, artist, album, column, "image_path");
    }

    /** The stored picture (local path first, then url) for the artist and album, or null. */
    public static String queryMusicPic(Context context, String artist, String album) {
        return queryImage(context, artist, album, "image_path", "image_url");
    }

    /** The first non-empty of the columns, row by row, in the artist's and album's images. */
    private static String queryImage(Context context, String artist, String album, String... columns) {
        // String.valueOf turns a null artist or album into the text "null".
        Cursor c = query(context, IMAGE_INFOS_URI, columns, "artist = ? AND album = ?",
                new String[] { String.valueOf(artist), String.valueOf(album) }, null);
        if (c == null) {
            return null;
        }
        try {
            while (c.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    // Empty strings are skipped, so a row with an empty first column can still
                    // supply its second.
                    if (!TextUtils.isEmpty(c.getString(i))) {
                        return c.getString(i);
                    }
                }
            }
            return null;
        } finally {
            c.close();
        }
    }

    public static void notifyAlbumImageDownLoad(Context context, String album, String artist, String url) {
        Intent intent = new Intent("cn.dradaria.music.preset.download_album_image");
        intent.putExtra("album", album);
        intent.putExtra("artist", artist);
        intent.putExtra("url", url);
        context.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------- the download table

    private static Cursor queryDownloads(Context context, String[] projection, String selection, String[] args) {
        // Every download query goes through the helper opened with the file name and version
        // constants.
        return MusicDBHelper.getInstance(context, DOWNLOAD_DB, DOWNLOAD_DB_VERSION).query(
                MusicDBConfig.DownloadItemColumns.getContentUri(), projection, selection, args, null);
    }

    /** The downloads still waiting or running; never null. */
    public static Cursor getDownLoadMusic(Context context) {
        String[] projection = new String[] { "_id", "song_id", "bitrate" };
        Cursor c = queryDownloads(context, projection, "status = 190 OR status = 192", null);
        // Falls back to an empty MatrixCursor with the same columns, so callers can iterate
        // without a null check.
        return c != null ? c : new MatrixCursor(projection);
    }

    /** Columns: 0 status, 1 _data. */
    public static Cursor getSongDownLoad(Context context, long songId) {
        return queryDownloads(context, new String[] { "status", "_data" }, "song_id = ?",
                new String[] { String.valueOf(songId) });
    }

    /** The status of the song's download, or -1 when it has none. */
    public static int getSongDownloadStatus(Context context, long songId) {
        Cursor c = getSongDownLoad(context, songId);
        if (c == null) {
            return -1;
        }
        try {
            // Only the first row counts, and no row gives -1. The cursor is closed either way.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    /** Columns: 0 status, 1 _data, 2 song_id. */
    public static Cursor getDownloadInfoOfSongs(Context context, List<Long> songIds) {
        // A null list gives no ids, which builds "song_id IN ()".
        long[] ids = new long[songIds == null ? 0 : songIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = songIds.get(i);
        }
        return queryDownloads(context, new String[] { "status", "_data", "song_id" }, "song_id IN " + inList(ids),
                inArgs(ids));
    }

    /** The file of the finished download of that song, or null. */
    public static String getDownLoadMusicPath(Context context, String artist, String album, String title) {
        Cursor c = queryDownloads(context, new String[] { "_data" },
                "artist = ? AND album = ? AND track_title = ? AND status IN (200, 201)",
                new String[] { String.valueOf(artist), String.valueOf(album), String.valueOf(title) });
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    // ---------------------------------------------------------------- text

    public static String getPinYin(String text) {
        // Null passes through as null.
        return text == null ? null : Pinyin.getPinYin(text);
    }

    /** 'A' to 'Z' for letters, '#' for everything else. */
    public static char getFirstLetter(char c) {
        // For example, 'b' gives 'B' and '3' gives '#'. Letters outside A to Z after upper-casing,
        // such as 'é', also give '#'.
        char upper = Character.toUpperCase(c);
        return upper >= 'A' && upper <= 'Z' ? upper : '#';
    }

    // ---------------------------------------------------------------- dialogs

    /**
     * Asks before using mobile data and shows itself; confirming runs the listener. A context that
     * can't hold a window is replaced by the app's foreground activity.
     */
    public static NubiaAlertDialog createNetworkRemindDialog(Context context, DialogInterface.OnClickListener listener) {
        // Without an Activity, falls back to the newest unfinished screen in the list. When there
        // is none, no dialog is made and null is returned.
        Context host = context instanceof Activity ? context : getForegroundActivity(context);
        if (host == null) {
            return null;
        }
        NubiaAlertDialog dialog = CommonControlUtil.BeanMusicAlertDialog(host);
        dialog.setMyMessage(R.string.onlineplay_nowifi);
        dialog.setMyPositiveButton(R.string.confirm, listener);
        dialog.setMyNegativeButton(R.string.cancel, null);
        dialog.show();
        return dialog;
    }

    /** Asks to confirm a clear; the caller shows it. */
    public static NubiaAlertDialog createClearRemindDialog(Context context, DialogInterface.OnClickListener listener,
            String message) {
        // Unlike the other two dialogs, this one is returned without being shown.
        NubiaAlertDialog dialog = CommonControlUtil.BeanMusicAlertDialog(context);
        dialog.setMyMessage(message);
        dialog.setMyPositiveButton(R.string.confirm, listener);
        dialog.setMyNegativeButton(R.string.cancel, null);
        return dialog;
    }

    /** Lets the user pick a SIM card and shows itself. */
    public static NubiaAlertDialog createDialogForRingtone(Context context, String[] items, boolean dismissOnClick,
            String title, DialogInterface.OnClickListener listener) {
        NubiaAlertDialog dialog = CommonControlUtil.BeanMusicAlertDialog(context);
        dialog.setMyTitle(title);
        dialog.setMyItems(items, listener);
        // dismissOnClick decides whether tapping an item closes the dialog.
        dialog.setDismissItemClick(dismissOnClick);
        dialog.setMyNegativeButton(R.string.cancel, null);
        dialog.show();
        return dialog;
    }

    public static void displayDatabaseError(Activity a) {
        // A missing or finishing activity gets no message.
        if (a == null || a.isFinishing()) {
            return;
        }
        String status = Environment.getExternalStorageState();
        // The generic message is used unless the storage is shared or removed. MEDIA_REMOVED, for
        // example, picks the missing-card message.
        int message = R.string.sdcard_error_message;
        if (Environment.MEDIA_SHARED.equals(status)) {
            message = R.string.sdcard_busy_message;
        } else if (Environment.MEDIA_REMOVED.equals(status)) {
            message = R.string.sdcard_missing_message;
        }
        // The message and icon views may be absent from the layout, and each is shown only when
        // found.
        TextView text = (TextView) a.findViewById(R.id.sd_message);
        if (text != null) {
            text.setText(message);
            text.setVisibility(View.VISIBLE);
        }
        View icon = a.findViewById(R.id.sd_icon);
        if (icon != null) {
            icon.setVisibility(View.VISIBLE);
        }
    }

    public static void hideDatabaseError(Activity a) {
        if (a == null) {
            return;
        }
        View text = a.findViewById(R.id.sd_message);
        if (text != null) {
            text.setVisibility(View.GONE);
        }
        View icon = a.findViewById(R.id.sd_icon);
        if (icon != null) {
            icon.setVisibility(View.GONE);
        }
    }

    /** Shares the local song's file with another app. */
    public static void shareAduioFile(Context context, String audioId) {
        Cursor c = query(context, AUDIOS_URI, new String[] { "data" }, "_id = ?", new String[] { String.valueOf(audioId) },
                null);
        String path = null;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    path = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        // When there is no row or its data is null, nothing is shared.
        if (path == null) {
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        Intent chooser = Intent.createChooser(share, context.getString(R.string.sharefile));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    // ---------------------------------------------------------------- telephony and ringtone

    public static boolean isDoubleSim(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // True only when the phone reports more than one slot and both slots 0 and 1 are ready.
        return tm != null && tm.getPhoneCount() > 1 && tm.getSimState(0) == TelephonyManager.SIM_STATE_READY
                && tm.getSimState(1) == TelephonyManager.SIM_STATE_READY;
    }

    /** True when calls go through the second card. */
    public static boolean getCard2State() {
        int subId = SubscriptionManager.getDefaultVoiceSubscriptionId();
        // An invalid default voice subscription gives false. Slot index 1 is the second slot.
        return subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID && SubscriptionManager.getSlotIndex(subId) == 1;
    }

    /** Makes the song the ringtone of SIM card 1 or 2. */
    public static void setCallRingtone(Context context, long audioId, int simCard) {
        Cursor c = query(context, AUDIOS_URI, new String[] { "music_id", "data", "title" }, "_id = ?",
                new String[] { String.valueOf(audioId) }, null);
        if (c == null) {
            return;
        }
        try {
            if (!c.moveToFirst()) {
                return;
            }
            long musicId = c.getLong(0);
            // A positive music_id is used as a MediaStore audio id, and that entry is flagged as a
            // ringtone. Otherwise, a file uri is built from the data path.
            Uri uri = musicId > 0 ? ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, musicId)
                    : Uri.fromFile(new File(c.getString(1)));
            if (musicId > 0) {
                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
                context.getContentResolver().update(uri, values, null, null);
            }
            // simCard 2 writes the "ringtone2" system setting. Any other value sets the default
            // ringtone.
            if (simCard == 2) {
                android.provider.Settings.System.putString(context.getContentResolver(), "ringtone2", uri.toString());
            } else {
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            }
            ToastUtil.showMessage(context, context.getString(R.string.ringtone_set, c.getString(2)));
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showMessage(context, R.string.set_ringtone_failed);
        } finally {
            c.close();
        }
    }

    // ---------------------------------------------------------------- storage and files

    /** The mounted storage roots: the primary one and the removable one. */
    public static ArrayList<File> getStorageFile(Context context) {
        ArrayList<File> roots = new ArrayList<File>();
        // The primary root is always first, even when it is not mounted.
        roots.add(Environment.getExternalStorageDirectory());
        File secondary = EnvironmentProxy.getSecondaryStorageDirectory();
        // The secondary root is added only when it exists and reports MEDIA_MOUNTED.
        if (secondary != null && Environment.MEDIA_MOUNTED.equals(EnvironmentProxy.getSecondaryStorageState())) {
            roots.add(secondary);
        }
        return roots;
    }

    /** Free bytes on the volume holding path; 0 when there is none. */
    public static long getFreeSize(String path) {
        // A null or missing path gives 0 and never reaches StatFs.
        if (path == null || !new File(path).exists()) {
            return 0;
        }
        StatFs stat = new StatFs(path);
        return stat.getAvailableBytes();
    }

    public static boolean storageHasEnoughCapacity(String destRoot, long bytes) {
        // The comparison is strict: 100 bytes free for 100 needed gives false, and a missing root
        // gives false for any non-negative size.
        return getFreeSize(destRoot) > bytes;
    }

    /** Bytes of the files, folders counted with everything in them. */
    public static long countTotalSize(List<File> files) {
        long total = 0;
        if (files == null) {
            return total;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // listFiles returns null for a folder it cannot read, which then adds nothing to
                // the total.
                File[] children = file.listFiles();
                if (children != null) {
                    total += countTotalSize(Arrays.asList(children));
                }
            } else {
                total += file.length();
            }
        }
        return total;
    }

    public static String reconstructPath(String sourcePath, String targetDir) {
        // For example, "/a/b/song.mp3" into "/c" gives "/c/song.mp3".
        return targetDir + File.separator + new File(sourcePath).getName();
    }

    /** The USB storage's root, or null. */
    public static String getOtgStoragePath() {
        String path = System.getenv("USBOTG_STORAGE");
        // An unset or empty USBOTG_STORAGE variable gives null.
        return TextUtils.isEmpty(path) ? null : path;
    }

    public static boolean isOTGMounted(Context context) {
        String path = getOtgStoragePath();
        // The path must exist as a directory and be writable.
        return path != null && new File(path).isDirectory() && new File(path).canWrite();
    }

    /** The file's tags; "songid" is the online id stored by the download (see XiamiWriteTagManager). */
    public static Map<String, String> readTag(String filePath) {
        HashMap<String, String> tags = new HashMap<String, String>();
        try {
            // Any read or parse failure is logged, and the tags gathered so far are returned,
            // possibly none.
            Mp3File file = new Mp3File(filePath);
            if (file.hasId3v2Tag()) {
                ID3v2 tag = file.getId3v2Tag();
                tags.put("title", tag.getTitle());
                tags.put("artist", tag.getArtist());
                tags.put("album", tag.getAlbum());
                String comment = tag.getComment();
                // A comment of the prefix followed by "12345" gives songid "12345". Any other
                // comment is ignored.
                if (comment != null && comment.startsWith(TAG_SONG_ID_PREFIX)) {
                    tags.put("songid", comment.substring(TAG_SONG_ID_PREFIX.length()));
                }
            }
        } catch (Exception e) {
            BeanLog.d(TAG, "readTag " + filePath + ": " + e);
        }
        return tags;
    }

    // ---------------------------------------------------------------- the app and the device

    public static void saveActivity(Activity activity) {
        synchronized (sActivities) {
            // Appended at the end, so the backward walk in getForegroundActivity meets the newest
            // screen first.
            sActivities.add(activity);
        }
    }

    public static void removeActivity(Activity activity) {
        synchronized (sActivities) {
            sActivities.remove(activity);
        }
    }

    /** The newest live screen of the app, or null. */
    public static Activity getForegroundActivity(Context context) {
        synchronized (sActivities) {
            // Walks from newest to oldest and skips screens that are finishing.
            for (int i = sActivities.size() - 1; i >= 0; i--) {
                Activity activity = sActivities.get(i);
                if (!activity.isFinishing()) {
                    return activity;
                }
            }
        }
        return null;
    }

    /** Closes every screen, stops the playback service and ends the process. */
    public static void exitApp(Context context) {
        ArrayList<Activity> activities;
        synchronized (sActivities) {
            // The walk below uses a copy taken under the lock. The shared list is already empty,
            // so removeActivity calls from closing screens find nothing to remove.
            activities = new ArrayList<Activity>(sActivities);
            sActivities.clear();
        }
        for (Activity activity : activities) {
            activity.finish();
        }
        // The service is stopped by its class name before the process is killed.
        context.stopService(new Intent().setClassName(context, SERVICE_CLASS));
        Process.killProcess(Process.myPid());
    }

    public static boolean isRunMonkey() {
        return ActivityManager.isUserAMonkey();
    }

    public static boolean isNubiaManufacturer() {
        // Compares Build.MANUFACTURER with the constant, ignoring case.
        return "nubia".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHaveEffect_control(Context context) {
        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        // True when some installed activity handles the audio effect control panel intent.
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    private static String sSoundEffectName;

    /** The device's sound effect engine, such as "dolby" or "srs", or "". */
    public static String getSoundEffectName() {
        // Cached once it is non-empty. An unset property is read again on every call.
        if (TextUtils.isEmpty(sSoundEffectName)) {
            sSoundEffectName = SystemProperties.get("ro.audio.soundeffect", "");
        }
        return sSoundEffectName;
    }

    /** "on" when the Dolby effect is enabled. */
    public static String getDolbyState() {
        // "off" when the property is unset.
        return SystemProperties.get("persist.audio.dolby.state", "off");
    }
}
