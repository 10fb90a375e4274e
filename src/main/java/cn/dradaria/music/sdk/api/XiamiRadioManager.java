/*
 * Exposes Xiami radio data through the app's radio listener interface. Each async method builds a
 * Task whose doInBackound calls the blocking parse-manager fetches and converts OnlineRadio and
 * OnlineSong objects into RadioEntry and MusicEntry. The task's onPost reports the converted
 * result to the listener, and the task is submitted to TaskManager and returned. On success the
 * listener gets status 0 with data. An error code of 0, a null result or an empty list counts as
 * failure and gives status 1 with null.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.data.PermissionInfoEntry;
import cn.dradaria.music.sdk.data.RadioEntry;
import cn.dradaria.music.sdk.entities.OnlineRadio;
import cn.dradaria.music.sdk.entities.OnlineSong;
import cn.dradaria.music.sdk.entities.RadioCategory;
import cn.dradaria.music.util.BeanLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XiamiRadioManager extends NubiaRadioManager {

	/**
	 * Assigned once in the constructor and read by all tasks.
	 */
	private XiamiParseManager mParseManager;
	private static final String TAG = "XiamiRadioManager";

	public XiamiRadioManager(Context context) {
		BeanLog.d(TAG, "XiamiRadioManager construct");
		if (mParseManager == null){
			mParseManager = XiamiParseManager.getInstance(context);
		}
	}

	@Override
	public Task getRadioTypeAsync(final INubiaRadioListener listener) {
		Task task = new Task() {

			@Override
			public void onPost(Object result, int errorCode) {
				HashMap<String, ArrayList<RadioEntry>> map = (HashMap<String, ArrayList<RadioEntry>>) result;
				// doInBackound only ever returns null or a map holding both keys, so there is no
				// empty-map case to check here.
				if ((errorCode == 0) || (map == null)) {
					listener.onGetRadioType(null, 1);
				} else {
					listener.onGetRadioType(map, 0);
				}
			}

			@Override
			public Object doInBackound() {
				List<RadioCategory> radioTypes = mParseManager
						.fetchRadioCategorySync();
				// Stays null when no categories come back, which onPost reports as status 1.
				HashMap<String, ArrayList<RadioEntry>> radioMap = null;
				if ((radioTypes != null) && (radioTypes.size() > 0)) {
					radioMap = new HashMap<String, ArrayList<RadioEntry>>();
					// Only the first category is fetched; e.g. with three categories, the radios
					// of index 0 fill the map and the other two are ignored.
					RadioCategory radioCategory = radioTypes.get(0);
					List<OnlineRadio> radios = mParseManager
							.fetchRadioListsSync(radioCategory.getCategoryId());
					ArrayList<RadioEntry> nubiaRadioList = parseRadiolist(
							radios, radioCategory.getCategoryId());
					// both channel groups are filled with the radios of the first category
					radioMap.put("音乐人频道", nubiaRadioList);
					radioMap.put("公共频道", nubiaRadioList);
				}
				return radioMap;
			}
		};
		TaskManager.getInstance().submit(task);
		return task;
	}

	/**
	 * parse radio list
	 * 
	 * @param onlineRadio
	 * @param type
	 * @return the radio entries, or null if there are none
	 */
	private ArrayList<RadioEntry> parseRadiolist(List<OnlineRadio> onlineRadio,
			int type) {
		// Each OnlineRadio becomes one RadioEntry, tagged with the category id passed as type and
		// with its numeric id turned into a string. Image URLs are requested at seven square sizes
		// from 80 to 720 pixels. An empty or null input returns null rather than an empty list.
		ArrayList<RadioEntry> nubiaRadio = null;
		if (onlineRadio != null && onlineRadio.size() > 0) {
			nubiaRadio = new ArrayList<RadioEntry>();
			RadioEntry radio;
			for (OnlineRadio oRadio : onlineRadio) {
				radio = new RadioEntry();
				radio.mRadioName = oRadio.getRadioName();
				radio.mType = type;
				radio.mRadioId = String.valueOf(oRadio.getRadioId());
				radio.mImageUrl = oRadio.getRadioLogo();
				ImageUrlEntry imageUrlEntry = new ImageUrlEntry();
				imageUrlEntry.mImageUrl_80_80 = oRadio.getImageUrl(80);
				imageUrlEntry.mImageUrl_120_120 = oRadio.getImageUrl(120);
				imageUrlEntry.mImageUrl_220_220 = oRadio.getImageUrl(220);
				imageUrlEntry.mImageUrl_330_330 = oRadio.getImageUrl(330);
				imageUrlEntry.mImageUrl_400_400 = oRadio.getImageUrl(400);
				imageUrlEntry.mImageUrl_640_640 = oRadio.getImageUrl(640);
				imageUrlEntry.mImageUrl_720_720 = oRadio.getImageUrl(720);
				radio.mImageUrlEntry = imageUrlEntry;
				BeanLog.d(TAG, "nubiaRadio.mRadioName = " + radio.mRadioName
						+ "nubiaRadio.mType = " + radio.mType
						+ "nubiaRadio.mRadioId = " + radio.mRadioId);
				nubiaRadio.add(radio);
			}
		}

		return nubiaRadio;
	}

	@Override
	public void clean(INubiaRadioListener listener) {

	}

	@Override
	public Task getRadioAsync(final RadioEntry radioEntry, final int page,
			final int pageSize, final INubiaRadioListener listener) {

		Task task = new Task() {

			@Override
			public void onPost(Object result, int errorCode) {
				List<MusicEntry> list = (List<MusicEntry>) result;
				if (errorCode == 0 || null == list
						|| list.size() <= 0) {
					listener.onGetRadio(null, 1);
				} else {
					listener.onGetRadio(list, 0);
				}
			}

			@Override
			public Object doInBackound() {
				try {
					// Parses only to check the id: a non-numeric id such as "abc" returns null
					// here before any fetch, and onPost reports that as status 1.
					Long.valueOf(radioEntry.mRadioId);
				} catch (NumberFormatException e) {
					return null;
				}
				List<OnlineSong> onlineSongs = mParseManager
						.fetchRadioDetailSync(
								Integer.valueOf(radioEntry.mRadioId), pageSize);
				ArrayList<MusicEntry> musics = null;
				// Songs without permission info, or whose mAvailable is not 0, are dropped, so the
				// list can end up empty and onPost then reports status 1 even though songs came
				// back.
				if ((null != onlineSongs) && (onlineSongs.size() > 0)){
					musics = new ArrayList<MusicEntry>();
					MusicEntry music;
					for (int i = 0 ; i < onlineSongs.size() ; i ++ ){
						OnlineSong onlineSong = onlineSongs.get(i);
						music = new MusicEntry();
						PermissionInfoEntry permissInfoEntry = XiamiUtilsNew.getSongPermissionInfo(onlineSong);
						if (permissInfoEntry != null){
							if (permissInfoEntry.mAvailable == 0){
								music.mPermissEntry = permissInfoEntry;
								// The entry is added first and filled afterwards; the list holds
								// the same object, so the later assignments still appear in it.
								musics.add(music);
								music.mSongName = onlineSong.getSongName();
								music.mAlbumName = onlineSong.getAlbumName();
								music.mArtistName = onlineSong.getArtistName();
								music.mAlbumId = String.valueOf(onlineSong
										.getAlbumId());
								music.mArtistId = String.valueOf(onlineSong
										.getArtistId());
								music.mSongId = String.valueOf(onlineSong
										.getSongId());
								// mImageUrl uses the 100-pixel size, which is not one of the seven
								// sizes stored in mImageUrlEntry.
								music.mImageUrl = onlineSong.getImageUrl(100);
								music.mFileLink = onlineSong.getListenFile();
								music.mLrcLink = onlineSong.getLyric();
								ImageUrlEntry imageUrlEntry = new ImageUrlEntry();
								imageUrlEntry.mImageUrl_80_80 = onlineSong
										.getImageUrl(80);
								imageUrlEntry.mImageUrl_120_120 = onlineSong
										.getImageUrl(120);
								imageUrlEntry.mImageUrl_220_220 = onlineSong
										.getImageUrl(220);
								imageUrlEntry.mImageUrl_330_330 = onlineSong
										.getImageUrl(330);
								imageUrlEntry.mImageUrl_400_400 = onlineSong
										.getImageUrl(400);
								imageUrlEntry.mImageUrl_640_640 = onlineSong
										.getImageUrl(640);
								imageUrlEntry.mImageUrl_720_720 = onlineSong
										.getImageUrl(720);
								music.mImageUrlEntry = imageUrlEntry;
							}
						}
					}
				}
				return musics;
			}
		};
		TaskManager.getInstance().submit(task);
		return task;
	}

}
