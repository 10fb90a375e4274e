/*
 * Gson target for a hot-songs response. The total and logo keys become typed fields, while songs
 * stays a raw JsonElement for callers to convert. toString prints all three and dereferences
 * mSongs, so that key must be present.
 */
package cn.dradaria.music.sdk.entities;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HotSonglist implements Serializable{
    
    /**
     * Gson fills this int from the total key, and a missing key leaves it at 0.
     */
    @SerializedName(value = "total")
    private int mTotal;
    
    @SerializedName(value = "logo")
    private String mLogo;
    
    @SerializedName(value = "songs")
    private JsonElement mSongs;
    
    public String getLogo() {
        return mLogo;
    }
    
    public void setLogo(String logo) {
        mLogo = logo;
    }
    
    public int getTotal() {
        return mTotal;
    }
    
    public void setTotal(int total) {
        mTotal = total;
    }
    
    public JsonElement getSongs() {
        return mSongs;
    }
    
    public void setSongs(JsonElement songs) {
        mSongs = songs;
    }
    
    @Override
    public String toString() {
        return "mLogo = " + mLogo + ", mTotal = " + mTotal + ", mSongs = " + mSongs.toString();
    }
}
