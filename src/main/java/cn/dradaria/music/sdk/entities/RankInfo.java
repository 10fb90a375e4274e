/*
 * Holds one rank list read from JSON. It keeps descriptive fields such as title, logos, type,
 * cycle type and update date, paging data in total and more, a song_changed flag, and the songs as
 * a raw JsonElement. Gson fills each field by its @SerializedName key, and numeric and boolean
 * fields stay 0 or false when a key is absent. The accessors only store and return fields, and
 * none of them derives or checks a value.
 */
package cn.dradaria.music.sdk.entities;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RankInfo implements Serializable {

    @SerializedName("object_id")
    private int mObjectId;

    /**
     * Held as an int, while update_date is kept as a String, and neither is converted or compared
     * here.
     */
    @SerializedName("time")
    private int mTime;

    @SerializedName("sign_id")
    private int mSignId;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("logo")
    private String mLogo;

    /**
     * A second logo address alongside logo. Both are returned as read, with no size
     * transformation.
     */
    @SerializedName("logo_middle")
    private String mLogoMiddle;

    @SerializedName("type")
    private String mType;

    @SerializedName("cycle_type")
    private String mCycleType;

    @SerializedName("update_date")
    private String mUpdateDate;

    @SerializedName("cont")
    private String mCont;

    @SerializedName("total")
    private int mTotal;

    @SerializedName("song_changed")
    private boolean mSongChanged;

    /**
     * Read by isHasMore but written by setMore, so the getter and setter names do not match even
     * though both touch this one field.
     */
    @SerializedName("more")
    private boolean mMore;

    /**
     * Left as raw JSON, and getSongs returns this same element. toString prints it through string
     * concatenation, so a missing key shows up as null in the output.
     */
    @SerializedName("songs")
    private JsonElement mSongs;

    public RankInfo() {
    }

    public int getObjectId() {
        return mObjectId;
    }

    public void setObjectId(int objectId) {
        this.mObjectId = objectId;
    }

    public int getTime() {
        return mTime;
    }

    public void setTime(int time) {
        this.mTime = time;
    }

    public int getSignId() {
        return mSignId;
    }

    public void setSignId(int SignId) {
        this.mSignId = SignId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String Title) {
        this.mTitle = Title;
    }

    public String getLogo() {
        return mLogo;
    }

    public void setLogo(String Logo) {
        this.mLogo = Logo;
    }

    public String getLogoMiddle() {
        return mLogoMiddle;
    }

    public void setLogoMiddle(String LogoMiddle) {
        this.mLogoMiddle = LogoMiddle;
    }

    public String getType() {
        return mType;
    }

    public void setType(String Type) {
        this.mType = Type;
    }

    public String getCycleType() {
        return mCycleType;
    }

    public void setCycleType(String CycleType) {
        this.mCycleType = CycleType;
    }

    public String getUpdateDate() {
        return mUpdateDate;
    }

    public void setUpdateDate(String UpdateDate) {
        this.mUpdateDate = UpdateDate;
    }

    public String getCont() {
        return mCont;
    }

    public void setCont(String Cont) {
        this.mCont = Cont;
    }

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int Totel) {
        this.mTotal = Totel;
    }

    public boolean isSongChanged() {
        return mSongChanged;
    }

    public void setSongChanged(boolean songChanged) {
        this.mSongChanged = songChanged;
    }

    public boolean isHasMore() {
        return mMore;
    }

    public void setMore(boolean More) {
        this.mMore = More;
    }

    public JsonElement getSongs() {
        return mSongs;
    }

    public void setSongs(JsonElement songs) {
        this.mSongs = songs;
    }

    @Override
    public String toString() {
        // Concatenates every field in declaration order.
        return "mObjectId = " + mObjectId + ", mTime = " + mTime + ", mSignId = " + mSignId
                + ", mTitle = " + mTitle + ", mLogo = " + mLogo + ", , mLogoMiddle"
                + mLogoMiddle + ", mType = " + mType + ", mCycleType = " + mCycleType + ", mUpdateDate = "
                + mUpdateDate + ", mCont = " + mCont + ", mTotal = " + mTotal + ", mSongChanged = "
                + mSongChanged + ", mMore = " + mMore + ", mSongs = " + mSongs;
    }
}
