/*
 * Wraps a MusicClient for API calls and forwards audio-tag reads and writes to TagUtil. Both
 * constructors set up the client the same way, injecting the device ID and the PackageInfo version
 * values, and they differ only in the show-invalid-songs flag, which defaults to true. setApiHost
 * rewrites shared static endpoint values, so the change reaches every instance and every later
 * read of those values.
 */
package com.selvanix.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.selvanix.audio.TagUtil;
import com.selvanix.audio.parsers.TagParser;
import com.selvanix.core.config.ApiConfig;
import com.selvanix.core.util.DeviceUtil;
import com.selvanix.core.util.XiamiUrls;
import com.selvanix.core.exceptions.AuthExpiredException;
import com.selvanix.core.exceptions.ResponseErrorException;
import com.selvanix.music.auth.MusicClient;
import com.selvanix.sdk.entities.LocalSongTag;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class XiamiSDK {

	private static final String TAG="XiamiSDK";

	// 默认显示已下架的歌曲
	private final boolean mDefaultShowInvalidSongs=true;

	private Context context;

	// MusicApiClient
	private MusicClient apiClient;

	/**
	 * Does the same setup as the four-argument constructor, with showInvalideSongs fixed to
	 * mDefaultShowInvalidSongs, which is true.
	 */
	public XiamiSDK(Context context, String appkey, String secret) {

		apiClient = new MusicClient(context, appkey, secret);
		// deviceId注入
		apiClient.setDeviceId(DeviceUtil.getDeviceID(context));
		apiClient.setAppVersionName(PackageInfo.VERSION_NAME);
		apiClient.setAppVersion(PackageInfo.VERSION_CODE);
		// 显示已下架的歌曲
		apiClient.setShowInvalideSongs(mDefaultShowInvalidSongs);

		this.context = context;

	}

	public XiamiSDK(Context context, String appkey, String secret,
                    boolean showInvalideSongs) {

        apiClient = new MusicClient(context, appkey, secret);
        // deviceId注入
        apiClient.setDeviceId(DeviceUtil.getDeviceID(context));
        apiClient.setAppVersionName(PackageInfo.VERSION_NAME);
        apiClient.setAppVersion(PackageInfo.VERSION_CODE);
        // 显示已下架的歌曲
        apiClient.setShowInvalideSongs(showInvalideSongs);

        this.context = context;

    }
	
	public void enableLog(boolean bEnable) {
	    apiClient.enableLog(bEnable);
    }

	/**
	 * Returns null without calling TagUtil when the path does not exist; otherwise the result
	 * comes from TagUtil.readAPIC, using the given decode options.
	 */
	public Bitmap readAPIC(String filePath,BitmapFactory.Options options) {

		Bitmap resultBitmap = null;
		if (!new File(filePath).exists()) {
			Log.e(TAG, "readAPIC, file not exists");
			return resultBitmap;
		}
		return TagUtil.readAPIC(filePath,options);

	}
	
	/**
	 * Returns null, not an empty map, when the file is missing; an existing file gets whatever
	 * TagUtil.readFileTags produces.
	 */
	public Map<String, String> readFileTags(String filePath) {

		Map<String, String> tags = null;
		if (!new File(filePath).exists()) {
			Log.e(TAG, "readFileTags, file not exists");
			return tags;
		}

		return TagUtil.readFileTags(filePath);

	}
	
	/**
	 * Sets the static host first, then builds the three endpoints from it over plain http; e.g.
	 * host h yields h/api, h/sdk and h/api/oauth2/token after the http scheme.
	 */
	public void setApiHost(String apiHost) {
		XiamiUrls.API_HOST = apiHost;
		ApiConfig.API_ENDPOINT ="http://"+XiamiUrls.API_HOST+"/api";
		ApiConfig.ENDPOINT ="http://"+XiamiUrls.API_HOST+"/sdk";
		ApiConfig.TOKEN_URL ="http://"+XiamiUrls.API_HOST+"/api/oauth2/token";
	}
	
	/**
	 * Keys the map by the TagParser field names, converting the disc and track numbers to decimal
	 * strings, e.g. track 3 becomes "3".
	 */
	public boolean writeFileTags(String filePath, LocalSongTag tag, byte[] byteArray) {

		Map<String,String> map = new HashMap<String, String>();

		map.put(TagParser.FiledName.TITLE.name(), tag.getSongName());
		map.put(TagParser.FiledName.SINGER.name(), tag.getSingers());
		map.put(TagParser.FiledName.ALBUM.name(), tag.getAlbumName());
		map.put(TagParser.FiledName.ARTIST.name(), tag.getArtistName());
		map.put(TagParser.FiledName.DISC.name(), String.valueOf(tag.getCdSerial()));
		map.put(TagParser.FiledName.TRACK.name(), String.valueOf(tag.getTrack()));

		boolean result = false;
		// With no cover bytes nothing is written and false is returned, even though the text tags
		// were already prepared.
		if( byteArray == null){
			Log.e(TAG,"writeFileTags: byteArray is null");//TODO 暂不处理这种情况
		}
		else {
			// The cover bytes are labelled image/png here whatever format they actually hold.
			result = writeFileTags(filePath, map, byteArray, "image/png");
		}

		return result;
	}
	
	public boolean writeFileTags(String filePath, Map<String,String> tag, byte[] byteArray, String miniType) {
		
		return TagUtil.writeFileTags(filePath, tag, byteArray, miniType);
	
	}
	
	/**
	 * Passes the API name and parameters straight to MusicClient; its exceptions propagate
	 * unchanged to the caller.
	 */
	public String xiamiSDKRequest(String api, HashMap<String, Object> paramsMap)
			throws NoSuchAlgorithmException, IOException, AuthExpiredException,
            ResponseErrorException {


	    String resultString = apiClient.queryMusicJsonString(api, paramsMap);

		return resultString;
	}

}
