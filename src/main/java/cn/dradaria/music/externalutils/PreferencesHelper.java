package cn.dradaria.music.externalutils;

import android.content.Context;

import cn.dradaria.music.adapter.util.MusicUtils;

/**
 * Reads the user's settings from MusicUtils' preferences.
 */
public class PreferencesHelper {
    private final Context mContext;

    private PreferencesHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static PreferencesHelper getPreferences(Context context) {
        return new PreferencesHelper(context);
    }

    /**
     * The download folder the user set, or null when none is set.
     */
    public String getDownloadDirectory() {
        return MusicUtils.getStringPref(mContext, "download_path", null);
    }
}
