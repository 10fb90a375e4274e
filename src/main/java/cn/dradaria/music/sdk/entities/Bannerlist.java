/*
 * Keeps the imgs key of a JSON response as an unparsed JsonElement, leaving callers to convert it
 * into whatever shape they need.
 */
package cn.dradaria.music.sdk.entities;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Bannerlist implements Serializable{
    
    @SerializedName("imgs")
    private JsonElement mBinners;
    
    public JsonElement getBinners() {
        return mBinners;
    }
    
    public void setBinners(JsonElement binners) {
        mBinners = binners;
    }

    /**
     * Calls toString on the element, so the imgs key must have been filled.
     */
    @Override
    public String toString() {
        return "imgs=" + mBinners.toString();
    }

}
