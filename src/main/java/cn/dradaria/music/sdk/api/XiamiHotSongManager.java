/*
 * Loads recommended songs. A background task requests ten recommendations from the shared parse
 * manager and keeps the song list from the returned pair. convertEntry maps each song to a
 * MusicEntry with string ids, image URLs at fixed sizes and permission info, and onPost then
 * reports the list to the listener with a status code.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;
import android.util.Pair;

import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.entities.HotSonglist;
import cn.dradaria.music.sdk.entities.OnlineSong;
import cn.dradaria.music.util.BeanLog;

import java.util.ArrayList;
import java.util.List;

public class XiamiHotSongManager extends NubiaHotSongManager {

    private static final String TAG = "XiamiHotSongManager";

    private XiamiParseManager mParseManager;

    public XiamiHotSongManager(Context context) {
        if (null == mParseManager) {
            mParseManager = XiamiParseManager.getInstance(context);
        }
    }

    @Override
    public Task getRecommendSongsSync(final IHotSongListener listener) {
        Task task = new Task() {
            @Override
            public final Object doInBackound() {
                Pair<HotSonglist, List<OnlineSong>> pair = mParseManager.getRecommendSongsSync(10);
                if (null != pair) {
                    List<OnlineSong> songs = pair.second;
                    if (null != songs && songs.size() > 0) {
                        return convertEntry(songs);
                    }
                }
                return null;
            }

            @Override
            public final void onPost(Object obj, int error) {
                ArrayList<MusicEntry> results = (ArrayList<MusicEntry>) obj;
                // Code 1 goes out when error is 0 or the list is null or empty. results is passed
                // on as is, so the listener may receive null. Code 0 always carries a non-empty
                // list.
                if (error == 0 || results == null
                        || results.size() <= 0) {
                    BeanLog.d(TAG, "onPost, error,debug");
                    listener.onGetMusicEntry(results, 1);
                } else {
                    BeanLog.d(TAG, "onPost, OK,debug");
                    listener.onGetMusicEntry(results, 0);
                }
            }
        };
        TaskManager.getInstance().submit(task);
        return task;
    }

    private List<MusicEntry> convertEntry(List<OnlineSong> songs) {
        List<MusicEntry> result = new ArrayList<MusicEntry>();
        for (OnlineSong song : songs) {
            MusicEntry entry = new MusicEntry();
            // Numeric ids become strings by concatenation with an empty string; for example, album
            // id 42 becomes "42".
            entry.mAlbumId = "" + song.getAlbumId();
            entry.mAlbumName = song.getAlbumName();
            entry.mArtistId = "" + song.getArtistId();
            entry.mArtistName = song.getArtistName();
            // The main image uses the 720 size, which is the same URL that is stored in
            // mImageUrl_720_720 below.
            entry.mImageUrl = song.getImageUrl(720);
            entry.mSongId = "" + song.getSongId();
            entry.mSongName = song.getSongName();
            // Stores one URL per fixed size from 80 to 720, so consumers can pick a size without
            // another lookup.
            ImageUrlEntry imageUrlEntry = new ImageUrlEntry();
            imageUrlEntry.mImageUrl_80_80 = song.getImageUrl(80);
            imageUrlEntry.mImageUrl_120_120 = song.getImageUrl(120);
            imageUrlEntry.mImageUrl_220_220 = song.getImageUrl(220);
            imageUrlEntry.mImageUrl_330_330 = song.getImageUrl(330);
            imageUrlEntry.mImageUrl_400_400 = song.getImageUrl(400);
            imageUrlEntry.mImageUrl_640_640 = song.getImageUrl(640);
            imageUrlEntry.mImageUrl_720_720 = song.getImageUrl(720);
            entry.mImageUrlEntry = imageUrlEntry;

            entry.mPermissEntry = XiamiUtilsNew.getSongPermissionInfo(song);
            result.add(entry);
        }
        return result;
    }

}
