package cn.dradaria.music.sdk.api;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every API answer: state 0 means success, message says why otherwise, and data
 * holds the method's result (an object, or null).
 */
public class XiamiApiResponse {

    @SerializedName("state")
    private int mState;

    @SerializedName("message")
    private String mMessage;

    @SerializedName("data")
    private JsonElement mData;

    public int getState() {
        return mState;
    }

    public JsonElement getData() {
        return mData;
    }
}
