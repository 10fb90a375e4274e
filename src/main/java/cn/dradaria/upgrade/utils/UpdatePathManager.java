package cn.dradaria.upgrade.utils;

import android.content.Context;

import java.io.File;

/**
 * Where the updater keeps what it downloads: a folder per app name under
 * Constant.DOWNLOAD_APK_DIR, where the package installer can read it, or under the app's cache
 * when the shared storage can't be written.
 */
public class UpdatePathManager {
    private static UpdatePathManager sInstance;

    private Context mContext;

    private UpdatePathManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized UpdatePathManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UpdatePathManager(context);
        }
        return sInstance;
    }

    /**
     * An existing folder, its path ending in "/" so that a file name can follow it directly.
     */
    public String getCachePath(String appName) {
        File dir = new File(Constant.DOWNLOAD_APK_DIR, appName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            dir = new File(mContext.getCacheDir(), appName);
            dir.mkdirs();
        }
        return dir.getPath() + File.separator;
    }
}
