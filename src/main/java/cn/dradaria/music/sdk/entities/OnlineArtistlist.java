/*
 * Gson target for one page of artist results: the total count, the more flag, and the artists key
 * kept as a raw JsonElement for callers to convert. toString calls toString on mArtists, so it
 * expects that key in the JSON.
 */
package cn.dradaria.music.sdk.entities;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnlineArtistlist implements Serializable {
    
    /**
     * Stays 0 when the total key is missing.
     */
    @SerializedName("total")
    private int mTotal;
    
    @SerializedName("more")
    private boolean mHasMore;
    
    @SerializedName("artists")
    private JsonElement mArtists;
    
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

    public JsonElement getArtists() {
        return mArtists;
    }
    
    public void setArtists(JsonElement artists) {
        mArtists = artists;
    }

    @Override
    public String toString() {
        return "mTotal = " + mTotal + ", mHasMore = " + mHasMore + ", mArtists = " + mArtists.toString();
    }

}
