/*
 * Gson target for one page of album results: the total count, the more flag, and the albums key
 * kept as a raw JsonElement. toString dereferences mAlbums, so it expects that key in the parsed
 * JSON.
 */
package cn.dradaria.music.sdk.entities;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnlineAlbumlist implements Serializable {

    @SerializedName("total")
    private int mTotal;
    
    /**
     * Read from the more key, and false when the key is absent.
     */
    @SerializedName("more")
    private boolean mHasMore;
    
    @SerializedName("albums")
    private JsonElement mAlbums;
    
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

    public JsonElement getAlbums() {
        return mAlbums;
    }
    
    public void setAlbums(JsonElement albums) {
        mAlbums = albums;
    }

    @Override
    public String toString() {
        return "mTotal = " + mTotal + ", mHasMore = " + mHasMore + ", mAlbums = " + mAlbums.toString();
    }

}
