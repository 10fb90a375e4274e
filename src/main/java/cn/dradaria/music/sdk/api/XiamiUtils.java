/*
 * Lazily builds one shared XiamiSDK from the application context and the fixed key and secret.
 * Double-checked locking on the volatile field makes concurrent callers all get the same instance.
 * If the music.api.host system property is set, it overrides the host before the instance is
 * published.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import com.selvanix.sdk.XiamiSDK;

public class XiamiUtils {

    private static volatile XiamiSDK sInstance = null;
    private static final String KEY = "YOUR_XIAMI_APP_KEY";
    private static final String SECRET = "YOUR_XIAMI_APP_SECRET";

    protected static XiamiSDK getInstance(Context context) {
        if (sInstance != null) {
            return sInstance;
        }

        synchronized (XiamiUtils.class) {
            if (sInstance == null) {
                XiamiSDK sdk = new XiamiSDK(context.getApplicationContext(),KEY, SECRET);
                // The API host setting; unset, the SDK keeps its own host.
                String apiHost = System.getProperty("music.api.host");
                if (apiHost != null) {
                    sdk.setApiHost(apiHost);
                }
                // The field is assigned only after the host is set, so no thread on the
                // unsynchronized fast path can see an SDK that is not fully set up.
                sInstance = sdk;
            }
        }

        return sInstance;
    }

}
