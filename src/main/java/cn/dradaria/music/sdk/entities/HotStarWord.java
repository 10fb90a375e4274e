/*
 * Keeps the search_words and star_words keys of a JSON response as two raw JsonElements, with
 * plain getters and setters. toString calls toString on both, so it expects both keys to have been
 * filled.
 */
package cn.dradaria.music.sdk.entities;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HotStarWord implements Serializable{
    
    /**
     * Left null when the search_words key is missing from the JSON.
     */
    @SerializedName("search_words")
    private JsonElement mSearchWords;

    @SerializedName("star_words")
    private JsonElement mStarWords;

    public JsonElement getSearchWords() {
        return mSearchWords;
    }

    public void setSearchWords(JsonElement searchWords) {
        mSearchWords = searchWords;
    }
    
    public JsonElement getStarWords() {
        return mStarWords;
    }

    public void setStarWords(JsonElement starWords) {
        mStarWords = starWords;
    }

    @Override
    public String toString() {
        return "mSearchWords = " + mSearchWords.toString() + ", mStarWords = " + mStarWords.toString();
    }
}
