package cn.dradaria.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part of sticky broadcasts, for AppHost and the tests (robolectric.properties names
 * it): a receiver registered while a sticky broadcast stands gets it through the main thread once
 * the registering code has run, as the system delivers it on a device, where Robolectric calls the
 * receiver inside registerReceiver. registerReceiver still returns the sticky intent at once.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class DeviceBroadcasts extends ShadowContextImpl {
    private static final Map<String, Intent> sSticky = new LinkedHashMap<String, Intent>();
    private static Application sApp;

    @RealObject
    private Context mRealContext;

    /** The sticky broadcasts of the running app; a new test's app starts with none. */
    private static synchronized List<Intent> sticky(Intent sent) {
        if (sApp != RuntimeEnvironment.getApplication()) {
            sApp = RuntimeEnvironment.getApplication();
            sSticky.clear();
        }
        if (sent != null) {
            sSticky.put(sent.getAction(), new Intent(sent));
        }
        return new ArrayList<Intent>(sSticky.values());
    }

    @Implementation
    protected void sendStickyBroadcast(Intent intent) {
        sticky(intent);
        mRealContext.sendBroadcast(intent);
    }

    @Implementation
    protected Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter) {
        super.registerReceiver(receiver, filter);
        Intent first = null;
        for (final Intent intent : sticky(null)) {
            if (!filter.matchAction(intent.getAction())) {
                continue;
            }
            first = first == null ? intent : first;
            if (receiver != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (ShadowApplication.Wrapper registered : shadowOf(sApp).getRegisteredReceivers()) {
                        if (registered.broadcastReceiver == receiver) {
                            receiver.onReceive(registered.context, intent);
                            return;
                        }
                    }
                });
            }
        }
        return first;
    }
}
