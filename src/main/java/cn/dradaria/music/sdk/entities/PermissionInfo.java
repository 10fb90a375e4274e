/*
 * Carries permission data read from JSON. quality and need_vip stay raw JsonElements whose shape
 * this class does not fix, while available is parsed into a boolean that stays false when the key
 * is absent.
 */
package cn.dradaria.music.sdk.entities;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PermissionInfo implements Serializable {

    @SerializedName("quality")
    private JsonElement mQuality;
    @SerializedName("need_vip")
    private JsonElement mNeedVIP;
    @SerializedName("available")
    private boolean mAvailable;

    public JsonElement getQuality() {
        return mQuality;
    }

    public void setQuality(JsonElement quality) {
        this.mQuality = quality;
    }

    public JsonElement getNeedVIP() {
        return mNeedVIP;
    }

    public void setNeedVIP(JsonElement needVIP) {
        this.mNeedVIP = needVIP;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public void setAvailable(boolean available) {
        this.mAvailable = available;
    }

    @Override
    public String toString() {
        // Prints available between the two raw elements, not in declaration order.
        return "mQuality = " + mQuality.toString() + ", mAvailable = " + mAvailable + ", mNeedVIP = " + mNeedVIP.toString();
    }
}
