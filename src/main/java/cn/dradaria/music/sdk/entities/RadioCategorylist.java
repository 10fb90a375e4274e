/*
 * Wraps the categories read from JSON as one raw JsonElement, and callers convert its entries
 * themselves.
 */
package cn.dradaria.music.sdk.entities;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RadioCategorylist implements Serializable {

    /**
     * Stays null when the key is absent.
     */
    @SerializedName("categories")
    private JsonElement mCategories;

    public RadioCategorylist() {
    }

    public JsonElement getCategories() {
        return mCategories;
    }

    public void setCategories(JsonElement categories) {
        this.mCategories = categories;
    }

    @Override
    public String toString() {
        return "mCategories = " + mCategories.toString();
    }
}
