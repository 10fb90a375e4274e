package cn.dradaria.music.fusion;

import android.content.SharedPreferences;

public class SharedPreferencesCompat {

    /**
     * Writes the edits in the background.
     */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
