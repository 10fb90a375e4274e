/*
 * Front end for song downloads. It prepares a save directory, validates each request and hands
 * accepted songs to the NubiaDownloadAdapter. The adapter answers through onGetMusicDownloadEntry,
 * which either reports a toast or passes the entry to the DownloadController to start the
 * transfer. Pause, resume, delete, reorder and lookup calls go straight to the controller after an
 * id check, and lossless requests use the fixed key "1000" in place of the given quality. The save
 * path is shared through the static DownloadPaths.downloadPath: setSavePath writes it and
 * chekMusicEntry reads it, so startDownload must call them in that order.
 */
package cn.dradaria.music.adapter.download;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import cn.dradaria.music.adapter.util.BasicMusicEntry;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.download.db.MusicDBHelper;
import cn.dradaria.music.externalutils.Music;
import cn.dradaria.music.externalutils.TextUtil;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaDownloadAdapter;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.util.ToastUtil;

import java.io.File;
import java.util.List;

public class MusicDownloadManager implements NubiaDownloadAdapter.IDownloadListener {

    private static MusicDownloadManager instance = null;
    private DownloadController mDownloadController;
    private NubiaDownloadAdapter mAdapterManager;
    /**
     * Reassigned on every getInstance call, before the null check, so it is set even when the
     * existing instance is returned; showMessage and the preference reads depend on it.
     */
    private static Context mContext = null;
    private static String TAG = MusicDownloadManager.class.getSimpleName();
    /**
     * Used in place of the caller's quality whenever isLossless is true, so every lossless request
     * for a song reaches the controller under this one key.
     */
    public static final String LOSSLESS_DOWNLOAD_BITRATE = "1000";
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that first
     * creates the manager; onGetMusicDownloadEntry relies on it to run adapter results there.
     */
    private Handler mHandler = new Handler();

    protected MusicDownloadManager(Context context) {
        mDownloadController = DownloadController.getInstance(context);
        mDownloadController.initHelper();
        // If the adapter lookup throws, the exception is only printed and construction still
        // completes with the controller already initialized.
        try {
            mAdapterManager = NubiaDownloadAdapter.getInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static MusicDownloadManager getInstance(Context context) {
        mContext = context.getApplicationContext();
        if (instance == null) {
            synchronized (MusicDownloadManager.class) {
                if (instance == null) {
                    // The constructor receives the caller's context as given, not the application
                    // context stored above.
                    instance = new MusicDownloadManager(context);
                }
            }
        }
        return instance;

    }

    public void startDownloadMultiSongs(List<BasicMusicEntry> downloadList) {
        if (downloadList == null || downloadList.size() == 0) {
            return;
        }
        // All songs of one call share this timestamp as batch tag and the list size as batch
        // count; the size includes null entries, which the loop skips.
        long downloadTag = System.currentTimeMillis();
        int length = downloadList.size();
        for (BasicMusicEntry basicMusicEntry : downloadList) {
            if (basicMusicEntry == null)
                continue;
            basicMusicEntry.setMultiDownloadNum(length);
            basicMusicEntry.setMultiDownloadTag(downloadTag);

            int status = startDownload(basicMusicEntry);
            // Stop the batch when the save path itself is unusable
            if (MusicDownloadStatus.ERROR_SAVE_PATH_NOT_EXIST == status
                    || MusicDownloadStatus.ERROR_SAVE_PATH_NOT_DIRECTORY == status
                    || MusicDownloadStatus.ERROR_SAVE_PATH_CANNOT_WRITE == status) {
                return;
            }
        }
    }

    public int startDownload(BasicMusicEntry basicMusicEntry) {
        BeanLog.v(TAG, "[start]startDownload");
        int errorCode = MusicDownloadStatus.ERROR_UNKNOW;

        if (basicMusicEntry != null) {
            // Runs for every non-null entry before the path checks, so the controller receives the
            // value 1 even when the request is then rejected.
            setMaxDownloadingSize(1);

            // A saved "download_path" preference wins; only when it is absent is the songs cache
            // path from PathManager used, and that choice is stored so later calls reuse it.
            String downloadPath = MusicUtils.getStringPref(mContext, "download_path", null);
            if (downloadPath == null) {
                downloadPath = PathManager.getInstance(mContext).getCachePath(
                        PathManager.PathTag.SONGS);
                MusicUtils.setStringPref(mContext, "download_path", downloadPath);

            }
            // setSavePath must succeed first because it publishes the path to DownloadPaths, which
            // chekMusicEntry reads; if the directory cannot be created the result is
            // ERROR_SAVE_PATH_NOT_EXIST and the song is never checked.
            if (downloadPath != null && setSavePath(downloadPath)) {
                errorCode = chekMusicEntry(basicMusicEntry);
            } else {
                errorCode = MusicDownloadStatus.ERROR_SAVE_PATH_NOT_EXIST;
            }
        } else {
            errorCode = MusicDownloadStatus.ERROR_UNKNOW;
        }
        // Only the success case reaches the adapter; a null entry keeps ERROR_UNKNOW, which
        // matches no case, so the method returns with no toast.
        switch (errorCode) {
            case MusicDownloadStatus.SUCCESS_ADD_DOWNLOAD:
                // The progress listener is registered before the adapter request, so it is already
                // in place when onGetMusicDownloadEntry starts the controller download.
                addDownloadListener(basicMusicEntry.getSongId(), basicMusicEntry.getDownloadProgressListener());
                mAdapterManager.getMusicDownLoadEntry(basicMusicEntry, this);
                break;
            case MusicDownloadStatus.ERROR_SAVE_PATH_NOT_EXIST:
                showMessage(R.string.downloadpath_invild);
                break;
            case MusicDownloadStatus.ERROR_INVALID_SONG_ID:
                showMessage(R.string.musicid_invild);
                break;
            case MusicDownloadStatus.ERROR_SAVE_PATH_NOT_DIRECTORY:
                showMessage(R.string.downloadpath_not_dir);
                break;
            case MusicDownloadStatus.ERROR_SAVE_PATH_CANNOT_WRITE:
                showMessage(R.string.downloadpath_cannot_write);
                break;
        }

        BeanLog.v(TAG, "[end]startDownload,errorCode:" + errorCode);
        return errorCode;
    }

    private void showMessage(int resId) {
        ToastUtil.showMessage(mContext, resId, Toast.LENGTH_SHORT);
    }

    public void cancelDownloadSongsNotification() {
        mDownloadController.clearPending();
    }

    /**
     * Checks run in a fixed order and the first failure wins. An empty or missing path gives 2001,
     * an existing non-directory 2003, an unwritable directory 2004, an invalid song id 2002, and
     * otherwise 2000. For example, a plain file at the save path yields 2003 even when the id is
     * bad, and startDownloadMultiSongs then stops the batch.
     */
    private int chekMusicEntry(BasicMusicEntry musicEntry) {
        int errorCode = MusicDownloadStatus.ERROR_SAVE_PATH_NOT_EXIST;
        if (!TextUtil.isEmpty(DownloadPaths.downloadPath)) {
            File fl = new File(DownloadPaths.downloadPath);
            if (fl.exists()) {
                if (!fl.isDirectory()) {
                    errorCode = MusicDownloadStatus.ERROR_SAVE_PATH_NOT_DIRECTORY;
                } else if (!fl.canWrite()) {
                    errorCode = MusicDownloadStatus.ERROR_SAVE_PATH_CANNOT_WRITE;
                } else if (!Music.isValidId(musicEntry.getSongId())) {
                    errorCode = MusicDownloadStatus.ERROR_INVALID_SONG_ID;
                } else {
                    errorCode = MusicDownloadStatus.SUCCESS_ADD_DOWNLOAD;
                }
            }
        }
        return errorCode;
    }

    /**
     * Forwards max to the controller's onNetworkStateChanged; it has no effect when the controller
     * is null.
     */
    public void setMaxDownloadingSize(int max) {
        if (mDownloadController != null) {
            mDownloadController.onNetworkStateChanged(max);
        }
    }

    /**
     * Quality must be non-empty even for lossless requests, where it is then replaced by "1000";
     * an invalid id or an empty quality makes the call a no-op.
     */
    public void deleteDownload(long musicId, String quality, boolean isLossless) {
        BeanLog.d(TAG, "in deleteDownload musicId = " + musicId + " bitrate = " + quality);
        if (Music.isValidId(musicId) && !TextUtil.isEmpty(quality)) {
            if (isLossless) {
                mDownloadController.deleteDownload(musicId, LOSSLESS_DOWNLOAD_BITRATE);
            } else {
                mDownloadController.deleteDownload(musicId, quality);
            }
        }
    }

    /**
     * The arrays are paired by index, so they must be non-null and equal in length; otherwise
     * nothing is deleted and no error is reported.
     */
    public void deleteDownload(long[] musicId, String[] quality) {
        if (musicId != null && quality != null && musicId.length == quality.length) {
            mDownloadController.deleteDownloads(musicId, quality);
        }
    }

    /**
     * Defaults isWaiting to true.
     */
    public void pauseDownload(long musicId, String quality, boolean isLossless) {
        pauseDownload(musicId, quality, isLossless, true);
    }

    public void pauseDownload(long musicId, String quality, boolean isLossless, boolean isWaiting) {
        BeanLog.d(TAG, "in pauseDownload musicId = " + musicId + " bitrate = " + quality);
        if (Music.isValidId(musicId) && !TextUtil.isEmpty(quality)) {
            if (isLossless) {
                mDownloadController.pauseDownload(musicId, LOSSLESS_DOWNLOAD_BITRATE, isWaiting);
            } else {
                mDownloadController.pauseDownload(musicId, quality, isWaiting);
            }
        }
    }

    /**
     * Same pairing rule as the array form of deleteDownload; a length mismatch is silently
     * ignored.
     */
    public void pauseDownload(long[] musicId, String[] quality) {
        if (musicId != null && quality != null && musicId.length == quality.length) {
            mDownloadController.pauseDownloads(musicId, quality);
        }
    }

    public void resumeDownload(long musicId, String quality, boolean isLossless) {
        BeanLog.d(TAG, "in resumeDownload musicId = " + musicId + " bitrate = " + quality);
        if (Music.isValidId(musicId) && !TextUtil.isEmpty(quality)) {
            if (isLossless) {
                mDownloadController.resumeDownload(musicId, LOSSLESS_DOWNLOAD_BITRATE);
            } else {
                mDownloadController.resumeDownload(musicId, quality);
            }
        }
    }

    public void resumeDownload(long[] musicId, String[] quality) {
        if (musicId != null && quality != null && musicId.length == quality.length) {
            mDownloadController.resumeDownloads(musicId, quality);
        }
    }

    /**
     * Calls the controller's cancelDownload, with the same id check and lossless key substitution
     * as the other single-song operations.
     */
    public void moveDownloadToFirst(long musicId, String quality, boolean isLossless) {
        BeanLog.d(TAG, "in resumeDownload musicId = " + musicId + " bitrate = " + quality);
        if (Music.isValidId(musicId) && !TextUtil.isEmpty(quality)) {
            if (isLossless) {
                mDownloadController.cancelDownload(musicId, LOSSLESS_DOWNLOAD_BITRATE);
            } else {
                mDownloadController.cancelDownload(musicId, quality);
            }
        }
    }

    /**
     * The result of mkdirs is ignored, and success depends only on whether the path exists
     * afterwards. An existing regular file therefore also returns true and is stored, which leaves
     * the directory check to chekMusicEntry.
     */
    public boolean setSavePath(String savePath) {
        File f = new File(savePath);
        if (!f.exists()) {
            f.mkdirs();
        }
        boolean flag = false;
        if (f.exists()) {
            DownloadPaths.setDownloadPath(savePath);
            flag = true;
        }
        return flag;
    }

    /**
     * Unlike the other single-song calls, quality is not checked for emptiness here: lossless
     * ignores it and otherwise it is passed as given. An invalid id returns null.
     */
    public MusicDownloadEntry getDownloadEntryInfo(long musicId, String quality, boolean isLossless) {
        BeanLog.d(TAG, "in getDownloadEntryInfo musicId = " + musicId);
        if (Music.isValidId(musicId)) {
            if (isLossless) {
                return mDownloadController.getEntry(musicId, LOSSLESS_DOWNLOAD_BITRATE);
            } else {
                return mDownloadController.getEntry(musicId, quality);
            }
        }

        return null;
    }

    /**
     * Only the song id is passed to the controller, not a quality, so a registration cannot tell
     * apart different qualities of the same song.
     */
    public void addDownloadListener(long musicId, DownloadProgressListener listener) {
        BeanLog.d(TAG, "in addListener musicId =" + musicId);
        if (Music.isValidId(musicId) && listener != null) {
            mDownloadController.registerListener(musicId, listener);
        }
    }

    public void deleteDownloadListener(long musicId) {
        BeanLog.d(TAG, "in deleteDownloadListener musicId =" + musicId);
        if (Music.isValidId(musicId)) {
            mDownloadController.unregisterListener(musicId);
        }
    }

    public void closeDownloadDB(Context context) {
        // The database name and version are repeated in openDownloadDB and must stay identical
        // there.
        MusicDBHelper.getInstance(context, "nubiaMp3DB.db", 2)
                .close();
    }

    public void openDownloadDB(Context context) {
        MusicDBHelper.getInstance(context, "nubiaMp3DB.db", 2)
                .openDataBase();
    }

    /**
     * Callers implement this and register it per song; startDownload registers it when an entry is
     * accepted.
     */
    public interface DownloadProgressListener {

        void onDownloadProgressChanged(long songId, long curBytes, long totalBytes);

        void onDownloadStatusChanged(long songId, int status);
    }

    /**
     * Called by the adapter; the work is posted to mHandler so the controller calls and toasts run
     * on the handler's thread.
     */
    @Override
    public void onGetMusicDownloadEntry(final int code, final MusicDownloadEntry entry) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Four codes record the entry as failed through recordMultiStatus(entry, true,
                // code). Any other code, not only a success, records USER_ACTION_NONE and starts
                // the controller download.
                switch (code) {
                    case MusicDownloadStatus.ERROR_COPY_RIGHT:
                        mDownloadController.recordMultiStatus(entry, true,
                                MusicDownloadStatus.ERROR_COPY_RIGHT);
                        showMessage(R.string.copyright_err);
                        break;
                    case MusicDownloadStatus.ERROR_NON_PAYMENT_ACCOUNT:
                        mDownloadController.recordMultiStatus(entry, true,
                                MusicDownloadStatus.ERROR_NON_PAYMENT_ACCOUNT);
                        showMessage(R.string.non_payment_account);
                        break;
                    case MusicDownloadStatus.ERROR_PAYFAILED:
                        mDownloadController.recordMultiStatus(entry, true,
                                MusicDownloadStatus.ERROR_PAYFAILED);
                        showMessage(R.string.payment_failed);
                        break;
                    // Unlike the other failures, this one is reported through the controller's
                    // showStatusToast with the entry rather than a fixed string resource.
                    case MusicDownloadStatus.ERROR_GETMUSIC:
                        mDownloadController.recordMultiStatus(entry, true,
                                MusicDownloadStatus.ERROR_GETMUSIC);
                        mDownloadController
                                .showStatusToast(entry,
                                        MusicDownloadStatus.ERROR_GETMUSIC);
                        break;
                    default:
                        mDownloadController.recordMultiStatus(entry, false,
                                MusicDownloadStatus.USER_ACTION_NONE);
                        mDownloadController.startDownload(entry);
                        break;
                }

            }
        });
    }

}
