/*
 * Supplies an authorize step that does nothing for this source.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

public class XiamiOAuthManager extends NubiaOAuthManager {

    @Override
    public void authorize(Context context) {
    }

}
