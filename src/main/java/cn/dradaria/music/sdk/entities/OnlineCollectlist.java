/*
 * Gson target for one page of collection results: the total count, the more flag, and the collects
 * key kept as a raw JsonElement for callers to convert. toString calls toString on mCollects, so
 * it expects the collects key in the JSON.
 */
package cn.dradaria.music.sdk.entities;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnlineCollectlist implements Serializable {

    @SerializedName("total")
    private int mTotal;
    
    /**
     * Read from the more key, and false when the key is missing.
     */
    @SerializedName("more")
    private boolean mHasMore;
    
    @SerializedName("collects")
    private JsonElement mCollects;
    
    public int getTotal() {
        return mTotal;
    }
    
    public void setTotal(int total) {
        mTotal = total;
    }
    
    public boolean isHasMore() {
        return mHasMore;
    }
    
    public void setHasMore(boolean hasMore) {
        mHasMore = hasMore;
    }

    public JsonElement getCollects() {
        return mCollects;
    }
    
    public void setCollects(JsonElement collects) {
        mCollects = collects;
    }

    @Override
    public String toString() {
        return "mTotal = " + mTotal + ", mHasMore = " + mHasMore + ", mSongs = " + mCollects.toString();
    }

}
