/*
 * Builds the focus (banner) list. A background task fetches banners from the shared parse manager,
 * and convertFocusEntry turns each one into a FocusEntry with a numeric type code, an id, an image
 * URL and a description. onPost then reports the list, or a failure, to the listener. Descriptions
 * come from one extra synchronous detail lookup per album, artist or collect banner, and all of
 * these run inside doInBackound before anything is reported.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.sdk.data.FocusEntry;
import cn.dradaria.music.sdk.entities.Banner;
import cn.dradaria.music.sdk.entities.OnlineAlbum;
import cn.dradaria.music.sdk.entities.OnlineArtist;
import cn.dradaria.music.sdk.entities.OnlineCollect;
import cn.dradaria.music.util.BeanLog;

import java.util.ArrayList;
import java.util.List;

public class XiamiFocusManager extends NubiaFocusManager {

    private static final String TAG = "XiamiFocusManager";
    private static final String ALBUM = "album";
    private static final String ARTIST = "artist";
    private static final String COLLECT = "collect";
    private XiamiParseManager mXiamiParseManager;

    public XiamiFocusManager(Context context) {
        if (null == mXiamiParseManager) {
            mXiamiParseManager = XiamiParseManager.getInstance(context);
        }
    }

    @Override
    public Task getFocusList(Context context, final INubiaFocusListener listener) {
        Task task = new Task() {
            @Override
            public final Object doInBackound() {
                List<Banner> banners = mXiamiParseManager.fetchBannerSync();
                BeanLog.d(TAG, "getFocusList banners=" + banners);
                if (null != banners && banners.size() > 0) {
                    return convertFocusEntry(banners);
                }
                return null;
            }

            @Override
            public final void onPost(Object obj, int error) {
                // The result is null when no banners came back. In that case, or when error is 0
                // or the list is empty, the listener gets code 1 and null; otherwise it gets code
                // 0 and the list.
                ArrayList<FocusEntry> banners = (ArrayList<FocusEntry>) obj;
                if (error == 0 || banners == null
                        || banners.size() <= 0) {
                    listener.onGetFocusList(1, null);
                } else {
                    listener.onGetFocusList(0, banners);
                }
            }
        };
        TaskManager.getInstance().submit(task);
        return task;
    }

    @Override
    public void clean(INubiaFocusListener listener) {
    }

    private ArrayList<FocusEntry> convertFocusEntry(List<Banner> banners) {
        ArrayList<FocusEntry> entries = null;
        if (null != banners && banners.size() > 0) {
            entries = new ArrayList<FocusEntry>();
            for (Banner banner : banners) {
                FocusEntry entry = new FocusEntry();
                // Each source id must hold a type and an id separated by a colon, so "album:123"
                // gives type album and code 123. With no colon, the index 1 access throws.
                String[] sourceIds = banner.getSourceId().trim().split(":");
                String type = sourceIds[0];
                String sourceId = sourceIds[1];
                entry.mFocusType = convertFocusType(type);
                entry.mCode = sourceId;
                entry.mImageUrl = banner.getImageUrl();
                entry.mDescription = getFocusDescription(type, entry.mCode);
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Maps album to "2", artist to "1", collect to "3" and every other type to "4". Matching is
     * exact and case-sensitive, so "Album" falls through to "4".
     */
    private String convertFocusType(String type) {
        String convertType = "";
        if (type.equals(ALBUM)) {
            convertType = "2";
        } else if (type.equals(ARTIST)) {
            convertType = "1";
        } else if (type.equals(COLLECT)) {
            convertType = "3";
        } else {
            convertType = "4";
        }
        return convertType;
    }

    /**
     * Returns the album, artist or collect name for the code, or an empty string for other types
     * or when the lookup gives null. Artist codes must parse as int and collect codes as long, or
     * valueOf throws.
     */
    private String getFocusDescription(String type, String code) {
        String result = "";
        if (type.equals(ALBUM)) {
            OnlineAlbum album = mXiamiParseManager.getAlbumsDetailSync(code, false);
            if (null != album) {
                result = album.getAlbumName();
            }
        } else if (type.equals(ARTIST)) {
            OnlineArtist artist = mXiamiParseManager.fetchArtistDetailSync(Integer.valueOf(code),
                    false);
            if (null != artist) {
                result = artist.getArtistName();
            }
        } else if (type.equals(COLLECT)) {
            OnlineCollect collect = mXiamiParseManager.getCollectDetailSync(Long.valueOf(code),
                    false);
            if (null != collect) {
                result = collect.getCollectName();
            }
        }
        return result;
    }

}
