package com.selvanix.music.auth;

import android.content.Context;

import com.selvanix.core.exceptions.AuthExpiredException;
import com.selvanix.core.exceptions.ResponseErrorException;
import com.selvanix.core.util.Logger;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Xiami Music API Client
 */
public class MusicClient {

	AuthManager authManager;

	/**
	 * Constructor
	 *
	 * @param context Context object
	 * @param appKey application key, used only together with a non-null appSecret
	 * @param appSecret application secret, used only together with a non-null appKey
	 */
	public MusicClient(Context context, String appKey, String appSecret) {
		if(appKey != null && appSecret != null) {
			AppConfig.APP_KEY = appKey;
			AppConfig.APP_SECRET = appSecret;
		}
		authManager = new AuthManager(context);
	}

	/**
	 * Delete the stored token and clear the credential
	 *
	 * @param context Context Object
	 */
	public void delete(Context context) {
		authManager.delete(context);
	}

	/**
	 * enable debugging log
	 *
	 * @param enabled true to enable logging
	 */
	public void enableLog(boolean enabled) {
		Logger.enableLog(enabled);
	}

	/**
	 * Query Music API and return JSON string
	 *
	 * @param method Method Name
	 * @param parameters parameter map
	 * @return JSON response in string
	 */
	public String queryMusicJsonString(String method, Map<String, Object> parameters) throws NoSuchAlgorithmException, IOException,
			AuthExpiredException, ResponseErrorException {
		return authManager.queryMusicJsonString(method, parameters);
	}

	public void setAppVersion(int versionCode) {
		authManager.setAppVersion(versionCode);
	}

	public void setAppVersionName(String versionName) {
		authManager.setAppVersionName(versionName);
	}

	/**
	 * set device ID
	 *
	 * @param deviceId device ID
	 */
	public void setDeviceId(String deviceId) {
		authManager.setDeviceId(deviceId);
	}

	/**
	 * Set whether invalid songs are shown
	 *
	 * @param showInvalideSong true to show invalid songs
	 */
	public void setShowInvalideSongs(boolean showInvalideSong) {
		authManager.setShowInvalideSongs(showInvalideSong);
	}

	/**
	 * Store Oauth Token
	 *
	 * @param context Activity Context
	 * @param oauthToken OAuth token
	 * @param refreshToken Refresh token
	 * @param expires expiry of the token
	 * @param userId User ID
	 */
	public void storeToken(Context context, String oauthToken, String refreshToken, long expires, String userId) {
		authManager.storeToken(context, oauthToken, refreshToken, expires, userId);

	}

}
