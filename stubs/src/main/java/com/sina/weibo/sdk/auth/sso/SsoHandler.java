/*
 * Stand-in for the Weibo SDK, which can't be had here in the form the app calls. Sign-in and
 * sharing are not rebuilt: no Weibo client is ever found, so the app takes its "not installed"
 * path. Members called by share/ShareActivity only.
 */
package com.sina.weibo.sdk.auth.sso;

import android.content.Intent;

public class SsoHandler {

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
