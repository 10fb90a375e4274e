/*
 * Wraps an OAuthClient whose storage is shared by all instances and is created by the static
 * initializer before any constructor runs. The constructor reads AppConfig.APP_PREFIX and APP_KEY
 * at that moment, so the key must be set before construction. storeToken writes tokens through
 * TokenDatabase into that storage and then updates the client; delete removes the same record and
 * clears the client's credential.
 */
package com.selvanix.music.auth;

import android.content.Context;

import com.selvanix.core.auth.AuthStorage;
import com.selvanix.core.auth.OAuthClient;
import com.selvanix.core.db.TokenDatabase;
import com.selvanix.core.exceptions.AuthExpiredException;
import com.selvanix.core.exceptions.ResponseErrorException;
import com.selvanix.core.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class AuthManager {

	/**
	 * Because the field is static, a token stored by one AuthManager is visible to every other
	 * instance in the process.
	 */
	private static AuthStorage storage;
	static {
		storage = new MemoryStorage();
	}
	OAuthClient client;

	public AuthManager(Context context) {
		client = new OAuthClient(AppConfig.APP_PREFIX, context, AppConfig.APP_KEY, storage);
	}

	public void delete(Context context) {
		TokenDatabase db = new TokenDatabase(context, storage);
		try {
			// The record name must match the one used by storeToken. If the delete throws,
			// clearCredential is skipped and the error is only logged.
			db.delete("USER_THIRD_PARTY", null);
			client.clearCredential();
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}

	/**
	 * 获取接口响应的输入流，出错时返回 null
	 */
	public InputStream getResponseStream(String method,
                                         Map<String, Object> map) {

		InputStream is;
		// IOException and AuthExpiredException are printed and turn into a null return, so callers
		// must check for null; other runtime exceptions propagate.
		try {
			is = client.getResponseWithInputStream(method, map);
			return is;

		} catch (IOException e) {
			e.printStackTrace();

		} catch (AuthExpiredException e) {
			e.printStackTrace();
		}

		return null;
	}

	public String queryMusicJsonString(String method, Map<String, Object> map) throws NoSuchAlgorithmException, IOException,
			AuthExpiredException, ResponseErrorException {
		return client.getResponseJsonString(method, map);
	}

	public void setAppVersion(int versionCode) {
		client.setAppVersion(versionCode);
	}

	public void setAppVersionName(String versionName) {
		client.setAppVersionName(versionName);
	}

	public void setDeviceId(String deviceId) {
		client.setDeviceId(deviceId);
	}

	public void setShowInvalideSongs(boolean showInvalideSong) {
		client.setShowInvalideSongs(showInvalideSong);
	}

	public void storeToken(Context context, String token, String refreshToken, long expires, String userId) {

		TokenDatabase db = new TokenDatabase(context, storage);
		db.store("USER_THIRD_PARTY", token, refreshToken, expires);
		// This runs after store, so the storage already holds the new token when the client is
		// updated.
		client.updateOAuth(context, AppConfig.APP_KEY, storage, userId);
	}

}
