/*
 * Singleton that builds per-category directories under an app folder on whichever storage is
 * usable. It tries primary external storage when mounted, then the secondary storage reported by
 * EnvironmentProxy, then the internal cache directory. Each PathTag maps to a subfolder name in
 * mMap. The path chosen last is kept in mCachePath and read by getCacheFreeSize, so that method
 * returns 0 until a path has been computed. getSDCardCachePath also overwrites that field, to null
 * when the card is not mounted. Free space is reported in MiB.
 */
package cn.dradaria.music.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import cn.dradaria.music.adapter.util.MusicUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PathManager {

    private static final String TAG = "PathManager";

    private static final String START = "start";

    private static final String SONGS = "songs";

    private static final String LYRIC = "lyric";

    private static final String RINTING = "rings";

    private static final String IMAGE = "image";

    private static final String ALBUMTHUMBS = "albumthumbs";

    /**
     * Base folder name; the static block switches it to "PartnerAudio" when MusicUtils's
     * manufacturer check returns false.
     */
    private static String APP_FOLDER = "VendorAudio";

    /**
     * volatile so double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile PathManager mPathManager = null;

    private Context mContext;

    private String mCachePath;

    private String mStorePath;

    /**
     * The constructor fills all six tags, so mMap.get(tag) is non-null for any PathTag value.
     */
    private Map<PathTag, String> mMap;

    public enum PathTag {
        START, SONGS, RINGS, IMAGE, LYRIC,ALBUMTHUMBS
    }

    static {
        if (!MusicUtils.isNubiaManufacturer()) {
            APP_FOLDER = "PartnerAudio";
        }
    }

    /**
     * Double-checked locking: only the first call's context is used, and only its application
     * context is kept, so a caller's activity is not retained.
     */
    public static PathManager getInstance(Context context) {
        if (mPathManager == null) {
            synchronized (PathManager.class) {
                if (mPathManager == null) {
                    mPathManager = new PathManager(context.getApplicationContext());
                }
            }
        }
        return mPathManager;
    }

    private PathManager(Context context) {
        mContext = context;
        mMap = new HashMap<PathTag, String>();
        mMap.put(PathTag.START, START);
        mMap.put(PathTag.SONGS, SONGS);
        mMap.put(PathTag.RINGS, RINTING);
        mMap.put(PathTag.IMAGE, IMAGE);
        mMap.put(PathTag.LYRIC, LYRIC);
        mMap.put(PathTag.ALBUMTHUMBS, ALBUMTHUMBS);
    }

    private boolean checkSDCard() {
        return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    private boolean checkSecondStorage() {
        final String state = EnvironmentProxy.getSecondaryStorageState();
        return state.equals(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Builds storage root + folder + tag folder + separator, creates the directories, and returns
     * null only if they are missing and cannot be made. For example, primary storage at
     * /storage/emulated/0 and tag LYRIC give "/storage/emulated/0/VendorAudio/lyric/".
     */
    public String getCachePath(PathTag tag) {
        final File secondStorage = EnvironmentProxy.getSecondaryStorageDirectory();
        if (checkSDCard()) {
            mCachePath = Environment.getExternalStorageDirectory().getPath() + File.separator
                    + APP_FOLDER + File.separator + mMap.get(tag) + File.separator;
            BeanLog.d(TAG, "path = " + mCachePath);
        } else if (secondStorage != null && checkSecondStorage()) {
            mCachePath = secondStorage + File.separator + APP_FOLDER + File.separator
                    + mMap.get(tag) + File.separator;
        } else {
            mCachePath = mContext.getCacheDir().getAbsolutePath() + File.separator + APP_FOLDER
                    + File.separator + mMap.get(tag) + File.separator;
            BeanLog.d(TAG, "path = " + mCachePath);
        }
        File file = new File(mCachePath);
        if (!file.exists() && !file.mkdirs()) {
            return null;
        }
        return mCachePath;
    }

    /**
     * Unlike getCachePath, this creates no directory and has no fallback; it returns null, and
     * leaves mCachePath null, when external storage is not mounted.
     */
    public String getSDCardCachePath(PathTag tag) {
        mCachePath = null;
        if (checkSDCard()) {
            mCachePath = Environment.getExternalStorageDirectory().getPath() + File.separator
                    + APP_FOLDER + File.separator + mMap.get(tag) + File.separator;
            BeanLog.d(TAG, "path = " + mCachePath);
        }
        return mCachePath;
    }

    /**
     * When storage is not mounted this returns the previously stored value, which is null if no
     * earlier call succeeded.
     */
    public String getStorePath() {
        if (checkSDCard()) {
            mStorePath = Environment.getExternalStorageDirectory().getPath();
            BeanLog.d(TAG, "path = " + mStorePath);
        }
        return mStorePath;
    }

    private long getFreeSize(String filePath) {
        StatFs fs = new StatFs(filePath);
        // Bytes are converted to MiB by shifting right 20 bits. For example, 4096-byte blocks ×
        // 2560 available blocks = 10485760 bytes, which gives 10.
        return ((long) fs.getBlockSize() * (long) fs.getAvailableBlocks()) >> 20;
    }

    /**
     * Measures the path from the latest getCachePath or getSDCardCachePath call.
     */
    public long getCacheFreeSize() {
        if (mCachePath == null) {
            return 0;
        }
        StatFs fs = new StatFs(mCachePath);
        return ((long) fs.getBlockSize() * (long) fs.getAvailableBlocks()) >> 20;
    }

    public boolean hasEnoughCache(String path, long length) {
        // Keeps a 20 MiB margin, and length is compared in MiB. With 100 MiB free, any length up
        // to 79 passes and 80 fails.
        return getFreeSize(path) - 20 > length;
    }
}
