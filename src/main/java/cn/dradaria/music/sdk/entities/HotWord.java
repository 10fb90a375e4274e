/*
 * Maps one hot-search entry, the word text and its change number, from JSON.
 */
package cn.dradaria.music.sdk.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HotWord implements Serializable {

    /**
     * Starts as empty text, and mChange starts at 0, so an object built through its constructor
     * keeps these values when the JSON lacks the key.
     */
    @SerializedName(value = "word")
    private String mQuery = "";

    @SerializedName(value = "change")
    private int mChange = 0;

    public int getChange() {
        return mChange;
    }

    public void setChange(int change) {
        mChange = change;
    }

    public String getQuery() {
        return mQuery;
    }

    public void setQuery(String query) {
        mQuery = query;
    }

    @Override
    public String toString() {
        return "mChange = " + mChange + ", mQuery = " + mQuery;
    }

}
