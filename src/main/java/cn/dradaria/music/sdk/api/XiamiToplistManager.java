/*
 * Serves Xiami rank charts. Nine RankType values get the string ids "3" to "11" in a fixed order,
 * and getToplistType pairs those ids with display names from a string-array resource.
 * getTopListAsycn maps an id back to a RankType and fetches that chart's songs in a TaskManager
 * task. The listener gets status 0 with the list, or status 1 with null on a zero error code or a
 * null or empty list.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.entities.RankType;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class XiamiToplistManager extends NubiaToplistManager {
    private XiamiParseManager mParseManager;
    /**
     * Kept for reading the string-array resource in getToplistType.
     */
    private Context mContext;

    public XiamiToplistManager(Context context) {
        mContext = context;
        if (mParseManager == null) {
            mParseManager = XiamiParseManager.getInstance(context);
        }
    }

    @Override
    public Task getTopListAsycn(final String typeId, final String name,
                                int start, int pageSize, final ITopListListener listener) {
        Task task = new Task() {

            @Override
            public Object doInBackound() {
                // The id is parsed inside doInBackound, so a non-numeric typeId throws
                // NumberFormatException there rather than in the caller.
                RankType rankType = getRankTypeById(typeId);
                ArrayList<MusicEntry> list = XiamiUtilsNew.parseSongList(mParseManager.getRankSongsSync(rankType));
                return list;
            }

            @Override
            public void onPost(Object result, int errorCode) {
                ArrayList<MusicEntry> list = (ArrayList<MusicEntry>) result;
                if ((errorCode == 0) || (list == null) || (1 > list.size())) {
                    listener.onGetMusicEntry(null, name, 1);
                } else {
                    listener.onGetMusicEntry(list, name, 0);
                }
            }
        };
        TaskManager.getInstance().submit(task);
        return task;
    }

    @Override
    public LinkedHashMap<String, String> getToplistType(
            IGetTopTypeListener listener) {
        ArrayList<String> list = getList();
        String[] allType = mContext.getResources().getStringArray(R.array.top_type_list_xiami);
        LinkedHashMap<String, String> lists = new LinkedHashMap<String, String>();
        // Pairs ids and names by position and stops at the shorter array; e.g. with nine ids and
        // seven names, ids "10" and "11" get no entry. The LinkedHashMap keeps the ids in list
        // order.
        for (int i = 0; i < list.size() && i < allType.length; i++) {
            lists.put(list.get(i), allType[i]);
        }
        return lists;
    }

    @Override
    public ArrayList<String> getTypeList(IGetTopTypeListener listener) {
        return getList();
    }

    private ArrayList<String> getList() {
        ArrayList<RankEntry> rankList = convertRankType();
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < rankList.size(); i++) {
            list.add(rankList.get(i).typeId);
        }
        return list;
    }

    private ArrayList<RankType> getRankTypeList() {
        ArrayList<RankType> list = new ArrayList<RankType>();
        list.add(RankType.music_all);
        list.add(RankType.newmusic_all);
        list.add(RankType.music_original);
        list.add(RankType.hito);
        list.add(RankType.jingge);
        list.add(RankType.uk);
        list.add(RankType.billboard);
        list.add(RankType.oricon);
        list.add(RankType.mnet);
        return list;
    }

    /**
     * Links one chart's string id to its RankType; instances are built only by convertRankType.
     */
    final class RankEntry {
        String typeId;
        RankType rankType;
    }

    private ArrayList<RankEntry> convertRankType() {
        ArrayList<RankEntry> rankList = new ArrayList<RankEntry>();
        ArrayList<RankType> list = getRankTypeList();
        for (int i = 0; i < list.size(); i++) {
            RankEntry rankEntry = new RankEntry();
            // Evaluated left to right, so the integer sum comes before the string concatenation:
            // index 0 (music_all) gets "3" and index 8 (mnet) gets "11", not "03" or "83".
            rankEntry.typeId = i + 3 + "";
            rankEntry.rankType = list.get(i);
            rankList.add(rankEntry);
        }
        return rankList;
    }

    private RankType getRankTypeById(String typeId) {
        // Ids outside 3 to 11 match no case and keep this default; e.g. "12" gives oricon.
        RankType rankType = RankType.oricon;
        switch (Integer.valueOf(typeId)) {
            case 3:
                rankType = RankType.music_all;
                break;
            case 4:
                rankType = RankType.newmusic_all;
                break;
            case 5:
                rankType = RankType.music_original;
                break;
            case 6:
                rankType = RankType.oricon;
                break;
            case 7:
                rankType = RankType.jingge;
                break;
            case 8:
                rankType = RankType.billboard;
                break;
            case 9:
                rankType = RankType.hito;
                break;
            case 10:
                rankType = RankType.mnet;
                break;
            case 11:
                rankType = RankType.uk;
                break;
        }
        return rankType;
    }

}
