/*
 * Describes one radio category read from JSON by Gson, binding four keys to fields that are
 * exposed through getters and setters, and toString lists all four by field name.
 */
package cn.dradaria.music.sdk.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RadioCategory implements Serializable {

    /**
     * Parsed as an int, whereas category_type is kept as a String.
     */
    @SerializedName("category_id")
    private int mCategoryId;

    /**
     * Returned exactly as read, and unlike the album logo in OnlineSong, no size conversion is
     * applied to it here.
     */
    @SerializedName("radio_logo")
    private String mRadioLogo;

    @SerializedName("category_name")
    private String mCategoryName;

    @SerializedName("category_type")
    private String mCategoryType;

    public RadioCategory() {
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(int categoryId) {
        this.mCategoryId = categoryId;
    }

    public String getRadioLogo() {
        return mRadioLogo;
    }

    public void setRadioLogo(String radioLogo) {
        this.mRadioLogo = radioLogo;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public void setCategoryName(String categoryName) {
        this.mCategoryName = categoryName;
    }

    public String getCategoryType() {
        return mCategoryType;
    }

    public void setCategoryType(String categoryType) {
        this.mCategoryType = categoryType;
    }

    @Override
    public String toString() {
        return "mCategoryId = " + mCategoryId + ", mRadioLogo = " + mRadioLogo +
                ", mCategoryName = " + mCategoryName + ", mCategoryType = " + mCategoryType;
    }
}
