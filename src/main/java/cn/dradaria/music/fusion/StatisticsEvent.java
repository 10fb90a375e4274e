/*
 * Wraps the Umeng MobclickAgent analytics calls behind one switch and holds string names for
 * events and their attribute values. Each static method passes its arguments unchanged to the
 * MobclickAgent method of the same name, but only while UMENG_OPEN is true; otherwise it does
 * nothing. The constants are plain strings with no logic attached, and none of the methods here
 * refers to them.
 */
package cn.dradaria.music.fusion;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Has no instance state; everything is static, so one UMENG_OPEN setting governs every caller in
 * the process.
 */
public class StatisticsEvent {

    /**
     * These key strings stand apart from the EVENT_ names below; no method here ties a key to a
     * particular event.
     */
    public static final String KEY_ALBUM_NET = "album_detail_net";
    public static final String KEY_PLAYLIST_NET = "playlist_detail_net";
    public static final String KEY_PLAYLIST_LOCAL = "playlist_detail_local";
    public static final String KEY_TOPLIST_NET = "toplist_detail_net";
    public static final String KEY_HOTSONG_NET = "hotsong_net";
    public static final String KEY_MINIBAR_OPEN = "minibar_open";

    /**
     * Both minibar values hold the same string "open", so an attribute built from either one
     * reaches MobclickAgent identical.
     */
    public static final String VALUE_MINIBAR_PLAYALL = "open";
    public static final String VALUE_MINIBAR_OPEN = "open";

    /**
     * Each KEY_ here has the same text as the EVENT_ with the same suffix below, so the two sets
     * are equal as strings; the caller decides which is passed as the event id and which as a map
     * key.
     */
    public static final String KEY_COSMOS = "cosmos";
    public static final String KEY_SEARCH = "search";
    public static final String KEY_SCAN = "scan";
    public static final String KEY_UPGRADE = "upgrade";
    public static final String KEY_MINIBAR = "minibar";

    public static final String EVENT_COSMOS = "cosmos";
    public static final String EVENT_SEARCH = "search";
    public static final String EVENT_SCAN = "scan";
    public static final String EVENT_UPGRADE = "upgrade";
    public static final String EVENT_MINIBAR = "minibar";

    // Main page
    public final static String VALUE_MUSICINFO = "musicInfo";
    // find-->playlist
    public final static String VALUE_RECOMMEND_HOT = "hotsongs";
    public final static String VALUE_RECOMMEND_PLAYLIST = "playlist";
    public final static String VALUE_RECOMMEND_RADIO = "radio";

    // My-->Setting
    public final static String VALUE_MAIN_SETTING = "setting";
    public final static String VALUE_AUDIOEFFECT = "audio_effect";
    public final static String VALUE_TIMEER_CLOSE = "timer_close";
    public final static String VALUE_ABOUT_APP = "about_app";
    public final static String VALUE_EXIT_APP = "exit_app";
    // Play Manager
    public final static String VALUE_PLAY_MANAGER = "play_manager";
    public final static String VALUE_ADD_PLAYING = "add_to_playing";

    // Playing-List
    public final static String VALUE_CLEAR_PLAYING_LIST = "clear_playing_list";
    public final static String VALUE_ADD_PLAYLIST = "add_to_playlist";

    // Download- Manager
    public final static String VALUE_MYMUSIC_DOWNLOAD_MANAGER = "download_manager";
    public final static String VALUE_DOWNLOAD_ALL = "download_all";
    public final static String VALUE_ALL_DOWNLOADING_PAUSE = "pause_all_downloading";
    public final static String VALUE_CLEAR_DOWNLOADED_HISTORY = "clear_downloaded_history";
    public final static String VALUE_CLEAR_DOWNLOADING_LIST = "clear_downloading_list";
    public final static String VALUE_DOWNLOADING_PAUSE = "pause_downloading";
    public final static String VALUE_DOWNLOADING_DELETE = "delete_downloading";

    // My-Playing page
    public final static String VALUE_PLAYPAGE_LYRIC_TAB = "lyric_tab";
    public final static String VALUE_PLAYPAGE_ALBUM_TAB = "album_tab";
    public final static String VALUE_ADJUST_LYRIC = "adjust_lyric";
    public final static String VALUE_SEARCH_LYRIC = "search_lyric";

    // Playing-List page

    public final static String VALUE_CLEAR_PLAYING_HISTORY = "clear_playing_history";
    // Main Tab
    public final static String VALUE_MAIN_TAB_COSMOS = "tab_cosmos";
    public final static String VALUE_MAIN_TAB_FIND = "tab_find";

    // Find Tab Category
    public final static String VALUE_FINDCATEGORY_RECOMMEND_TAB = "find_recommend_tab";
    public final static String VALUE_FINDCATEGORY_FOCUS_CLICK = "focus_click";
    public final static String VALUE_FINDCATEGORY_PLAYLIST_TAB = "find_playlist_tab";
    public final static String VALUE_FINDCATEGORY_ARTIST_TAB = "find_artist_tab";
    public final static String VALUE_FINDCATEGORY_TOPLIST_TAB = "find_toplist_tab";

    // My-Category Tab

    public final static String VALUE_MYCATEGORY_PLAYLIST_TAB = "my_playlist_tab";
    public final static String VALUE_MYCATEGORY_ALBUM_TAB = "my_album_tab";
    public final static String VALUE_MYCATEGORY_ARTIST_TAB = "my_artist_tab";
    public final static String VALUE_MYCATEGORY_MUSIC_TAB = "my_music_tab";
    public final static String VALUE_MYCATEGORY_SORT_LETTER = "sort_by_letter";
    public final static String VALUE_MYCATEGORY_SORT_TIME = "sort_by_time";
    
    // Artist Category tab
    public final static String VALUE_ARTISTCATEGORY_MALE = "male_tab";
    public final static String VALUE_ARTISTCATEGORY_FEMALE = "female_tab";
    public final static String VALUE_ARTISTCATEGORY_GROUP = "group_table";
    
    // PlayingList

    public final static String VALUE_PLAYING_LIST_TAB = "playing_list_tab";
    public final static String VALUE_DOWNLOADING_LIST_TAB = "downloading_list_tab";
    public final static String VALUE_DOWNLOADED_HISTORY_TAB = "downloaded_history_tab";
    public final static String VALUE_PLAY_HISTORY_TAB = "play_history_tab";

    // MiniBar:

    public static final String VALUE_PRE = "pre";
    public static final String VALUE_NEXT = "next";
    public static final String VALUE_PLAY_PAUSE = "play_pause";

    // Option Menu
    public final static String VALUE_NEW_PLAYLIST = "new_playlist";
    public final static String VALUE_FAV_PLAYLIST = "fav_playlist";
    public final static String VALUE_RENAME_PLAYLIST = "rename_playlist";
    public final static String VALUE_SHARE_PLAYLIST = "share_playlist";
    public final static String VALUE_DELETE_PLAYLIST = "delete_playlist";
    public final static String VALUE_DOWNLOAD_MUSIC = "download_music";
    public final static String VALUE_DELETE_MUSIC = "delete_music";
    public final static String VALUE_SHARE_MUSIC = "share_music";
    public final static String VALUE_FAVORITE_MUSIC = "fav_music";
    public final static String VALUE_COSMOS_UPDATE = "cosmos_update";
    
    // Share, favorite and delete
    public final static String VALUE_SHARE_ALBUM = "share_album";
    public final static String VALUE_FAVORITE_ALBUM = "fav_album";
    public final static String VALUE_SHARE_ARTIST = "share_artist";
    public final static String VALUE_DELETE_ALBUM = "delete_album";
    public final static String VALUE_DELETE_ARTIST = "delete_artist";
    
    // TOP List and Hot Song option
    public final static String VALUE_SHARE_TOPLIST = "share_toplist";
    public final static String VALUE_PLAYALL = "play_all";
    public final static String VALUE_PLAYHOT = "play_hot_songs";
    
    // Playing list  replace with hot songs
    public final static String VALUE_REPLACE_PLAYING = "replace_playing";

    // Mode
    public static final String VALUE_MODE_SINGLE_REPEAT = "single_repeat";
    public static final String VALUE_MODE_ALL_REPEAT = "all_repeat";
    public static final String VALUE_MODE_SHUFFLE = "shuffle";
    public static final String VALUE_SET_RINGTONE = "set_ringtone";
    public static final String VALUE_PLAYLIST_ADD_MUSIC = "playlist_add_music";

    
    /**
     * Public, static and not final, so any code can switch analytics off at runtime. The change
     * applies from the next call to any method here, and calls made while it is false are dropped,
     * not queued.
     */
    public static boolean UMENG_OPEN = true;

    /**
     * Sends event with the map entries as its attributes; while UMENG_OPEN is false neither
     * argument is read.
     */
    public static void onEvent(Context context, String event, HashMap<String, String> map) {
        if (UMENG_OPEN) {
            MobclickAgent.onEvent(context, event, map);
        }
    }

    /**
     * Overload without attributes; the key argument goes through as the event id itself.
     */
    public static void onEvent(Context context, String key) {
        if (UMENG_OPEN) {
            MobclickAgent.onEvent(context, key);
        }
    }

    /**
     * Used with onPause as a pair; if UMENG_OPEN changes between the two calls, only one of the
     * pair reaches MobclickAgent.
     */
    public static void onResume(Context context) {
        if (UMENG_OPEN) {
            MobclickAgent.onResume(context);
        }
    }

    public static void onPause(Context context) {
        if (UMENG_OPEN) {
            MobclickAgent.onPause(context);
        }
    }

    /**
     * The two page calls are forwarded separately and match up only by this tag string, so
     * onPageEnd needs the same tag that was given here.
     */
    public static void onPageStart(String tag) {
        if (UMENG_OPEN) {
            MobclickAgent.onPageStart(tag);
        }
    }

    public static void onPageEnd(String tag) {
        if (UMENG_OPEN) {
            MobclickAgent.onPageEnd(tag);
        }
    }

    /**
     * Passes the context unchanged; like every method here it is a no-op while UMENG_OPEN is
     * false.
     */
    public static void onKillProcess(Context context) {
        if (UMENG_OPEN) {
            MobclickAgent.onKillProcess(context);
        }
    }

    /**
     * Forwards the request for MobclickAgent's online configuration; nothing comes back to the
     * caller.
     */
    public static void updateOnlineConfig(Context context) {
        if (UMENG_OPEN) {
            MobclickAgent.updateOnlineConfig(context);
        }
    }

    /**
     * The flag named disable goes through as is, with no inversion, to openActivityDurationTrack.
     */
    public static void openActivityDurationTrack(boolean disable) {
        if (UMENG_OPEN) {
            MobclickAgent.openActivityDurationTrack(disable);
        }
    }
}
