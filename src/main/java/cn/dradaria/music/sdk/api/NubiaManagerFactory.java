/*
 * Central factory and cache for the API managers. Each getInstance in the package calls
 * createManager with a type constant. The first object built for a type is stored in a static
 * SparseArray and returned to every later caller, except players, which are created fresh each
 * time. One lock on the factory class serializes all creation and lookup.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;
import android.util.SparseArray;

public class NubiaManagerFactory {
	/**
	 * Keyed by the type constants below. The map only grows, since nothing here removes entries.
	 */
	private static SparseArray<Object> map = new SparseArray<Object>();
	public static final int ALBUM_MANAGER = 0x1;
	public static final int ARTIST_MANAGER = 0x2;
	public static final int FOCUS_MANAGER = 0x3;
	public static final int LYRIC_MANAGER = 0x4;
	public static final int PLAYLIST_MANAGER = 0x5;
	public static final int RADIO_MANAGER = 0x6;
	public static final int SEARCH_MANAGER = 0x7;
	public static final int TOPLIST_MANAGER = 0x8;
	public static final int DOWNLOAD_MANAGER = 0x9;
	public static final int IMAGE_MANAGER = 0xa;
	public static final int LOCALPLAYER_MANAGER = 0xb;
	public static final int STREAMPLAYER_MANAGER = 0xc;
	public static final int OAUTH_MANAGER = 0xd;
	public static final int TOPIC_MANAGER = 0xe;
	public static final int HOTSONG_MANAGER = 0xf;
	public static final int WRITETAG_MANAGER = 0x10;
	public static final int HOTALBUM_MANAGER = 0x11;
	
	public static Object createManager(Context context, int type) {
		synchronized (NubiaManagerFactory.class) {
			// A cache hit returns the stored object without using context, so the manager keeps
			// the application context taken when it was first created.
			if (map != null && map.indexOfKey(type) >= 0) {
				return map.get(type);
			} else {
				Object manager = null;
				switch (type) {
				case ALBUM_MANAGER:
					manager = new XiamiAlbumManager(context.getApplicationContext());
					break;
				case ARTIST_MANAGER:
					manager = new XiamiArtistManager(context.getApplicationContext());
					break;
				case FOCUS_MANAGER:
					manager = new XiamiFocusManager(context.getApplicationContext());
					break;
				case LYRIC_MANAGER:
					manager = new XiamiLyricManager(context.getApplicationContext());
					break;
				case PLAYLIST_MANAGER:
					manager = new XiamiPlaylistManager(context.getApplicationContext());
					break;
				case RADIO_MANAGER:
					manager = new XiamiRadioManager(context.getApplicationContext());
					break;
				case SEARCH_MANAGER:
					manager = new XiamiSearchManager(context.getApplicationContext());
					break;
				case TOPLIST_MANAGER:
					manager = new XiamiToplistManager(context.getApplicationContext());
					break;	
				case DOWNLOAD_MANAGER:
					manager = new XiamiDownloadManager(context.getApplicationContext());
					break;	
				case IMAGE_MANAGER:
					manager = new XiamiImageAdapter(context.getApplicationContext());
					break;
				case LOCALPLAYER_MANAGER:
					// players are not cached; each call gets a new instance
					manager = new XiamiNubiaLocalPlayer(context.getApplicationContext());
					return manager;
				case STREAMPLAYER_MANAGER:
					manager = new XiamiNubiaStreamPlayer(context.getApplicationContext());
					return manager;
				// The OAuth and write-tag managers take no context. Every other case calls
				// context.getApplicationContext(), so context must be non-null for those types.
				case OAUTH_MANAGER:
					manager = new XiamiOAuthManager();
					break;
				case TOPIC_MANAGER:
					manager = new XiamiTopicManager(context.getApplicationContext());
					break;
				case HOTSONG_MANAGER:
					manager = new XiamiHotSongManager(context.getApplicationContext());
					break;
				case HOTALBUM_MANAGER:
					manager = new XiamiHotAlbumManager(context.getApplicationContext());
					break;
				case WRITETAG_MANAGER:
					manager = new XiamiWriteTagManager();
					break;	
				// An unknown type leaves manager null. That null is not cached and is returned, so
				// each getInstance turns it into an exception.
				default:
					break;
				}
				// Only cached types reach this line, because the player cases have already
				// returned.
				if (null != manager) {
					map.put(type, manager);
				}
				return manager;
			}
		}
	}
}
