package cn.dradaria.music.util;

import android.content.Context;

import com.dradaria.widget.NubiaAlertDialog;

public class CommonControlUtil {

    /**
     * A new, unshown dialog; callers set it up with setMy*() and show it.
     */
    public static NubiaAlertDialog BeanMusicAlertDialog(Context context) {
        return new NubiaAlertDialog(context);
    }
}
