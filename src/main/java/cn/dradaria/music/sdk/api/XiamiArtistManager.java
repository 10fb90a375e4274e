/*
 * Artist service built on the shared parse manager. Each asynchronous method wraps one fetch in an
 * anonymous Task, submits it to the TaskManager singleton and returns it for cancellation.
 * doInBackound runs the fetch, and any conversion to ArtistEntry, AlbumEntry or MusicEntry, on a
 * pool thread. onPost then maps the result to the listener on the Task handler's thread: status 0
 * for success, status 1 for timeout or empty data. getArtistAreaType returns a fixed, cached table
 * of region categories whose type strings feed getArtistInArea.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;
import android.util.Pair;

import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.ArtistAreaType;
import cn.dradaria.music.sdk.data.ArtistEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.entities.ArtistRegion;
import cn.dradaria.music.sdk.entities.OnlineAlbum;
import cn.dradaria.music.sdk.entities.OnlineAlbumlist;
import cn.dradaria.music.sdk.entities.OnlineArtist;
import cn.dradaria.music.sdk.entities.OnlineArtistlist;
import cn.dradaria.music.util.BeanLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class XiamiArtistManager extends NubiaArtistManager {

    private static String TAG = "XiamiArtistManager";
    private XiamiParseManager mParseManager;
    /**
     * Built on the first request and then returned as the same instance, so any change a caller
     * makes to it shows up in later calls.
     */
    private LinkedHashMap<String, ArrayList<ArtistAreaType>> mArtistType;

    public XiamiArtistManager(Context context) {
        if (mParseManager == null) {
            mParseManager = XiamiParseManager.getInstance(context);
        }
    }

    @Override
    public void clean(INubiaArtistListener listener) {
    }

    @Override
    public Task getArtistInfoAsync(final Context context, final String artistName, final INubiaArtistListener listener) {
        Task task = new Task() {

            @Override
            public void onPost(Object obj, int resultState) {
                ArtistEntry artistEntry = (ArtistEntry) obj;
                // A timeout and a failed name match are reported alike, as status 1 with a null
                // entry.
                if (resultState == RESULT_TIME_OUT || artistEntry == null ) {
                    listener.onGetArtistInfo(1, null);
                } else {
                    listener.onGetArtistInfo(0, artistEntry);
                }
            }

            @Override
            public Object doInBackound() {
                // Requests page 1 with a page size of 10, so an exact match that falls outside
                // that page is not found.
                Pair<OnlineArtistlist, List<OnlineArtist>> onlineArtistPair = mParseManager.searchArtistsSync(artistName, 10, 1);
                // The cast requires the search to return an ArrayList as the second element.
                ArrayList<OnlineArtist> artistList = (ArrayList<OnlineArtist>) onlineArtistPair.second;
                OnlineArtist onlineArtist = null;
                // 只取名字完全一致的歌手
                for (OnlineArtist oa : artistList) {
                    // Case-sensitive exact match, first hit wins. For results "A Band" then "A", a
                    // search for "A" takes the second; a search for "a" takes neither and yields
                    // null.
                    if (oa.getArtistName().equals(artistName)) {
                        onlineArtist = oa;
                        break;
                    }
                }
                if (onlineArtist == null) {
                    return null;
                }
                return XiamiUtilsNew.parseArtist(onlineArtist);
            }
        };
        // Cancelling the returned task before its result is posted suppresses the listener call
        // entirely.
        TaskManager.getInstance().submit(task);
        return task;
    }

    @Override
    public Task getArtistInfotAsync(final Context context, final int artistId, final INubiaArtistListener listener) {
        Task task = new Task() {

            @Override
            public void onPost(Object obj, int resultState) {
                ArtistEntry artistEntry = (ArtistEntry) obj;
                if (resultState == RESULT_TIME_OUT || artistEntry == null ) {
                    listener.onGetArtistInfo(1, null);
                } else {
                    listener.onGetArtistInfo(0, artistEntry);
                }
            }

            @Override
            public Object doInBackound() {
                // Looks up by numeric id, so no name matching is needed; a null detail becomes a
                // failure report.
                OnlineArtist onlineArtist = mParseManager.fetchArtistDetailSync(artistId, false);
                if (onlineArtist == null) {
                    return null;
                }
                return XiamiUtilsNew.parseArtist(onlineArtist);
            }
        };
        TaskManager.getInstance().submit(task);
        return task;
    }

    @Override
    public Task getArtistAlbumListAsync(final Context context, final String artistId, final int pageSize,
            final int pageNo, final INubiaArtistListener listener) {
        Task task = new Task() {

            @Override
            public void onPost(Object obj, int resultState) {
                // The raw pair crosses threads, and the conversion to AlbumEntry happens here, on
                // the handler's thread.
                Pair<OnlineAlbumlist, List<OnlineAlbum>> pair = (Pair<OnlineAlbumlist, List<OnlineAlbum>>) obj;
                ArrayList<AlbumEntry> mArrayList = null;

                // A total of zero or less counts as failure even when the request itself worked.
                // On success the count is the album total from the list header, not the size of
                // this page. Example: a total of 25 with pageSize 10 reports 25 for every page.
                if (resultState == RESULT_TIME_OUT || pair == null
                        || pair.first.getTotal() <= 0) {
                    listener.onGetArtistAlbumList(1, mArrayList, 0);
                } else {
                    mArrayList = XiamiUtilsNew.parseAlbumList((ArrayList<OnlineAlbum>) pair.second);
                    listener.onGetArtistAlbumList(0, mArrayList, pair.first.getTotal());
                }

            }

            @Override
            public Object doInBackound() {
                Pair<OnlineAlbumlist, List<OnlineAlbum>> pair = mParseManager.fetchAlbumsByArtistIdSync(artistId, pageSize, pageNo);
                return pair;
            }
        };
        TaskManager.getInstance().submit(task);
        return task;
    }

    @Override
    public Task getHostArtistListAsync(final Context context, final int pageNo, final int pageSize, final INubiaArtistListener listener) {
        Task task = new Task() {

            @Override
            public void onPost(Object obj, int resultState) {

                ArrayList<ArtistEntry> mArrayList = (ArrayList<ArtistEntry>) obj;

                // An empty list is reported the same way as a timeout, as status 1 with null.
                if (resultState == RESULT_TIME_OUT || mArrayList == null
                        || mArrayList.size() <= 0) {
                    listener.onGetHostArtistList(1, null);
                } else {
                    listener.onGetHostArtistList(0, mArrayList);
                }

            }

            @Override
            public Object doInBackound() {
                // Converted to ArtistEntry on the pool thread, so onPost only checks the result
                // for null and size.
                List<OnlineArtist> pair = mParseManager.getHotArtistsSync(pageSize);

                return XiamiUtilsNew.parseArtistList(pair);
            }
        };
        TaskManager.getInstance().submit(task);
        return task;
    }

    @Override
    public Task getArtistMusicListAsync(final Context context, final String artistId, final int pageNo, final int pageSize, final INubiaArtistListener listener) {
        Task task = new Task() {

            @Override
            public void onPost(Object obj, int resultState) {
                ArrayList<MusicEntry> mArrayList = (ArrayList<MusicEntry>) obj;
                // The count is the size of the filtered list, unlike the album list, which reports
                // the server total. A page whose songs are all filtered out reports failure.
                if (resultState == RESULT_TIME_OUT || mArrayList == null || mArrayList.size() <= 0) {
                    listener.onGetArtistMusicList(1, null, 0);
                }else {
                    listener.onGetArtistMusicList(0, mArrayList, mArrayList.size());
                }
            }

            @Override
            public Object doInBackound() {
                // Unlike fetchAlbumsByArtistIdSync, this fetch takes pageNo before pageSize. Songs
                // are converted first and then passed through filterUnavailableSongs, whose output
                // is what onPost counts.
                return  XiamiUtilsNew.filterUnavailableSongs(XiamiUtilsNew.parseSongList(
                        mParseManager.fetchSongsByArtistIdSync(artistId, pageNo, pageSize)));
            }
        };
        TaskManager.getInstance().submit(task);
        return task;
    }

    @Override
    public LinkedHashMap<String, ArrayList<ArtistAreaType>> getArtistAreaType() {
        // Keys go in in display order, which LinkedHashMap keeps for iteration. Each region group
        // lists male singers, female singers, then bands.
        if (mArtistType == null) {
            mArtistType = new LinkedHashMap<String, ArrayList<ArtistAreaType>>();

            ArrayList<ArtistAreaType> list1 = new ArrayList<ArtistAreaType>();
            ArtistAreaType aat1 = new ArtistAreaType();
            ArtistAreaType aat2 = new ArtistAreaType();
            ArtistAreaType aat3 = new ArtistAreaType();
            // mType holds the ArtistRegion constant as a string for getArtistInArea to parse back;
            // mName is the human-readable label.
            aat1.mType = ArtistRegion.chinese_M.toString();
            aat1.mName = "华语男歌手";

            aat2.mType = ArtistRegion.chinese_F.toString();
            aat2.mName = "华语女歌手";

            aat3.mType = ArtistRegion.chinese_B.toString();
            aat3.mName = "华语乐队组合";

            list1.add(aat1);
            list1.add(aat2);
            list1.add(aat3);

            ArrayList<ArtistAreaType> list2 = new ArrayList<ArtistAreaType>();
            ArtistAreaType aat4 = new ArtistAreaType();
            ArtistAreaType aat5 = new ArtistAreaType();
            ArtistAreaType aat6 = new ArtistAreaType();
            aat4.mType = ArtistRegion.english_M.toString();
            aat4.mName = "欧美男歌手";

            aat5.mType = ArtistRegion.english_F.toString();
            aat5.mName = "欧美女歌手";

            aat6.mType = ArtistRegion.english_B.toString();
            aat6.mName = "欧美乐队组合";

            list2.add(aat4);
            list2.add(aat5);
            list2.add(aat6);

            ArrayList<ArtistAreaType> list3 = new ArrayList<ArtistAreaType>();
            ArtistAreaType aat7 = new ArtistAreaType();
            ArtistAreaType aat8 = new ArtistAreaType();
            ArtistAreaType aat9 = new ArtistAreaType();
            aat7.mType = ArtistRegion.korea_M.toString();
            aat7.mName = "韩国男歌手";

            aat8.mType = ArtistRegion.korea_F.toString();
            aat8.mName = "韩国女歌手";

            aat9.mType = ArtistRegion.korea_B.toString();
            aat9.mName = "韩国乐队组合";

            list3.add(aat7);
            list3.add(aat8);
            list3.add(aat9);

            ArrayList<ArtistAreaType> list4 = new ArrayList<ArtistAreaType>();
            ArtistAreaType aat10 = new ArtistAreaType();
            ArtistAreaType aat11 = new ArtistAreaType();
            ArtistAreaType aat12 = new ArtistAreaType();
            aat10.mType = ArtistRegion.japanese_M.toString();
            aat10.mName = "日本男歌手";

            aat11.mType = ArtistRegion.japanese_F.toString();
            aat11.mName = "日本女歌手";

            aat12.mType = ArtistRegion.japanese_B.toString();
            aat12.mName = "日本乐队组合";

            list4.add(aat10);
            list4.add(aat11);
            list4.add(aat12);

            ArrayList<ArtistAreaType> list5 = new ArrayList<ArtistAreaType>();
            ArtistAreaType aat13 = new ArtistAreaType();
            aat13.mType = ArtistRegion.musician.toString();
            aat13.mName = "其他歌手";

            list5.add(aat13);
            mArtistType.put("华语", list1);
            mArtistType.put("欧美", list2);
            mArtistType.put("韩国", list3);
            mArtistType.put("日本", list4);

        }
        return mArtistType;
    }

    @Override
    public Task getArtistInArea(final Context context, final int pageNo, final int pageSize,
            final String artistAreaType, final String method, final INubiaArtistListener listener) {
        Task task = new Task() {

            @SuppressWarnings("unchecked")
            @Override
            public void onPost(Object arg0, int state) {
                // doInBackound returns either null or a map holding the artist list header and the
                // converted entries.
                OnlineArtistlist artistBook = null;
                ArrayList<ArtistEntry> artistEntry = null;

                HashMap<String, Object> taskUIResult = (HashMap<String, Object>) arg0;
                if (taskUIResult != null) {
                    artistBook = (OnlineArtistlist) taskUIResult.get("artistBook");
                    artistEntry = (ArrayList<ArtistEntry>) taskUIResult.get("artistEntry");
                }

                // Failure covers a timeout, a null map, an empty entry list and a missing header.
                // Success passes artistAreaType back with the header's total. Example: a total of
                // 120 with pageSize 20 reports 120, not 20.
                if (state == Task.RESULT_TIME_OUT || taskUIResult == null
                        || artistEntry.size() <= 0 || artistBook == null) {
                    listener.onGetArtistListInArea(1, artistAreaType, null, 0);
                } else {
                    listener.onGetArtistListInArea(0, artistAreaType, artistEntry,
                            artistBook.getTotal());
                }

            }

            @Override
            public Object doInBackound() {
                BeanLog.d(TAG, "doInBackound() fetchArtistBook pageSize=" + pageSize + ", pageNo = " + pageNo + ", artistAreaType = " + artistAreaType);
                // ArtistRegion.valueOf needs an exact constant name, so artistAreaType should come
                // from an mType in getArtistAreaType. An unknown name throws
                // IllegalArgumentException and null throws NullPointerException, both on the pool
                // thread.
                Pair<OnlineArtistlist, List<OnlineArtist>> list = mParseManager.fetchArtistBookSync(ArtistRegion.valueOf(artistAreaType), pageSize,
                        pageNo);
                ArrayList<ArtistEntry> artistEntry = null;
                if (list != null) {
                    OnlineArtistlist artistBook = list.first;
                    List<OnlineArtist> artistList = list.second;
                    // A header total below one falls through to null, so onPost reports failure.
                    if (artistBook != null && artistBook.getTotal() >= 1) {
                        // The method value "quicksort" selects parseArtistListForQuickSort; any
                        // other value, or null, uses the plain conversion.
                        if (method != null && method.equals("quicksort")) {
                            artistEntry = XiamiUtilsNew.parseArtistListForQuickSort(artistList);
                        } else {
                            artistEntry = XiamiUtilsNew.parseArtistList(artistList);
                        }

                        // The header and the entries travel together in one map because onPost
                        // needs the total as well as the list.
                        HashMap<String, Object> taskUIResult = new HashMap<String, Object>();
                        taskUIResult.put("artistBook", artistBook);
                        taskUIResult.put("artistEntry", artistEntry);
                        BeanLog.d(TAG, "doInBackound() return al.size()=" + artistEntry.size());
                        return taskUIResult;
                    }
                }
                return null;
            }
        };
        TaskManager.getInstance().submit(task);
        return task;
    }

}
