/*
 * Holds one banner entry that Gson fills from JSON. The url key feeds getSourceId and the
 * pic_url_yasha key feeds getImageUrl, and toString prints both raw values.
 */
package cn.dradaria.music.sdk.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Banner implements Serializable {
    
    @SerializedName(value = "url")
    private String mUrl;
    @SerializedName(value = "pic_url_yasha")
    private String mPicUrl;
    
    /**
     * Returns the text of the url key as-is, with no parsing into an id.
     */
    public String getSourceId() {
        return mUrl;
    }
    
    public void setSourceId(String url) {
        mUrl = url;
    }
    
    public String getImageUrl() {
        return mPicUrl;
    }
    
    public void setImageUrl(String picUrl) {
        mPicUrl = picUrl;
    }

    @Override
    public String toString() {
        return "mUrl = " + mUrl + ", mPicUrl = " + mPicUrl;
    }
}
