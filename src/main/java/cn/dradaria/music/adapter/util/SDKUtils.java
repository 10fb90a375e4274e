/*
 * Creates the OAuth manager singleton for a non-null context, keeps it in a public static field
 * and requests authorization. Exceptions are only printed, so the field can still end up set.
 */
package cn.dradaria.music.adapter.util;

import android.content.Context;

import cn.dradaria.music.sdk.api.NubiaOAuthManager;

public class SDKUtils {
    public static NubiaOAuthManager mNubiaAuthManager;
    public static void initSDK(Context context) {
        if(context != null) {
            try {
                mNubiaAuthManager = NubiaOAuthManager.getInstance(context);
                mNubiaAuthManager.authorize(context);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
