/*
 * Parses a list of songs from JSON in which the song array and the total count can appear under
 * several different keys, turning each array element into a Music. parse tries the keys in a fixed
 * order and stops looking once it finds an array. The count comes from whichever source matched
 * and falls back to the list length. calculateMemSize sums the type string, four for the count and
 * each song's own estimate.
 */
package cn.dradaria.music.externalutils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicList extends BaseObject {

    public int mCount;

    /**
     * Stays null until setItems or a successful parse assigns it, so addItem needs one of those to
     * have run first.
     */
    public List<Music> mItems;

    /**
     * parse never touches this field; only setType sets it.
     */
    private String mType;

    public void addItem(Music cat) {
        mItems.add(cat);
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public List<Music> getItems() {
        return mItems;
    }

    public void setItems(List<Music> list) {
        this.mItems = list;
    }

    public int getCount() {
        return mCount;
    }

    @Override
    public String toString() {
        return "MusicList [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mItems="
                + mItems + "]";
    }

    @Override
    public long calculateMemSize() {
        long size = 0;
        size += mType == null ? 0 : mType.length();
        // The four stands for the int mCount.
        size += 4;
        if (!CollectionUtil.isEmpty(mItems)) {
            for (Music music : mItems) {
                if (music != null) {
                    size += music.calculateMemSize();
                }
            }
        }
        return size;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        try {
            String count = jsonObject.optString("songnums");
            // A non-numeric songnums makes parseInt throw, and the outer catch swallows the
            // exception, leaving mItems unset.
            mCount = TextUtil.isEmpty(count) ? 0 : Integer.parseInt(count);
            JSONArray jsonArray = jsonObject.optJSONArray("songlist");
            if (jsonArray == null) {
                jsonArray = jsonObject.optJSONArray("result");
            }
            if (jsonArray == null) {
                jsonArray = jsonObject.optJSONArray("song_list");
            }
            // When taginfo is present it overrides the arrays found above. jsonObject now points
            // at taginfo, so every later lookup searches inside it rather than at the top level.
            if (jsonObject.has("taginfo")) {
                jsonObject = jsonObject.optJSONObject("taginfo");
                mCount = jsonObject.optInt("count");
                jsonArray = jsonObject.optJSONArray("songlist");
            }
            if (jsonArray == null) {
                // search billboard type
                Iterator<String> keys = jsonObject.keys();
                JSONObject billboard = null;
                // If several keys contain billboard, the one the iterator returns last is used.
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!TextUtil.isEmpty(key) && key.contains("billboard")) {
                        billboard = jsonObject.optJSONObject(key);
                    }
                }
                if (billboard != null) {
                    jsonArray = billboard.optJSONArray("song_list");
                }
            }
            if (jsonArray == null) {
                // getJSONObject and getJSONArray throw when result or its array is missing; the
                // exception is only printed, and the next fallback is tried.
                try {
                    jsonArray = jsonObject.getJSONObject("result").getJSONArray("songlist");
                    String total = jsonObject.optString("total");
                    mCount = TextUtil.isEmpty(total) ? 0 : Integer.parseInt(total);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (jsonArray == null) {
                try {
                    jsonArray = jsonObject.getJSONObject("result").getJSONArray("play_list");
                    String total = jsonObject.optString("total");
                    mCount = TextUtil.isEmpty(total) ? 0 : Integer.parseInt(total);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            List<Music> list = new JSONHelper<Music>().parseJSONArray(jsonArray, new Music());
            if ((mCount <= 0) && !CollectionUtil.isEmpty(list)) {
                // no count given, so use length of list as count.
                mCount = list.size();
            }
            setItems(list);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
