/*
 * Stand-in for the online SDK's analytics entry point (com.ut.mini), which can't be had here.
 * It sends nothing: it only lets sdk/utils/UTUtil run. Members called by the app only.
 */
package com.ut.mini;

import android.app.Application;
import android.content.Context;

import com.ut.mini.core.f.b;

public class b_2 {
    private static final b_2 INSTANCE = new b_2();
    private final c_2 mTracker = new c_2();

    /** The single instance. */
    public static b_2 a() {
        return INSTANCE;
    }

    /** The default tracker that events are sent to. */
    public c_2 b() {
        return mTracker;
    }

    public void c() {
    }

    public void d() {
    }

    public void a(Context context) {
    }

    public void a(Application application) {
    }

    /** The channel id. */
    public void b(String channel) {
    }

    /** The app key and secret. */
    public void a(b signer) {
    }

    /** The app version. */
    public void a(String version) {
    }
}
