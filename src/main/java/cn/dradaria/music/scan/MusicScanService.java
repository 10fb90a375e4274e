/*
 * A bound client sets the folders and calls startScan through the binder; the scan runs on one
 * background thread. That thread reads the filter preferences and the folder rows, walks each root
 * depth first, turns each audio file into a JSON record and passes it to a listener that groups
 * MediaInfo objects by parent folder. At the end it describes the folders, publishes them to
 * MusicScanFoundFolder and, unless stopped, writes folder rows and songs. mStopScan and the path
 * list are shared with binder threads; the folder rows, storage roots and filter flags are set and
 * read on the scan thread.
 */
package cn.dradaria.music.scan;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.db.DatabaseUnit;
import cn.dradaria.music.scan.MusicScanFoundFolder.AudioFolder;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.PathManager;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Scans folders for audio files. MusicScanner's native library is not available, so the folders
 * are walked in Java and each file is handed to a MusicFoundListener as the native scanner would.
 * The songs found are grouped by folder in MusicScanFoundFolder for the folder picker, and those
 * of the folders kept by default are added to the library. The handler set with setUiHandler gets
 * progress (what 3) while scanning and what 4 when the scan ends, stopped or not.
 */
public class MusicScanService extends Service {
    private static final String TAG = "MusicScanService";

    /**
     * Passed as message what values to the UI handler; progress messages carry the song count in
     * arg1 and the folder count in arg2.
     */
    public static final int MSG_SCAN_PROGRESS = 3;
    public static final int MSG_SCAN_FINISHED = 4;

    /** With time_filter on, shorter songs are skipped. */
    private static final long MIN_DURATION = 60 * 1000;
    /** With size_filter on, smaller files are skipped. */
    private static final long MIN_SIZE = 100 * 1024;

    /**
     * Only files with these lower-case extensions are read; getExtension lowers the case first.
     */
    private static final String[] AUDIO_EXTENSIONS = {
            "mp3", "m4a", "aac", "flac", "wav", "ogg", "wma", "ape", "amr", "mid", "midi", "imy"
    };
    /** With type_filter on, ringtone files are skipped: these types, and these folders. */
    private static final String[] BELL_EXTENSIONS = {
            "amr", "mid", "midi", "imy"
    };
    /**
     * Matched case-insensitively against every ancestor folder's name, not just the direct parent.
     */
    private static final String[] BELL_FOLDERS = {
            Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS
    };

    /**
     * The provider that takes the bulk insert of songs from the checked or selected folders.
     */
    private static final Uri MUSICINFOS_URI = Uri.parse("content://nubia.music.preset/musicInfos");

    /**
     * Static so a handler can be set before the service is bound; each send reads it once.
     */
    private static Handler sUiHandler;

    private final ArrayList<String> mScanPathList = new ArrayList<String>();
    /**
     * Volatile because binder threads and onDestroy set it while the scan thread polls it; it is
     * checked once per folder, so the files of the folder in progress are still read after a stop.
     */
    private volatile boolean mStopScan = false;
    private Thread mScanThread;

    private boolean mTimeFilter;
    private boolean mSizeFilter;
    private boolean mTypeFilter;
    private ArrayList<FolderRow> mFolderRows;
    private ArrayList<File> mStorageRoots;

    /**
     * Keeps the wrapper that bound and its connection, since unbindService needs both.
     */
    public static class ServiceToken {
        ContextWrapper mWrappedContext;
        ServiceConnection mConnection;

        ServiceToken(ContextWrapper context, ServiceConnection connection) {
            mWrappedContext = context;
            mConnection = connection;
        }
    }

    /**
     * Returns null when the service can't be bound.
     */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        ContextWrapper cw = new ContextWrapper(context);
        // BIND_AUTO_CREATE starts the service if it is not running.
        if (cw.bindService(new Intent(cw, MusicScanService.class), callback, Context.BIND_AUTO_CREATE)) {
            return new ServiceToken(cw, callback);
        }
        BeanLog.e(TAG, "Failed to bind to service");
        return null;
    }

    /**
     * Accepts null.
     */
    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        token.mWrappedContext.unbindService(token.mConnection);
    }

    public static void setUiHandler(Handler handler) {
        sUiHandler = handler;
    }

    /**
     * Binder calls arrive on binder threads, so the path list is locked and the stop flag is
     * volatile.
     */
    private final IMusicScanService.Stub mBinder = new IMusicScanService.Stub() {
        @Override
        public void startScan() {
            MusicScanService.this.startScan();
        }

        @Override
        public void stopScan() {
            BeanLog.d(TAG, "stopScan");
            mStopScan = true;
        }

        /**
         * The folders to scan; an empty list scans all storage.
         */
        @Override
        public void setScanPathList(List<String> pathList) {
            synchronized (mScanPathList) {
                mScanPathList.clear();
                if (pathList != null) {
                    // A null list clears it, which like an empty one means all storage on the next
                    // scan.
                    mScanPathList.addAll(pathList);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Ends a running scan at its next folder check; the thread is not joined.
        mStopScan = true;
        super.onDestroy();
    }

    /**
     * A scan already running goes on; its end is reported to the handler set last.
     */
    private synchronized void startScan() {
        // synchronized so two calls cannot start two threads; a path list set meanwhile applies
        // only to the next scan.
        if (mScanThread != null && mScanThread.isAlive()) {
            BeanLog.d(TAG, "startScan, already scanning");
            return;
        }
        mStopScan = false;
        final ArrayList<String> pathList;
        synchronized (mScanPathList) {
            // Copied under the lock so binder calls changing the list don't affect the running
            // scan.
            pathList = new ArrayList<String>(mScanPathList);
        }
        mScanThread = new Thread("MusicScan") {
            @Override
            public void run() {
                scan(pathList);
            }
        };
        mScanThread.start();
    }

    private void scan(ArrayList<String> pathList) {
        BeanLog.d(TAG, "scan " + pathList);
        // Each filter is on unless its preference holds something other than 1; they are reread on
        // every scan.
        mTimeFilter = MusicUtils.getIntPref(this, "time_filter", 1) == 1;
        mSizeFilter = MusicUtils.getIntPref(this, "size_filter", 1) == 1;
        mTypeFilter = MusicUtils.getIntPref(this, "type_filter", 1) == 1;
        // Loaded once per scan; findRow matches against this snapshot, so rows inserted by
        // addDefaultFolders are not seen until the next scan.
        mFolderRows = readFolderRows();
        mStorageRoots = MusicUtils.getStorageFile(this);

        final HashMap<String, ArrayList<MediaInfo>> found = new HashMap<String, ArrayList<MediaInfo>>();
        MusicFoundListener client = new MusicFoundListener() {
            private int mSongCount = 0;

            @Override
            public void onMusicFound(String audioData, byte[] albumArt) {
                MediaInfo info = new MediaInfo(audioData);
                if (albumArt != null) {
                    String folder = PathManager.getInstance(MusicScanService.this)
                            .getCachePath(PathManager.PathTag.ALBUMTHUMBS);
                    if (folder != null) {
                        // Covers are named by the absolute hash of album plus artist, so songs of
                        // one album by one artist share a file: a hash of -123 gives "123.jpg" in
                        // the thumbs cache.
                        info.setAlbumart(albumArt, folder + Math.abs((info.mAlbum + info.mArtist).hashCode()) + ".jpg");
                    }
                }
                // The grouping key is the song's parent folder, which describeFolders and
                // addDefaultFolders look up.
                ArrayList<MediaInfo> songs = found.get(info.mParentPath);
                if (songs == null) {
                    songs = new ArrayList<MediaInfo>();
                    found.put(info.mParentPath, songs);
                }
                songs.add(info);
                mSongCount++;
                // Sent for each song, with the running count and the number of folders so far.
                sendToUi(MSG_SCAN_PROGRESS, mSongCount, found.size());
            }
        };

        ArrayList<File> roots = new ArrayList<File>();
        // An empty list scans every storage root MusicUtils reports.
        if (pathList.isEmpty()) {
            roots.addAll(mStorageRoots);
        } else {
            for (String path : pathList) {
                roots.add(new File(path));
            }
        }
        for (File root : roots) {
            if (mStopScan) {
                break;
            }
            processDirectory(root, client);
        }

        // The results are published even when the scan was stopped, so the folder picker sees the
        // partial list.
        ArrayList<AudioFolder> folders = describeFolders(found);
        MusicScanFoundFolder.setFoundMusicHashmap(found);
        MusicScanFoundFolder.setFoundMusicFolder(folders);
        // A stopped scan adds nothing.
        if (!mStopScan) {
            addDefaultFolders(found, folders);
        }
        BeanLog.d(TAG, "scan finished, folders:" + folders.size() + ", stopped:" + mStopScan);
        // Sent last, after any inserts, whether or not the scan was stopped.
        sendToUi(MSG_SCAN_FINISHED, 0, 0);
    }

    private void sendToUi(int what, int arg1, int arg2) {
        // Read once into a local so a concurrent setUiHandler(null) cannot clear it between the
        // check and the send.
        Handler handler = sUiHandler;
        if (handler != null) {
            handler.obtainMessage(what, arg1, arg2).sendToTarget();
        }
    }

    /**
     * Walks the folder and the folders under it, leaving out hidden ones, those holding a
     * .nomedia file and blacklisted ones.
     */
    private void processDirectory(File root, MusicFoundListener client) {
        // A stack makes the walk depth first without recursion; a skipped folder is never listed,
        // so nothing under it is scanned.
        ArrayDeque<File> dirs = new ArrayDeque<File>();
        dirs.push(root);
        while (!dirs.isEmpty() && !mStopScan) {
            File dir = dirs.pop();
            FolderRow row = findRow(dir.getAbsolutePath());
            // A row with whitelist value 2 applies to the folder and, through findRow, to folders
            // below it; a .nomedia file is checked only in the folder itself, but its subfolders
            // are skipped too because the folder is never listed.
            if ((row != null && row.mIsWhiteList == 2) || new File(dir, ".nomedia").exists()) {
                continue;
            }
            File[] children = dir.listFiles();
            // listFiles gives null for an unreadable folder or an I/O error.
            if (children == null) {
                continue;
            }
            for (File child : children) {
                // Hidden entries, files and folders alike, are skipped.
                if (child.getName().startsWith(".")) {
                    continue;
                }
                if (child.isDirectory()) {
                    dirs.push(child);
                } else if (isAudio(getExtension(child))) {
                    processFile(child, client);
                }
            }
        }
    }

    /**
     * Reads the file's tags and length and hands it to the client, unless a filter skips it.
     */
    private void processFile(File file, MusicFoundListener client) {
        // The type and size filters run before any tags are read, since they need only the name
        // and length.
        String extension = getExtension(file);
        if (mTypeFilter && isBell(file, extension)) {
            return;
        }
        if (mSizeFilter && file.length() < MIN_SIZE) {
            return;
        }
        JSONObject audio = new JSONObject();
        byte[] albumArt = null;
        // -1 marks an unknown length; it stays so when tags can't be read or report none.
        long duration = -1;
        try {
            if ("mp3".equals(extension)) {
                try {
                    // For mp3 the ID3v2 tag wins over ID3v1; only v2 supplies album artist,
                    // composer and cover art.
                    Mp3File mp3 = new Mp3File(file.getAbsolutePath());
                    duration = mp3.getLengthInMilliseconds();
                    if (mp3.hasId3v2Tag()) {
                        ID3v2 tag = mp3.getId3v2Tag();
                        putTags(audio, tag.getTitle(), tag.getArtist(), tag.getAlbum(), tag.getTrack(),
                                tag.getYear());
                        putTag(audio, "albumartist", tag.getAlbumArtist());
                        putTag(audio, "composer", tag.getComposer());
                        albumArt = tag.getAlbumImage();
                    } else if (mp3.hasId3v1Tag()) {
                        ID3v1 tag = mp3.getId3v1Tag();
                        putTags(audio, tag.getTitle(), tag.getArtist(), tag.getAlbum(), tag.getTrack(),
                                tag.getYear());
                    }
                } catch (Exception e) {
                    // A read error only drops the tags; the file is still reported with the fields
                    // set so far.
                    BeanLog.d(TAG, "processFile " + file + ": " + e);
                }
            } else {
                // Other formats yield title, artist, album and length, never track, year or cover.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getAbsolutePath());
                    putTags(audio, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), null, null);
                    String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (!TextUtils.isEmpty(length)) {
                        duration = Long.parseLong(length);
                    }
                } catch (Exception e) {
                    BeanLog.d(TAG, "processFile " + file + ": " + e);
                } finally {
                    try {
                        // Released in finally so the retriever is freed whatever setDataSource
                        // did; a failing release is only logged.
                        retriever.release();
                    } catch (Exception e) {
                        BeanLog.d(TAG, "release: " + e);
                    }
                }
            }
            // An unknown length is not filtered.
            if (mTimeFilter && duration >= 0 && duration < MIN_DURATION) {
                return;
            }
            if (duration >= 0) {
                // Written only when known, so the record has no duration key for an unknown
                // length.
                audio.put("duration", duration);
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // Falls back to "audio/" plus the extension when the map has no type, so an unmapped
            // .ape file gives "audio/ape".
            audio.put("mime_type", mimeType != null ? mimeType : "audio/" + extension);
            audio.put("path", file.getAbsolutePath());
            // Seconds from the millisecond lastModified: 1234567 ms gives 1234.
            audio.put("last_modified", file.lastModified() / 1000);
            audio.put("file_size", file.length());
        } catch (JSONException e) {
            BeanLog.e(TAG, "processFile " + file + ": " + e);
            return;
        }
        // Only files that passed every filter and built a JSON record reach the listener.
        client.onMusicFound(audio.toString(), albumArt);
    }

    private static void putTags(JSONObject audio, String title, String artist, String album, String track,
            String year) throws JSONException {
        putTag(audio, "title", title);
        putTag(audio, "artist", artist);
        putTag(audio, "album", album);
        // MediaInfo reads these as numbers: "3/12" is track 3, "2001-05" is year 2001.
        int number = leadingNumber(track);
        // Zero, from a missing, empty or non-numeric value, puts no key.
        if (number > 0) {
            audio.put("track", number);
        }
        number = leadingNumber(year);
        if (number > 0) {
            audio.put("year", number);
        }
    }

    private static void putTag(JSONObject audio, String key, String value) throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            audio.put(key, value.trim());
        }
    }

    private static int leadingNumber(String text) {
        if (text == null) {
            return 0;
        }
        int number = 0;
        // Stops at the first non-digit or once the value reaches 100000, so at most six digits are
        // read and the int cannot overflow: "1234567" gives 123456.
        for (int i = 0; i < text.length() && Character.isDigit(text.charAt(i)) && number < 100000; i++) {
            number = number * 10 + (text.charAt(i) - '0');
        }
        return number;
    }

    private static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The text after the last dot, lower-cased: "Song.MP3" gives "mp3"; a name with no dot or
        // a trailing dot gives an empty extension, which isAudio rejects.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    private static boolean isAudio(String extension) {
        for (String audio : AUDIO_EXTENSIONS) {
            if (audio.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBell(File file, String extension) {
        for (String bell : BELL_EXTENSIONS) {
            if (bell.equals(extension)) {
                return true;
            }
        }
        // Walks every ancestor up to the root, so "/x/Ringtones/old/a.mp3" counts as a ringtone as
        // well.
        for (File dir = file.getParentFile(); dir != null; dir = dir.getParentFile()) {
            for (String folder : BELL_FOLDERS) {
                if (folder.equalsIgnoreCase(dir.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One row of the blackwhitelists table. Rows the app seeds name a folder relative to the
     * storage root ("qqmusic", "tencent/MobileQQ") and have no path; rows the folder picker writes
     * have one.
     */
    private static final class FolderRow {
        String mName;
        String mDescription;
        String mPath;
        /**
         * Read as stored; a value of 2 makes processDirectory skip the folder, and describeFolders
         * copies it to the folder.
         */
        int mIsWhiteList;
        int mIsChecked;
        int mIsSelected;
    }

    private ArrayList<FolderRow> readFolderRows() {
        ArrayList<FolderRow> rows = new ArrayList<FolderRow>();
        // Ordered by _id so that, between equally long matches, findRow keeps the first row read.
        Cursor cursor = getContentResolver().query(DatabaseUnit.BLACKWHITE_URI, new String[] {
                "folder_name", "folder_description", "folder_path", "folder_is_whitelist",
                "folder_is_checked", "folder_is_selected"
        }, null, null, "_id");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                FolderRow row = new FolderRow();
                row.mName = cursor.getString(0);
                row.mDescription = cursor.getString(1);
                row.mPath = cursor.getString(2);
                row.mIsWhiteList = cursor.getInt(3);
                row.mIsChecked = cursor.getInt(4);
                row.mIsSelected = cursor.getInt(5);
                rows.add(row);
            }
            cursor.close();
        }
        return rows;
    }

    /**
     * The folder's path below the storage root holding it ("Music/Live"); its name when it is
     * not below one.
     */
    private String getRelativeName(String path) {
        for (File root : mStorageRoots) {
            String rootPath = root.getAbsolutePath();
            // The trailing slash stops "/storage/sdcard10" from matching root "/storage/sdcard1".
            if (path.startsWith(rootPath + "/")) {
                return path.substring(rootPath.length() + 1);
            }
        }
        // Outside every root, as for a scan path on other storage, the folder's own name is used.
        return new File(path).getName();
    }

    /**
     * The row for the folder: one written for this folder or a folder above it, else the seeded
     * row naming the longest leading part of its relative path; null when there is none.
     */
    private FolderRow findRow(String path) {
        // Seeded names are matched case-insensitively against the relative path; written paths are
        // matched exactly, case included.
        String relative = getRelativeName(path).toLowerCase();
        FolderRow byName = null;
        FolderRow byPath = null;
        for (FolderRow row : mFolderRows) {
            if (!TextUtils.isEmpty(row.mPath)) {
                // The longest matching path wins, so the nearest written folder above applies:
                // with rows for "/s/Music" and "/s/Music/Live", "/s/Music/Live/2" takes the
                // second.
                if ((path.equals(row.mPath) || path.startsWith(row.mPath + "/"))
                        && (byPath == null || row.mPath.length() > byPath.mPath.length())) {
                    byPath = row;
                }
            } else if (row.mName != null) {
                String name = row.mName.toLowerCase();
                if ((relative.equals(name) || relative.startsWith(name + "/"))
                        && (byName == null || name.length() > byName.mName.length())) {
                    byName = row;
                }
            }
        }
        // Any path row, however short, beats a seeded name row.
        return byPath != null ? byPath : byName;
    }

    /**
     * Folders the table doesn't name are whitelisted and checked. Under a row with a path, one the
     * folder picker or the scan wrote, a folder is checked when the row is selected: the picker
     * keeps the user's choice in folder_is_selected alone.
     */
    private ArrayList<AudioFolder> describeFolders(HashMap<String, ArrayList<MediaInfo>> found) {
        ArrayList<String> paths = new ArrayList<String>(found.keySet());
        // Sorted so the folder list is in path order.
        Collections.sort(paths);
        ArrayList<AudioFolder> folders = new ArrayList<AudioFolder>();
        for (String path : paths) {
            AudioFolder folder = new AudioFolder();
            folder.mFolderPath = path;
            folder.mFolderSongCount = found.get(path).size();
            FolderRow row = findRow(path);
            if (row != null) {
                // An exact or seeded row gives the row's name; a folder matched through a written
                // row above gets its own relative name.
                folder.mFolderName = path.equals(row.mPath) || TextUtils.isEmpty(row.mPath)
                        ? row.mName : getRelativeName(path);
                folder.mFolderDescription = row.mDescription;
                folder.mFolderIsWhtList = row.mIsWhiteList;
                folder.mFolderIsChecked = TextUtils.isEmpty(row.mPath) ? row.mIsChecked : row.mIsSelected;
                // A folder below a written row takes that row's selection as its checked state but
                // is itself unselected.
                folder.mFolderIsSelected = path.equals(row.mPath) ? row.mIsSelected : 0;
            } else {
                folder.mFolderName = getRelativeName(path);
                folder.mFolderDescription = "";
                folder.mFolderIsWhtList = 1;
                folder.mFolderIsChecked = 1;
            }
            folders.add(folder);
        }
        return folders;
    }

    /**
     * Adds the songs of the checked or selected folders to the library and drops the local songs
     * the scan did not add again. The folder picker then keeps the folders the user chooses: it
     * updates the rows of the folders left out and inserts none, so each folder found gets a row
     * of its own here, selected when checked.
     */
    private void addDefaultFolders(HashMap<String, ArrayList<MediaInfo>> found, ArrayList<AudioFolder> folders) {
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        for (AudioFolder folder : folders) {
            FolderRow row = findRow(folder.mFolderPath);
            // A folder with no row, or one matched only through a seeded row or a row of a folder
            // above, gets a row for its exact path; a folder that already has its own row is left
            // as it is.
            if (row == null || !folder.mFolderPath.equals(row.mPath)) {
                folder.mFolderIsSelected = folder.mFolderIsChecked;
                ContentValues folderRow = new ContentValues();
                folderRow.put("folder_name", folder.mFolderName);
                folderRow.put("folder_description", folder.mFolderDescription);
                folderRow.put("folder_is_checked", folder.mFolderIsChecked);
                folderRow.put("folder_is_whitelist", folder.mFolderIsWhtList);
                folderRow.put("folder_path", folder.mFolderPath);
                folderRow.put("folder_is_selected", folder.mFolderIsSelected);
                getContentResolver().insert(DatabaseUnit.BLACKWHITE_URI, folderRow);
            }
            // Once the row is written, selected equals checked, so a new folder's songs are added
            // exactly when it is checked; an existing row adds its songs when either flag is 1.
            if (folder.mFolderIsChecked == 1 || folder.mFolderIsSelected == 1) {
                for (MediaInfo info : found.get(folder.mFolderPath)) {
                    values.add(info.convertToContentValues());
                }
            }
        }
        // All songs go in one bulk insert; an empty array is still sent when no folder qualifies.
        getContentResolver().bulkInsert(MUSICINFOS_URI, values.toArray(new ContentValues[values.size()]));
        MusicUtils.deleteUnExistTracks(this);
    }
}
