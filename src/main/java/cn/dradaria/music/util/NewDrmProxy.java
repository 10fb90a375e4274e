/*
 * Shares one lazily created DrmManagerClient and runs each static DRM check through it: whether a
 * path is a DRM-protected file, and whether its rights allow transfer or use as a ringtone. Every
 * public method calls getInstance first, so the client exists before it is used.
 */
package cn.dradaria.music.util;

import android.content.Context;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;

public class NewDrmProxy {
    /**
     * Process-wide client; it is created at most once, under the class lock in getInstance.
     */
    private static DrmManagerClient mInstance = null;

    private NewDrmProxy(Context context) {
        mInstance = new DrmManagerClient(context);
    }

    /**
     * Locks on the class so that concurrent first calls create only one client. It is built from
     * the application context so it does not keep a caller's activity alive.
     */
    private static void getInstance(Context context) {
        synchronized (NewDrmProxy.class) {
            if (mInstance == null) {
                mInstance = new DrmManagerClient(context.getApplicationContext());
            }
        }
    }

    /**
     * A null path gives false. A path the DRM framework rejects with IllegalArgumentException
     * while looking up the MIME type also counts as not DRM. Otherwise canHandle decides for that
     * path and type.
     */
    public static boolean isDrmFile(Context context, String file) {
        getInstance(context);
        String type = null;
        if (file != null) {
            try {
                type = mInstance.getOriginalMimeType(file);
            } catch (IllegalArgumentException ex) {
                return false;
            }
            return mInstance.canHandle(file, type);
        }
        return false;
    }

    /**
     * Only RIGHTS_VALID counts for transfer; any other rights status gives false.
     */
    public static boolean canTransfer(Context context, String path) {
        getInstance(context);
        return (DrmStore.RightsStatus.RIGHTS_VALID == mInstance.checkRightsStatus(path,
                DrmStore.Action.TRANSFER));
    }

    /**
     * Same test as canTransfer, but for the ringtone action.
     */
    public static boolean bSetAsRingtone(Context context, String path) {
        getInstance(context);
        return (DrmStore.RightsStatus.RIGHTS_VALID == mInstance.checkRightsStatus(path,
                DrmStore.Action.RINGTONE));
    }

}
