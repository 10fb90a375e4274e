/*
 * Looks up artwork for the image listener. getArtistAvatorAsync fetches an artist's detail by id
 * and returns the artist's logo URL. getMusicImageAsync searches songs by name, artist and album,
 * keeps the matches whose album and artist agree, and picks the first one with any image URL; when
 * the search results carry none, it falls back to a per-song detail lookup. Each of these methods
 * builds a Task, submits it to TaskManager and returns it, with doInBackound doing the lookups and
 * onPost calling the listener.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.entities.OnlineArtist;
import cn.dradaria.music.sdk.entities.OnlineSong;
import cn.dradaria.music.util.BeanLog;

import java.util.ArrayList;
import java.util.List;

public class XiamiImageAdapter extends NubiaImageAdapter {

    private final static String TAG = XiamiImageAdapter.class.getSimpleName();
    private XiamiParseManager mXiamiParseManager;

    public XiamiImageAdapter(Context context) {
        if (null == mXiamiParseManager) {
            mXiamiParseManager = XiamiParseManager.getInstance(context);
        }
    }

    @Override
    public Task getArtistAvatorAsync(Context context, String artist,
            final long artistId, final INubiaImageListener listener) {
        Task task = new Task() {

            @Override
            public final Object doInBackound() {
                // The long id is narrowed to int for the lookup. A null artist, or a null or empty
                // logo, yields null.
                OnlineArtist artist = mXiamiParseManager.fetchArtistDetailSync((int) artistId,
                        false);
                if (null != artist) {
                    String url = artist.getArtistLogo();
                    if (null != url && !TextUtils.isEmpty(url.toString())) {
                        return url;
                    }
                }
                return null;
            }

            @Override
            public final void onPost(Object obj, int error) {
                String url = (String) obj;
                // The listener gets null when error is 0 or no URL was found; otherwise it gets
                // the URL.
                if (error == 0 || url == null) {
                    listener.getArtistAvator(null);
                } else {
                    listener.getArtistAvator(url);
                }
            }

        };
        TaskManager.getInstance().submit(task);
        return task;
    }

    @Override
    public Task getMusicImageAsync(final Context context, long artistId,
            final String artistName, final String album, final String songName,
            final INubiaImageListener listener) {
        Task task = new Task() {
            @Override
            public final Object doInBackound() {
                // The song name is the search keyword, and the artist and album are passed along
                // to narrow the search.
                String keyword = songName;
                List<OnlineSong> songs = null;
                songs = mXiamiParseManager.findSongByNameSync(keyword,
                        artistName, album);
                ArrayList<MusicEntry> entries = XiamiUtilsNew.parseSongList(songs);
                ArrayList<MusicEntry> list = new ArrayList<MusicEntry>();
                MusicEntry musicEntry = null;
                if (null != entries && entries.size() > 0) {
                    // Only entries whose album and artist names equal the requested ones, ignoring
                    // case, are kept. Each entry's mAlbumName must be non-null here, or
                    // equalsIgnoreCase throws.
                    for (MusicEntry entry : entries) {
                        if (entry.mAlbumName.equalsIgnoreCase(album) && entry.mArtistName
                                .equalsIgnoreCase(artistName)) {
                            list.add(entry);
                        }
                    }
                }
                if (list.size() > 0) {
                    // First pass: take the first kept entry whose search result already has at
                    // least one non-empty image URL, of any size.
                    for (MusicEntry entry : list) {
                        if (null != entry.mImageUrlEntry) {
                            if (!TextUtils.isEmpty(entry.mImageUrlEntry.mImageUrl_720_720)
                                    || !TextUtils.isEmpty(entry.mImageUrlEntry.mImageUrl_640_640)
                                    || !TextUtils.isEmpty(entry.mImageUrlEntry.mImageUrl_400_400)
                                    || !TextUtils.isEmpty(entry.mImageUrlEntry.mImageUrl_330_330)
                                    || !TextUtils.isEmpty(entry.mImageUrlEntry.mImageUrl_220_220)
                                    || !TextUtils.isEmpty(entry.mImageUrlEntry.mImageUrl_120_120)
                                    || !TextUtils.isEmpty(entry.mImageUrlEntry.mImageUrl_80_80)) {
                                BeanLog.d(TAG, "getMusicImageAsync--1 entry" + entry.toString());
                                musicEntry = entry;
                                break;
                            }
                        }
                    }
                    if (null == musicEntry) {
                        // Fall back to fetching each song's details; keep only one that has an image
                        boolean found = false;
                        // Each kept entry's id must parse as a long. The detail lookup uses
                        // Quality.L, and only the parsed image URLs are checked.
                        for (MusicEntry entry : list) {
                            OnlineSong song = mXiamiParseManager.findSongByIdSync(
                                    Long.valueOf(entry.mSongId), OnlineSong.Quality.L);
                            musicEntry = XiamiUtilsNew.parseSong(song);
                            if (null != musicEntry && null != musicEntry.mImageUrlEntry) {
                                if (!TextUtils.isEmpty(musicEntry.mImageUrlEntry.mImageUrl_720_720)
                                        || !TextUtils.isEmpty(musicEntry.mImageUrlEntry
                                        .mImageUrl_640_640)
                                        || !TextUtils.isEmpty(musicEntry.mImageUrlEntry
                                        .mImageUrl_400_400)
                                        || !TextUtils.isEmpty(musicEntry.mImageUrlEntry
                                        .mImageUrl_330_330)
                                        || !TextUtils.isEmpty(musicEntry.mImageUrlEntry
                                        .mImageUrl_220_220)
                                        || !TextUtils.isEmpty(musicEntry.mImageUrlEntry
                                        .mImageUrl_120_120)
                                        || !TextUtils.isEmpty(musicEntry.mImageUrlEntry
                                        .mImageUrl_80_80)) {
                                    BeanLog.d(TAG, "getMusicImageAsync--2 entry" + musicEntry
                                            .toString());
                                    found = true;
                                    break;
                                }
                            }
                        }
                        // When no song had an image, musicEntry still holds the last parsed song.
                        // The flag is needed so that null is returned instead of that imageless
                        // entry.
                        if (!found) {
                            musicEntry = null;
                        }
                    }
                }
                BeanLog.d(TAG, "getMusicImageAsync entry=null");

                return musicEntry;
            }

            @Override
            public final void onPost(Object obj, int error) {
                MusicEntry musicEntry = (MusicEntry) obj;
                // An error of 0 or a null entry sends null to the listener. Otherwise the listener
                // gets the chosen entry, whose image URL fields hold the artwork.
                if (error == 0 || musicEntry == null) {
                    listener.getMusicImage(null);
                } else {
                    listener.getMusicImage(musicEntry);
                }
            }
        };
        TaskManager.getInstance().submit(task);
        return task;
    }

    @Override
    public Task getMusicImageAsync(Context context, String songId, INubiaImageListener listener) {
        return null;
    }

    @Override
    public void clean(INubiaImageListener listener) {
    }

}
