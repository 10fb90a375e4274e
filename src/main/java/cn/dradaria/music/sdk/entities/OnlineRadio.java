/*
 * Gson target for one radio entry in a list: id, name, logo, play count, category type and the
 * desc text. getImageUrl passes radio_logo and a size to XiamiImageUtil.transferImgUrl. toString
 * concatenates all six fields, so nulls print as null.
 */
package cn.dradaria.music.sdk.entities;

import cn.dradaria.music.sdk.api.XiamiImageUtil;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnlineRadio implements Serializable {
    
    @SerializedName(value = "radio_id")
    private int mRadioId;
    
    @SerializedName(value = "radio_name")
    private String mRadioName;
    
    /**
     * Read from radio_logo here, while OnlineRadioDetail reads its logo from a key named logo.
     */
    @SerializedName(value = "radio_logo")
    private String mRadioLogo;
    
    @SerializedName(value = "play_count")
    private int mPlayCount;
    
    /**
     * Category type is kept as text, not an enum.
     */
    @SerializedName(value = "category_type")
    private String mCategoryType;

    /**
     * Filled from the short desc key, not from description.
     */
    @SerializedName(value = "desc")
    private String mDescription;
    
    public int getPlayCount() {
        return mPlayCount;
    }

    public void setPlayCount(int playCount) {
        mPlayCount = playCount;
    }
    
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

    /**
     * The result for a null logo or an unusual size depends on the helper.
     */
    public String getImageUrl(int size) {
        return XiamiImageUtil.transferImgUrl(mRadioLogo, size);
    }
    
    @Override
    public String toString() {
        return "mRadioId = " + mRadioId + ", mRadioName = " + mRadioName + ", mRadioLogo = " + mRadioLogo +
                ", mCategoryType = " + mCategoryType + ", mDescription = " + mDescription + ", mPlayCount = " + mPlayCount;
    }

}
