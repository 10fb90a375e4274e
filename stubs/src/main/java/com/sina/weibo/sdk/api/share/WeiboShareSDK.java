/*
 * Stand-in for the Weibo SDK, which can't be had here in the form the app calls. Sign-in and
 * sharing are not rebuilt: no Weibo client is ever found, so the app takes its "not installed"
 * path. Members called by share/ShareActivity only.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new NoClient();
    }

    /** What the app sees on a device without a Weibo client: nothing to register with or send to. */
    private static final class NoClient implements IWeiboShareAPI {

        @Override
        public boolean registerApp() {
            return false;
        }

        @Override
        public boolean isWeiboAppInstalled() {
            return false;
        }

        @Override
        public boolean checkEnvironment(boolean showDownloadDialog) {
            return false;
        }

        @Override
        public boolean isWeiboAppSupportAPI() {
            return false;
        }

        @Override
        public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
            return false;
        }
    }
}
