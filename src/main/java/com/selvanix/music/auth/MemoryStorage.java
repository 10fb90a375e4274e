/*
 * Keeps auth values in a HashMap for the life of the process and signs request strings with the
 * MD5 of the source followed by APP_SECRET; the context arguments are ignored.
 */
package com.selvanix.music.auth;

import android.content.Context;
import android.content.ContextWrapper;

import com.selvanix.core.auth.AuthStorage;
import com.selvanix.core.util.HashUtils;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

final class MemoryStorage implements AuthStorage {
	private HashMap<String, Object> values;

	public MemoryStorage() {
		values = new HashMap<String, Object>();
	}

	@Override
	public final long getLong(ContextWrapper context, String key) {
		if (values.containsKey(key) && values.get(key) != null)
			return Long.valueOf(String.valueOf(values.get(key)));

		return 0L;
	}

	@Override
	public final String getSignedData(Context context, String src) {
		// signature = md5(src + APP_SECRET)
		String signature = null;
		final String rawSignature = src + AppConfig.APP_SECRET;
		try {
			signature = HashUtils.md5(rawSignature);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return signature;
	}

	@Override
	public final String getString(ContextWrapper context, String key) {
		if (values.containsKey(key) && values.get(key) != null)
			return String.valueOf(values.get(key));

		return null;
	}

	@Override
	public final int putLong(ContextWrapper context, String key, long value) {
		values.put(key, value);
		// Returns 1 whether the key was new or overwritten.
		return 1;
	}

	@Override
	public final int putString(ContextWrapper context, String key, String value) {
		values.put(key, value);
		return 1;
	}
}
