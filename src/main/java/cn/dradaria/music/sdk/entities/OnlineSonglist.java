/*
 * Holds one page of a song list read from JSON: the total count, whether more entries follow, and
 * the songs as a raw JsonElement that callers convert themselves.
 */
package cn.dradaria.music.sdk.entities;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnlineSonglist implements Serializable {

    @SerializedName("total")
    private int mTotal;

    /**
     * isHasMore and setHasMore read and write this flag, which comes from the JSON key more and
     * defaults to false when that key is absent.
     */
    @SerializedName("more")
    private boolean mHasMore;

    @SerializedName("songs")
    private JsonElement mSongs;

    public OnlineSonglist() {
    }

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int total) {
        this.mTotal = total;
    }

    public boolean isHasMore() {
        return mHasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.mHasMore = hasMore;
    }

    public JsonElement getSongs() {
        return mSongs;
    }

    public void setSongs(JsonElement songs) {
        this.mSongs = songs;
    }

    @Override
    public String toString() {
        return "mTotal = " + mTotal + ", mHasMore = " + mHasMore + ", mSongs = " + mSongs.toString();
    }
}
