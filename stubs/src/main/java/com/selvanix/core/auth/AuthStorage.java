// Stand-in for the online SDK's token store and signer interface (the SDK itself can't be had).
package com.selvanix.core.auth;

import android.content.Context;
import android.content.ContextWrapper;

public interface AuthStorage {

    long getLong(ContextWrapper context, String key);

    String getSignedData(Context context, String src);

    String getString(ContextWrapper context, String key);

    int putLong(ContextWrapper context, String key, long value);

    int putString(ContextWrapper context, String key, String value);
}
