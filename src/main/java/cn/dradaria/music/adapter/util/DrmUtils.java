package cn.dradaria.music.adapter.util;

import android.content.Context;

import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NewDrmProxy;

/**
 * Every check returns false for a null path without calling NewDrmProxy.
 */
public class DrmUtils {

    // Check if it is DRM file but can not share
    public static boolean isCanNotShare(Context context, String path) {
        // True only for a DRM file that cannot be transferred; files that are not DRM give false.
        return path != null && NewDrmProxy.isDrmFile(context, path)
                && !NewDrmProxy.canTransfer(context, path);
    }

    // check if it is drm file
    public static boolean isDRMFile(Context context, String path) {
        boolean flag = false;
        if (path != null) {
            flag = NewDrmProxy.isDrmFile(context, path);
        }
        return flag;
    }

    // if the drm file can set as ringtone type
    public static boolean isHasVerifyRights(Context context, String path) {
        boolean flag = false;
        BeanLog.d("isHasVerifyRights path = " + path);
        if (path != null) {
            flag = NewDrmProxy.bSetAsRingtone(context, path);
        }
        BeanLog.d("isHasVerifyRights  = " + flag);
        return flag;
    }
}
