/*
 * Gson target for one page of radio results: the total count, the more flag, and the radios key
 * kept as a raw JsonElement for callers to convert. toString calls toString on mRadios, so that
 * key must be present.
 */
package cn.dradaria.music.sdk.entities;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnlineRadiolist implements Serializable {

    @SerializedName("total")
    private int mTotal;
    
    /**
     * Read from the more key, and false when the key is absent.
     */
    @SerializedName("more")
    private boolean mHasMore;
    
    @SerializedName("radios")
    private JsonElement mRadios;
    
    public int getTotal() {
        return mTotal;
    }
    
    public void setTotal(int total) {
        mTotal = total;
    }
    
    public boolean isHasMore() {
        return mHasMore;
    }
    
    public void setHasMore(boolean hasMore) {
        mHasMore = hasMore;
    }

    public JsonElement getRadios() {
        return mRadios;
    }
    
    public void setRadios(JsonElement radios) {
        mRadios = radios;
    }

    @Override
    public String toString() {
        return "mTotal = " + mTotal + ", mHasMore = " + mHasMore + ", mRadios = " + mRadios.toString();
    }

}
