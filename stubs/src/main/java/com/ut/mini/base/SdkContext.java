/*
 * Stand-in for the analytics SDK's context holder (com.ut.mini), which can't be had here.
 * Members called by com/ut/log only.
 */
package com.ut.mini.base;

import android.content.Context;

public class SdkContext {
    private static final SdkContext INSTANCE = new SdkContext();
    private Context mContext;

    public static SdkContext getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return mContext;
    }
}
