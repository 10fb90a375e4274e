package cn.dradaria.music.share;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences that hold the Weibo sign-in token. The share screen clears them when Weibo is
 * missing and when the screen closes, so no token outlives a share.
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

    public static void clear(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        pref.edit().clear().commit();
    }
}
