/*
 * Coordinates song downloads keyed by song id and bitrate. startDownload and prepareDownload work
 * out whether a song is already on disk, already tracked or new. A new song gets a row in the
 * download table through MusicDBHelper, and its entry is handed to a DownloadThreadManager queue.
 * Pause, resume and delete calls change both that manager and the table; the bulk variants group
 * their row updates in one transaction. Status changes go to per-song listeners. Toasts appear per
 * song, or once per tagged batch after all of its statuses are in.
 */
package cn.dradaria.music.adapter.download;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import cn.dradaria.music.download.db.MusicDBConfig;
import cn.dradaria.music.download.db.MusicDBHelper;
import cn.dradaria.music.externalutils.MD5Util;
import cn.dradaria.music.externalutils.Music;
import cn.dradaria.music.externalutils.MusicHelper;
import cn.dradaria.music.externalutils.TextUtil;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton; getInstance must run once before any static method here, because those
 * methods read the context that the constructor stores.
 */
final class DownloadController {
    /**
     * Maps a batch tag to a pair: the batch size (mMultiDownloadNum) and the statuses recorded so
     * far for that batch's songs. recordMultiStatus adds entries, and showStatusToast removes the
     * tag once the list reaches the batch size.
     */
    @SuppressLint("UseSparseArrays")
    Map<Long, Pair<Integer, List<Integer>>> multiDownloads = Collections
            .synchronizedMap(new HashMap<Long, Pair<Integer, List<Integer>>>());
    private static DownloadController sInstance;
    /**
     * Holds at most one listener per song id, whatever the bitrate; registering again for the same
     * id replaces the earlier listener.
     */
    private HashMap<Long, MusicDownloadManager.DownloadProgressListener> listeners;
    /**
     * Static so that updateStatus, updateEntryAsync, trimDatabase and showMessage can reach the
     * database and toasts without an instance.
     */
    private static Context context;
    /**
     * Stays null until initHelper runs. Methods that check for null then do nothing, but getEntry,
     * startDownload and prepareDownload use it directly, so initHelper must come first.
     */
    private DownloadThreadManager taskStore = null;
    /**
     * True while pauseDownloads or resumeDownloads is running. During that time a second bulk
     * call, pauseDownload and resumeDownload all return without doing anything.
     */
    private boolean bulkInProgress = false;
    /**
     * Stores the application context, so the static field is not tied to the lifetime of whichever
     * caller first created the singleton.
     */
    private DownloadController(Context context) {
        this.listeners = new HashMap<Long, MusicDownloadManager.DownloadProgressListener>();
        this.context = context.getApplicationContext();
    }

    /**
     * Idempotent: the first call creates the thread manager, and later calls keep that same one.
     */
    final void initHelper() {
        if (taskStore == null) {
            taskStore = new DownloadThreadManager(context);
        }
    }

    /**
     * Synchronized so that two racing first calls cannot build two instances; once the instance
     * exists, the context argument is ignored.
     */
    protected synchronized static DownloadController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadController(context);
        }
        return sInstance;
    }

    protected final void registerListener(long songId, MusicDownloadManager.DownloadProgressListener listener) {
        listeners.put(songId, listener);
    }

    protected final void unregisterListener(long songId) {
        listeners.remove(songId);
    }

    /**
     * Forwards a status to the listener registered under the entry's mMusicId; a null entry is
     * only logged, and a song with no listener is skipped silently.
     */
    protected final void notifyStatusChanged(MusicDownloadEntry downloadInfo,
            int status) {
        if (downloadInfo == null) {
            BeanLog.d("DownloadController", "onDownloadDataChanged downloadInfo == null");
        } else {
            BeanLog.d("DownloadController", "onDownloadDataChanged songId=" + downloadInfo.mMusicId);
            MusicDownloadManager.DownloadProgressListener l = listeners
                    .get(downloadInfo.mMusicId);
            if (l != null) {
                BeanLog.d("DownloadController",
                        "onDownloadDataChanged listener=");
                l.onDownloadStatusChanged(downloadInfo.mMusicId,
                        status);
            }
        }
    }

    /**
     * Passes the entry's current and total byte counts to its song's listener, if one is
     * registered.
     */
    protected final void notifyProgressChanged(MusicDownloadEntry downloadInfo) {
        if (downloadInfo == null) {
            BeanLog.d("DownloadController",
                    "onDownloadProgressChanged downloadInfo == null");
        } else {
            MusicDownloadManager.DownloadProgressListener l = listeners
                    .get(downloadInfo.mMusicId);
            if (l != null) {
                l.onDownloadProgressChanged(downloadInfo.mMusicId,
                        downloadInfo.mCurrentBytes, downloadInfo.mTotalBytes);
            }
        }
    }

    /**
     * Deletes the table rows for many (song id, bitrate) pairs in one statement. For ids {5, 7}
     * and bitrates {"128", "320"}, the where clause becomes "song_id = 5 AND bitrate = ? OR
     * song_id = 7 AND bitrate = ?" with args ["128", "320"].
     */
    protected final void deleteDownloads(long[] songIds, String[] bitrate) {
        int songIdsLength = songIds.length;
        StringBuilder sb = new StringBuilder();
        List<String> sql = new ArrayList<String>();
        List<String> whereArgs = new ArrayList<String>();
        for (int i = 0; i < songIdsLength; i++) {
            // Reads bitrate[i] for every songIds index, so bitrate must be at least as long as
            // songIds; a pair with an invalid id or an empty bitrate is left out of the clause.
            if (Music.isValidId(songIds[i]) && !TextUtils.isEmpty(bitrate[i])) {
                if (sb.length() > 0) {
                    sb.delete(0, sb.length());
                }
                sb.append("song_id");
                sb.append(" = ");
                sb.append(songIds[i]);
                sb.append(" AND ");
                sb.append("bitrate");
                sb.append(" = ?");
                whereArgs.add(bitrate[i]);
                sql.add(sb.toString());
            }
        }
        // If no pair survived the filter, the method returns without touching either the table or
        // the thread manager.
        if (sql.size() == 0) {
            return;
        } else {
            // Joins the clauses with OR. SQL gives AND higher precedence than OR, so each
            // song_id/bitrate pair stays grouped without brackets.
            sb = new StringBuilder();
            for (int i = 0; i < sql.size(); i++) {
                if (i != sql.size() - 1) {
                    sb.append(sql.get(i) + " OR ");
                } else {
                    sb.append(sql.get(i));
                }
            }
            BeanLog.v("DownloadController", "delete download where " + sb);
            MusicDBHelper.getInstance(context,
                    "nubiaMp3DB.db", 2).delete(
                            MusicDBConfig.DownloadItemColumns.getContentUri(), sb.toString(),
                            whereArgs.toArray(new String[whereArgs.size()]));
            // Cancellation receives the full input arrays, including pairs that were left out of
            // the delete.
            if (taskStore != null) {
                taskStore.cancelDownloads(songIds, bitrate);
            }
        }
    }

    /**
     * Removes one row, with the song id written into the SQL and the bitrate bound as an argument,
     * and then cancels the matching task if the thread manager exists.
     */
    protected final void deleteDownload(long songId, String bitrate) {
        StringBuilder where = new StringBuilder();
        where.append("song_id");
        where.append(" = ");
        where.append(songId);
        where.append(" AND ");
        where.append("bitrate");
        where.append(" = ?");
        MusicDBHelper.getInstance(context,
                "nubiaMp3DB.db", 2).delete(
                        MusicDBConfig.DownloadItemColumns.getContentUri(), where.toString(),
                        new String[] { bitrate });
        if (taskStore != null) {
            taskStore.cancelDownload(songId, bitrate);
        }
    }

    /**
     * Batch bookkeeping. The first entry seen for a tag with mMultiDownloadNum > 0 creates that
     * tag's slot; the status is then appended only when recordStatus is true. Entries with
     * mMultiDownloadNum <= 0 count as single songs and are never recorded.
     */
    protected final void recordMultiStatus(MusicDownloadEntry downloadEntry,
            boolean recordStatus, int status) {
        if (downloadEntry != null) {
            if (downloadEntry.mMultiDownloadNum > 0
                    && multiDownloads.get(downloadEntry.mMultiDownloadTag) == null) {
                List<Integer> statusList = new ArrayList<Integer>();
                multiDownloads.put(
                        downloadEntry.mMultiDownloadTag,
                        new Pair<Integer, List<Integer>>(
                                (Integer) downloadEntry.mMultiDownloadNum, statusList));
            }
            if (downloadEntry.mMultiDownloadNum > 0 && recordStatus) {
                multiDownloads.get(downloadEntry.mMultiDownloadTag).second
                        .add(status);
            }
        }
    }

    /**
     * Single songs get a toast straight away. A batch stays silent until its status list has
     * reached mMultiDownloadNum entries, and then a single summary toast is chosen from the whole
     * list.
     */
    protected final void showStatusToast(MusicDownloadEntry downloadEntry, int status) {
        if (downloadEntry != null) {
            BeanLog.v("DownloadController", "download show toast "
                    + downloadEntry.mMultiDownloadNum);
            // Single-song mapping: 2000 adds to the queue, 192 means already in the queue, 201
            // means already exists, and both 500 and 22467 share the URL-not-found message.
            if (downloadEntry.mMultiDownloadNum <= 0) {
                switch (status) {
                case 2000:
                    showMessage(R.string.add_to_download_queue);
                    break;
                case 192:
                    showMessage(R.string.download_status_already_exist_download_queue);
                    break;
                case 201:
                    BeanLog.v("DownloadController", "download show toast download_status_already_exist single ");
                    showMessage(R.string.download_status_already_exist);
                    break;
                case 22467:
                case 500:
                    showMessage(R.string.status_url_not_found);
                    break;
                default:
                    break;
                }
            } else {
                if (multiDownloads.get(downloadEntry.mMultiDownloadTag) != null) {
                    int bulkSize = (int) downloadEntry.mMultiDownloadNum;
                    List<Integer> statusList = multiDownloads.get(downloadEntry.mMultiDownloadTag).second;

                    BeanLog.v("DownloadController", "download show toast status list size " + statusList.size());
                    // Counts only once every song has reported. For a batch of 3 whose statuses
                    // are [201, 192, 201], the loop ends with downloadQueueCount 1 and
                    // localexistCount 2, so the already-in-queue message is shown.
                    if (statusList.size() >= bulkSize) {
                        BeanLog.v("DownloadController", "download show toast status list size ==" + statusList.size());
                        int downloadQueueCount = 0;
                        int localexistCount = 0;
                        int urlNotFoundCount = 0;
                        int urlErrorCount = 0;
                        for (int s : statusList) {
                            switch (s) {
                            // A single 2000 anywhere in the list decides the toast. The tag is
                            // cleared, observers are notified, and the method returns before any
                            // counting result is used.
                            case 2000:
                                showMessage(R.string.add_to_download_queue);
                                multiDownloads.remove(downloadEntry.mMultiDownloadTag);
                                context.getContentResolver().notifyChange(
                                        MusicDBConfig.DownloadItemColumns.getContentUri(), null);
                                return;
                            case 192:
                                downloadQueueCount++;
                                break;
                            case 201:
                                localexistCount++;
                                break;
                            case 500:
                                urlNotFoundCount++;
                                break;
                            case 22467:
                                urlErrorCount++;
                                break;
                            default:
                                break;
                            }
                        }
                        // URL failures outrank everything else. Without any, the queue message
                        // outranks the local-exists one; if no status was counted, no toast
                        // appears, but the tag is still cleared.
                        if (urlErrorCount == 0 && urlNotFoundCount == 0) {
                            if (downloadQueueCount != 0) {
                                showMessage(R.string.download_status_already_exist_download_queue);
                            } else if (localexistCount != 0) {
                                BeanLog.v("DownloadController", "download show toast download_status_already_exist multi " + statusList.size());
                                showMessage(R.string.download_status_already_exist);
                            }
                        } else {
                            showMessage(R.string.status_url_not_found);
                        }

                        // Removing the tag lets the same tag start a fresh batch later;
                        // notifyChange tells observers of the download table's URI to reload.
                        multiDownloads.remove(downloadEntry.mMultiDownloadTag);
                        context.getContentResolver().notifyChange(
                                MusicDBConfig.DownloadItemColumns.getContentUri(), null);
                    }
                }
            }
        }
    }

    /**
     * Synchronized, so that two starts for the same song and bitrate cannot both find no entry and
     * both prepare a new download.
     */
    protected final synchronized void startDownload(MusicDownloadEntry entry) {
        MusicDownloadEntry downloadEntry = getEntry(entry.mMusicId, entry.bitrate);
        // The thread manager does not know this song and bitrate yet, so a full preparation runs
        // and listeners receive 2001.
        if (downloadEntry == null) {
            prepareDownload(entry);
            notifyStatusChanged(entry, 2001);
        } else {
            BeanLog.d("DownloadController",
                    " mDownloadStatus = " + downloadEntry.mDownloadStatus);
            if (192 == downloadEntry.mDownloadStatus) {
                recordMultiStatus(entry, true, 192);
                showStatusToast(entry, 192);
            }
            // The cases fall through. A pending 190 entry reports 201 and stops. A non-pending 190
            // entry moves on to the 192 check, where a running entry stops. Anything else reaching
            // 193 reports 201 and leaves the switch to be re-queued below.
            switch (downloadEntry.mDownloadStatus) {
            case 189:
                BeanLog.d("DownloadController", "error in the status of STATUS_UNDOWNLOADED");
                return;
            case 190:
                if (downloadEntry.isPending) {
                    recordMultiStatus(entry, true, 201);
                    showStatusToast(entry, 201);
                    return;
                }
            case 192:
                if (downloadEntry.isRunning) {
                    return;
                }
            case 193:
                recordMultiStatus(entry, true, 201);
                showStatusToast(entry, 201);
                break;
            // For 200 and 201, the file on disk decides the outcome: rebuild the download if the
            // file is gone, otherwise report it as already existing.
            case 200:
            case 201:
                StringBuilder sb = new StringBuilder();
                sb.append(downloadEntry.getSavePath())
                        .append(DownloadPaths.SEPARATOR)
                        .append(downloadEntry.getFileName()).append(".")
                        .append(downloadEntry.getPostFix());
                String mName = sb.toString();
                BeanLog.d("DownloadController", "name = " + mName + "bitrate = " + downloadEntry.bitrate);
                File file = new File(mName);
                // The file has vanished, so the old row and its task are removed first;
                // prepareDownload then inserts a fresh row instead of finding the stale one.
                if (!file.exists()) {
                    deleteDownload(entry.mMusicId,
                            downloadEntry.bitrate);
                    prepareDownload(entry);
                    return;
                } else {
                    recordMultiStatus(entry, true, 201);
                    showStatusToast(entry, 201);
                    return;
                }
            default:
                break;
            }
            // Reached from the 193 path and from the default case. The row is set to 190
            // asynchronously while the existing entry is re-queued, and the threads are started at
            // once.
            updateStatus(entry.mMusicId,
                    entry.bitrate, 190);

            taskStore.enqueue(downloadEntry);
            taskStore.startDownloads();
        }
    }

    /**
     * Creates the table row and queues a new download. Each check can stop it: an empty URL
     * reports 500; an entry already in the thread manager does nothing; a file already on disk
     * reports 201; and an existing row for the same song id and bitrate skips the insert.
     */
    private void prepareDownload(MusicDownloadEntry entry) {
        if (TextUtil.isEmpty(entry.mUrl)) {
            recordMultiStatus(entry, true, 500);
            showStatusToast(entry, 500);
        } else {
            long id = entry.mMusicId;
            boolean startDownload = false;

            if (taskStore.getDownloadEntry(id, entry.bitrate) != null) {
                startDownload = false;
            } else {
                String url = entry.mUrl;
                String title = entry.mTrackTitle;
                String path = DownloadPaths.downloadPath;

                String artist = entry.mArtist;
                String album = entry.mAlbum;
                String avatar = entry.mArtistAvatar;
                String lyricUrl = "";
                String bitrate = entry.bitrate;
                // The readable name is built from artist, album, title and bitrate and then used
                // for the on-disk path; save_name stores its MD5 digest.
                String fileName = MusicHelper.generateFileName(artist, album, title, bitrate, null);
                String saveName = MD5Util.encode(fileName);
                BeanLog.d("SongFileName", "fileName : " + fileName);
                entry.mFileName = fileName;

                StringBuilder sb = new StringBuilder();
                sb.append(path).append(DownloadPaths.SEPARATOR)
                        .append(entry.mFileName).append(".")
                        .append(entry.getPostFix());
                String mName = sb.toString();
                File file = new File(mName);
                // The check uses the current download path plus fileName and postfix, so an
                // earlier download saved under the same name counts as present.
                if (file.exists()) {
                    startDownload = false;
                    recordMultiStatus(entry, true, 201);
                    showStatusToast(entry, 201);
                } else {
                    long timeMillis = System.currentTimeMillis();
                    ContentValues values = new ContentValues();
                    values.put("url", url);
                    values.put("url_md", entry.mUrlDigest);
                    values.put("album", album);
                    values.put("artist", artist);
                    values.put("singer_img", avatar);
                    values.put("track_title", title);
                    values.put("lyric_url", lyricUrl);
                    values.put("postfix", entry.mPostFix);
                    values.put("save_path", path);
                    values.put("save_name", saveName);
                    values.put("file_name", fileName);
                    values.put("added_time",
                            Long.valueOf(timeMillis));
                    values.put("last_mod",
                            Long.valueOf(timeMillis));
                    values.put("status", Integer.valueOf(190));
                    values.put("visibility", Integer.valueOf(1));
                    values.put("song_id", (Long) id);
                    values.put("bitrate", bitrate);
                    // Looks for an existing row with this song id and bitrate; if one is found, no
                    // second row is inserted and the download is not started.
                    String[] args = { String.valueOf(entry.mMusicId), bitrate };
                    Cursor c = MusicDBHelper.getInstance(context,
                            "nubiaMp3DB.db", 2).query(
                                    MusicDBConfig.DownloadItemColumns.getContentUri(), null, "song_id=? and bitrate=?",
                                    args, "added_time DESC");
                    // A null cursor is treated the same as an empty one, so the insert still goes
                    // ahead.
                    if (c != null) {
                        if (c.getCount() > 0) {
                            startDownload = false;
                            c.close();
                        } else {
                            c.close();
                            startDownload = true;
                        }
                    } else {
                        startDownload = true;
                    }
                    if (startDownload) {
                        // Tells insert whether this row belongs to a single download or to a
                        // tagged batch.
                        boolean single = entry.mMultiDownloadNum <= 0;
                        Uri rowId = MusicDBHelper.getInstance(context,
                                "nubiaMp3DB.db", 2).insert(
                                        MusicDBConfig.DownloadItemColumns.getContentUri(), values, single);
                        // A null Uri from insert is reported to the song's listener as 491.
                        if (rowId == null) {
                            BeanLog.d("DownloadController", "prepareDownload error songId : " + id
                                    + " row id : " + rowId);
                            notifyStatusChanged(entry, 491);
                        } else {
                            // ContentUris.parseId reads the row id from the last path segment of
                            // the returned Uri; entry.update then copies that id and the stored
                            // column values into the in-memory entry.
                            long rowIdxxx = ContentUris.parseId(rowId);
                            BeanLog.d("DownloadController", "prepareDownload songId : " + id
                                    + " row idxxx : " + rowIdxxx);
                            if (entry != null) {
                                entry.update((int) rowIdxxx, url, entry.mUrlDigest, title, artist, album, avatar,
                                        lyricUrl, path, fileName, saveName, entry.mPostFix, timeMillis,
                                        timeMillis, 1, 0, 190, 0L, 0L, false, id);
                            }
                        }
                    }
                }
            }
            // True only after the row lookup found nothing. The 2000 status is recorded before the
            // toast so that a batch's count includes this song, and then the entry is cached,
            // queued and started.
            if (startDownload) {
                recordMultiStatus(entry, true, 2000);
                showStatusToast(entry, 2000);
                taskStore.cacheEntry(entry);
                taskStore.enqueue(entry);
                taskStore.startDownloads();
            }
        }
    }

    /**
     * Passes the network state to the thread manager as its thread limit.
     */
    protected final void onNetworkStateChanged(int state) {
        if (taskStore != null) {
            taskStore.setMaxThreads(state);
        }
    }

    protected final void clearPending() {
        if (taskStore != null) {
            taskStore.cancelNotification();
        }
    }

    /**
     * Writes a new status for one song and bitrate on a background thread, so callers return
     * before the row changes.
     */
    protected static void updateStatus(long songId, String bitrate, int status) {
        StringBuilder where = new StringBuilder();
        where.append("song_id");
        where.append(" = " + songId);
        where.append(" AND ");
        where.append("bitrate");
        where.append(" = ?");

        ContentValues values = new ContentValues();
        values.put("status", status);
        updateEntryAsync(values, where.toString(), new String[] { bitrate });
    }

    protected static void updateEntryAsync(final ContentValues values,
            final String where) {
        updateEntryAsync(values, where, null);
    }

    /**
     * Puts last_mod into the caller's values object before the thread starts. Each call runs on
     * its own thread, so two quick calls for the same row can land in either order.
     */
    private static void updateEntryAsync(final ContentValues values,
            final String where, final String[] whereArgs) {
        values.put("last_mod",
                System.currentTimeMillis());
        new Thread() {
            @Override
            public final void run() {
                MusicDBHelper.getInstance(context,
                        "nubiaMp3DB.db", 2).update(
                                MusicDBConfig.DownloadItemColumns.getContentUri(), values,
                                where, whereArgs);
            }
        }.start();
    }

    /**
     * Pauses many downloads, guarded by bulkInProgress. Each song is paused in the thread manager,
     * and only those it reports as paused get their rows set to 193 in one batchUpdate
     * transaction.
     */
    protected final void pauseDownloads(long[] songIds, String[] bitrate) {
        if (bulkInProgress) {
            BeanLog.v("MusicDownloadController", "bulk pause download return");
            return;
        } else {
            bulkInProgress = true;
            if (taskStore == null) {
                bulkInProgress = false;
                return;
            }

            int songIdsLength = songIds.length;
            int n = 0;
            List<Integer> updatDataBaseIndex = new ArrayList<Integer>();
            int[] status = new int[songIdsLength];
            for (int i = 0; i < songIdsLength; i++) {
                status[i] = 193;
                // n becomes 1 only on the final index, so pauseDownload receives true only for the
                // last pair in the arrays.
                if (i == songIdsLength - 1) {
                    n = 1;
                }
                if (taskStore.pauseDownload(songIds[i], bitrate[i], n != 0)) {
                    updatDataBaseIndex.add(i);
                }
            }
            if (updatDataBaseIndex.size() == 0) {
                bulkInProgress = false;
            } else {
                batchUpdate(updatDataBaseIndex, songIds, bitrate, true, status);
                bulkInProgress = false;
            }
        }
    }

    /**
     * Updates rows for the listed indices inside one SQLiteDatabase transaction. When pausing, it
     * also saves the entry's current byte count; when resuming, it writes the status the thread
     * manager returned for that index.
     */
    private void batchUpdate(List<Integer> updatDataBaseIndex, long[] songIds,
            String[] bitrate, boolean isPause, int[] status) {
        SQLiteDatabase db = MusicDBHelper.getInstance(
                context, "nubiaMp3DB.db", 2).getWritableDatabase();
        // Without a writable database, the method returns without notifying observers.
        if (db == null) {
            return;
        }
        long now = System.currentTimeMillis();
        try {
            db.beginTransaction();
            for (int index : updatDataBaseIndex) {
                StringBuilder where = new StringBuilder();
                where.append("song_id");
                where.append(" = " + songIds[index]);
                where.append(" AND ");
                where.append("bitrate");
                where.append(" = ?");
                // A pause changes only rows still at 190 or 192. A resume changes any row whose
                // status is not 200.
                if (isPause) {
                    where.append(" AND (");
                    where.append("status");
                    where.append(" = 190");
                    where.append(" OR ");
                    where.append("status");
                    where.append(" = 192)");
                } else {
                    where.append(" AND ");
                    where.append("status");
                    where.append(" != 200");
                }

                MusicDownloadEntry entry = getEntry(songIds[index], bitrate[index]);
                // An index whose entry the thread manager no longer holds is skipped, and its row
                // keeps its old values.
                if (entry == null) {
                    BeanLog.d("DownloadController", "null download entry");
                    continue;
                } else {
                    BeanLog.d("DownloadController", "entry.mCurrentBytes:" + entry.mCurrentBytes);
                }
                ContentValues v = new ContentValues();
                v.put("status", status[index]);
                if (isPause) {
                    v.put("current_bytes", entry.mCurrentBytes);
                }
                v.put("last_mod",
                        System.currentTimeMillis());
                MusicDBHelper.getInstance(context,
                        "nubiaMp3DB.db", 2).update(
                                MusicDBConfig.DownloadItemColumns.getContentUri(),
                                v, where.toString(), new String[] { bitrate[index] }, false);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            BeanLog.v("DownloadController", "bulk upadate download database error " + e.getMessage());
        } finally {
            db.endTransaction();
            context.getContentResolver().notifyChange(
                    MusicDBConfig.DownloadItemColumns.getContentUri(), null);
        }
        long end = System.currentTimeMillis();
        BeanLog.v("DownloadController", "bulk upadate download database time " + (end - now));
    }

    /**
     * Pauses one download, unless a bulk call is running or the thread manager refuses the pause.
     */
    protected final void pauseDownload(long songId, String bitrate, boolean isMannual) {
        BeanLog.d("DownloadController", "pauseDownload songId : " + songId + " bitrate = " + bitrate);

        if (taskStore == null) {
            return;
        }
        if (bulkInProgress) {
            BeanLog.v("MusicDownloadController", "pause download in bulk");
            return;
        }

        boolean batchPause = taskStore.pauseDownload(songId, bitrate,
                isMannual);
        if (!batchPause) {
            return;
        }
        StringBuilder where = new StringBuilder();
        where.append("song_id");
        where.append(" = " + songId);
        where.append(" AND ");
        where.append("bitrate");
        where.append(" = ?");
        // The entry is read straight after the pause, and its byte count is saved so that a resume
        // can carry on from there.
        MusicDownloadEntry entry = getEntry(songId, bitrate);
        BeanLog.d("DownloadController", "entry.mCurrentBytes:" + entry.mCurrentBytes);
        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(193));
        values.put("current_bytes", entry.mCurrentBytes);
        // The status filter leaves rows that have already moved past 190 or 192 untouched by this
        // pause.
        updateEntryAsync(values, where.toString() + " AND (status = 190 OR status = 192)",
                new String[] { bitrate });
        // The listener hears 193 at once, before the background row update has necessarily
        // finished.
        MusicDownloadManager.DownloadProgressListener listener = listeners.get(songId);
        if (listener != null) {
            listener.onDownloadStatusChanged(songId,
                    193);
        }
    }

    /**
     * Resumes many downloads under the same bulkInProgress guard as pauseDownloads.
     */
    protected final void resumeDownloads(long[] songIds, String[] bitrate) {
        if (bulkInProgress) {
            BeanLog.v("MusicDownloadController", "bulk resume download return");
            return;
        } else {
            bulkInProgress = true;
        }

        if (taskStore == null) {
            bulkInProgress = false;
            return;
        }
        int songIdsLength = songIds.length;
        List<Integer> updatDataBaseIndex = new ArrayList<Integer>();
        int[] status = new int[songIdsLength];
        for (int i = 0; i < songIdsLength; i++) {
            // The thread manager returns the new status for each pair, with true passed only for
            // the last index. A returned 0 leaves that row out of the batch update.
            status[i] = taskStore.resumeDownload(songIds[i],
                    bitrate[i], i == songIdsLength - 1 ? true : false);
            if (status[i] == 0) {
                continue;
            }
            updatDataBaseIndex.add(i);
        }
        if (updatDataBaseIndex.size() == 0) {
            bulkInProgress = false;
        } else {
            batchUpdate(updatDataBaseIndex, songIds, bitrate, false, status);
            bulkInProgress = false;
        }
    }

    /**
     * Resumes one download. A returned status of 0 stops here; any other status is written
     * asynchronously and reported to the song's listener.
     */
    protected final void resumeDownload(long songId, String bitrate) {
        if (taskStore == null) {
            return;
        }
        if (bulkInProgress) {
            BeanLog.v("MusicDownloadController", "resume download in bulk");
            return;
        }

        int status = taskStore.resumeDownload(songId, bitrate);
        if (status == 0) {
            return;
        }
        updateStatus(songId, bitrate, status);
        MusicDownloadManager.DownloadProgressListener listener = listeners.get(songId);
        if (listener != null) {
            listener.onDownloadStatusChanged(songId, status);
        }
    }

    public final void notifyQueued(long songId) {
        MusicDownloadManager.DownloadProgressListener listener = listeners.get(songId);
        if (listener != null) {
            listener.onDownloadStatusChanged(songId,
                    190);
        }
    }

    protected final void cancelDownload(long songId, String bitrate) {
        if (taskStore == null || taskStore.startDownloadNow(songId, bitrate)) {
            return;
        }
    }

    /**
     * Selects rows with status >= 200, oldest last_mod first, and deletes any beyond 100, but no
     * more than 100 in a single call. It returns their _data paths, or null when the query gives
     * no cursor.
     */
    protected static ArrayList<String> trimDatabase() {
        ArrayList<String> paths = new ArrayList<String>();
        Cursor cursor = MusicDBHelper.getInstance(context,
                "nubiaMp3DB.db", 2).query(
                        MusicDBConfig.DownloadItemColumns.getContentUri(), new String[] {
                                "_id",
                                "_data" }, "status >= 200", null, "last_mod");
        if (cursor == null) {
            BeanLog.d("DownloadController", "++++null cursor in trimDatabase ");
            return null;
        } else {
            BeanLog.d("DownloadController", "++++trim cursor.getCount() : " + cursor.getCount());
            ArrayList<Long> id = new ArrayList<Long>();
            if (cursor.moveToFirst()) {
                // With 150 matching rows, numDelete starts at 50, and the loop collects the 50
                // oldest ids before numDelete reaches 0. With 300 rows, it stops at the 100-id
                // cap.
                int numDelete = cursor.getCount() - 100;
                int columnId = cursor.getColumnIndexOrThrow("_id");
                int data = cursor.getColumnIndexOrThrow("_data");
                while (numDelete > 0) {
                    id.add(cursor.getLong(columnId));
                    paths.add(cursor.getString(data));
                    if (id.size() >= 100) {
                        break;
                    }
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    numDelete--;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            BeanLog.d("DownloadController", "+++trimDatabase,delete size;" + id.size());
            StringBuilder sb = new StringBuilder();
            // Deletes by an _id IN(...) list. When no ids were collected, no delete runs and the
            // returned list is empty.
            if (id.size() > 0) {
                sb.append("_id").append(" IN(");
                for (int i = 0; i < id.size(); i++) {
                    sb.append(id.get(i));
                    if (i != id.size() - 1) {
                        sb.append(",");
                    }
                }
                sb.append(")");
                BeanLog.d("DownloadController", "+++trimDatabase,sql:" + sb.toString());
                MusicDBHelper.getInstance(context,
                        "nubiaMp3DB.db", 2).delete(
                                MusicDBConfig.DownloadItemColumns.getContentUri(), sb.toString(), null);
            }
        }
        return paths;
    }

    /**
     * Looks up the entry in the thread manager only, not in the table; initHelper must have run
     * first.
     */
    protected final MusicDownloadEntry getEntry(long songId, String bitrate) {
        return taskStore.getDownloadEntry(songId, bitrate);
    }

    /**
     * Shows a short toast through the stored application context.
     */
    private static void showMessage(int msgId) {
        ToastUtil.showMessage(context, msgId, Toast.LENGTH_SHORT);
    }
}
