/*
 * Gson target for one radio's detail response: the same scalar fields as a list entry, plus a
 * songs key kept as a raw JsonElement. The logo comes from the logo key rather than radio_logo,
 * and there is no image-sizing method, so callers use the raw logo address. toString dereferences
 * mSongs, so that key must be present.
 */
package cn.dradaria.music.sdk.entities;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnlineRadioDetail implements Serializable {
    
    @SerializedName(value = "radio_id")
    private int mRadioId;
    
    @SerializedName(value = "radio_name")
    private String mRadioName;
    
    /**
     * Key logo, unlike radio_logo in OnlineRadio; JSON that uses radio_logo leaves this null.
     */
    @SerializedName(value = "logo")
    private String mRadioLogo;
    
    @SerializedName(value = "play_count")
    private int mPlayCount;
    
    @SerializedName(value = "category_type")
    private String mCategoryType;

    @SerializedName(value = "desc")
    private String mDescription;

    /**
     * Raw song list for callers to convert; null if the songs key is absent, which makes toString
     * throw.
     */
    @SerializedName(value = "songs")
    private JsonElement mSongs;
    
    public int getRadioId() {
        return mRadioId;
    }

    public void setRadioId(int radioId) {
        mRadioId = radioId;
    }
    
    public String getRadioName() {
        return mRadioName;
    }

    public void setRadioName(String radioName) {
        mRadioName = radioName;
    }

    public String getRadioLogo() {
        return mRadioLogo;
    }

    public void setRadioLogo(String radioLogo) {
        mRadioLogo = radioLogo;
    }
    
    public JsonElement getSongs() {
        return mSongs;
    }

    public void setSongs(JsonElement songs) {
        mSongs = songs;
    }

    @Override
    public String toString() {
        return "mRadioId = " + mRadioId + ", mRadioLogo = " + mRadioLogo + ", mRadioName = " + mRadioName + ", mSongs = " + mSongs.toString()
                + ", mPlayCount = " + mPlayCount + ", mDescription = " + mDescription + ", mCategoryType = " + mCategoryType;
    }

    /**
     * These play count, description and category accessors come after toString but behave like the
     * plain accessors above.
     */
    public int getPlayCount() {
        return mPlayCount;
    }

    public void setPlayCount(int playCount) {
        mPlayCount = playCount;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getCategoryType() {
        return mCategoryType;
    }

    public void setCategoryType(String categoryType) {
        mCategoryType = categoryType;
    }

}
