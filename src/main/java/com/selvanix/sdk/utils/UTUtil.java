/*
 * Records usage events. init passes the application, the channel ID from PackageInfo and the key
 * pair to b_2.a(). Each track method then builds a c_2.a event with a fixed event name and string
 * fields, and hands the built event to b_2.a().b().
 */
package com.selvanix.sdk.utils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.ut.mini.b_2;
import com.ut.mini.c_2;
import com.ut.mini.core.f.b;
import com.selvanix.sdk.PackageInfo;
import com.selvanix.sdk.entities.TrackSong;

public class UTUtil {


    public static final String MTOP_APPKEY = "YOUR_MTOP_APPKEY";
    public static final String MTOP_APPSECRET = "YOUR_MTOP_APPSECRET";

    /**
     * 初始化统计模块
     */
    public static void init(Application application) {
        b_2.a().c();

        b_2.a().d();
        b_2.a().a((Context) application);
        b_2.a().a(application);
        b_2.a().b(PackageInfo.CHANNEL_ID);
        b_2.a().a(new b(MTOP_APPKEY ,MTOP_APPSECRET));
        b_2.a().a("0.1.0");
    }

    /**
     * 埋点：下载音乐
     */
    public static void trackDownload(String songId, String source) {
        // The downloadmusic event carries the song ID and the download source as its two fields.
        c_2.a event = new c_2.a("downloadmusic");
        event.a("Download_ID", songId);
        event.a("DownloadMuiscType", source);
        b_2.a().b().a(event.a());
    }

    /**
     * 埋点：播放音乐
     */
    public static void trackPlay(TrackSong song, String playSource, long playTime) {
        // A null song is only logged and no event is sent; otherwise PlayType is "Local" or
        // "Online" depending on song.isLocal().
        if (song == null)
            Log.e("xiamisdk","trackPlay: song is null");
        else {
            c_2.a event = new c_2.a("playmusic");
            event.a(playTime);
            event.a("Play_ID", song.getSongId());
            event.a("play_songname", song.getSongName());
            event.a("play_artist", song.getArtistName());
            if (song.isLocal())
                event.a("PlayType", "Local");//加入"本地"这个字段
            else
                event.a("PlayType", "Online");
            event.a("PlayMusicType", playSource);
            b_2.a().b().a(event.a());
        }

    }

    /**
     * 用户唯一标识埋点
     */
    public static void trackUser(String uid) {
        // Sends a trackuser event with the given uid as its only field.
        c_2.a event = new c_2.a("trackuser");
        event.a("UserID",uid);
        b_2.a().b().a(event.a());
    }
}
