// Stand-in for the online SDK's token table (the SDK itself can't be had): keeps a token, its
// refresh token and its expiry time in the AuthStorage it is given, under keys made from the
// slot name.
package com.selvanix.core.db;

import android.content.Context;
import android.content.ContextWrapper;

import com.selvanix.core.auth.AuthStorage;

public class TokenDatabase {
    private final ContextWrapper mContext;
    private final AuthStorage mStorage;

    public TokenDatabase(Context context, AuthStorage storage) {
        mContext = new ContextWrapper(context);
        mStorage = storage;
    }

    public boolean store(String key, String token, String refreshToken, long expires) {
        mStorage.putString(mContext, key + "_token", token);
        mStorage.putString(mContext, key + "_refresh_token", refreshToken);
        return mStorage.putLong(mContext, key + "_expires", expires) > 0;
    }

    public String getToken(String key) {
        return mStorage.getString(mContext, key + "_token");
    }

    public String getRefreshToken(String key) {
        return mStorage.getString(mContext, key + "_refresh_token");
    }

    public long getExpires(String key) {
        return mStorage.getLong(mContext, key + "_expires");
    }

    /** Empties the slot; userId is not part of the key. */
    public void delete(String key, String userId) {
        store(key, null, null, 0L);
    }
}
