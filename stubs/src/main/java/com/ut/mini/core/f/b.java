/*
 * Stand-in for the online SDK analytics' request signer (com.ut.mini), which can't be had here.
 * It only holds the app key and secret it is given.
 */
package com.ut.mini.core.f;

public class b {
    private final String mAppKey;
    private final String mAppSecret;

    public b(String appKey, String appSecret) {
        mAppKey = appKey;
        mAppSecret = appSecret;
    }
}
