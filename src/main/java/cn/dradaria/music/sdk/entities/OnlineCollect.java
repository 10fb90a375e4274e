/*
 * Gson target for one user-made song collection. Names, counts, owner fields and the creation
 * value become typed fields, while songs, tags and tag_array stay raw JsonElements whose shape is
 * left to callers. getImageUrl sends the collect_logo value and a size to
 * XiamiImageUtil.transferImgUrl, and the author_avatar value is only stored and returned. toString
 * concatenates every field, so null values print as null.
 */
package cn.dradaria.music.sdk.entities;

import cn.dradaria.music.sdk.api.XiamiImageUtil;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnlineCollect implements Serializable {
    
    /**
     * Int ids and counts need whole JSON numbers within the int range, or Gson rejects the parse;
     * absent keys leave 0.
     */
    @SerializedName(value = "list_id")
    private int mListId;
    
    @SerializedName(value = "collect_name")
    private String mCollectName;

    @SerializedName(value = "collect_logo")
    private String mCollectLogo;
    
    /**
     * Stored as received from author_avatar, with no sizing applied.
     */
    @SerializedName(value = "author_avatar")
    private String mAuthorAvatar;

    @SerializedName(value = "description")
    private String mDescription;
    
    @SerializedName(value = "song_count")
    private int mSongCount;
    
    @SerializedName(value = "play_count")
    private int mPlayCount;
    
    /**
     * Kept as the raw gmt_create number; nothing here converts it.
     */
    @SerializedName(value = "gmt_create")
    private int mGmtCreate;
    
    @SerializedName(value = "user_id")
    private int mUserId;

    @SerializedName(value = "user_name")
    private String mUserName;

    /**
     * Raw song list for callers to convert; null when the songs key is missing.
     */
    @SerializedName(value = "songs")
    private JsonElement mSongs;
    
    /**
     * Two separate raw elements are kept: tags maps to mTag and tag_array to mTagArray, and
     * neither is derived from the other.
     */
    @SerializedName(value = "tags")
    private JsonElement mTag;
    
    @SerializedName(value = "tag_array")
    private JsonElement mTagArray;

    public int getListId() {
        return mListId;
    }

    public void setListId(int listId) {
        mListId = listId;
    }

    public String getCollectName() {
        return mCollectName;
    }

    public void setCollectName(String collectName) {
        mCollectName = collectName;
    }

    public String getCollectLogo() {
        return mCollectLogo;
    }

    public void setCollectLogo(String collectLogo) {
        mCollectLogo = collectLogo;
    }

    public int getSongCount() {
        return mSongCount;
    }

    public void setSongCount(int songCount) {
        mSongCount = songCount;
    }

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int userId) {
        mUserId = userId;
    }
    
    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }
    
    public String getAuthorAvatar() {
        return mAuthorAvatar;
    }

    public void setAuthorAvatar(String authorAvatar) {
        mAuthorAvatar = authorAvatar;
    }

    public int getPlayCount() {
        return mPlayCount;
    }

    public void setPlayCount(int playCount) {
        mPlayCount = playCount;
    }

    public int getGmtCreate() {
        return mGmtCreate;
    }

    public void setGmtCreate(int gmtCreate) {
        mGmtCreate = gmtCreate;
    }
    
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
    
    public JsonElement getTagArray() {
        return mTagArray;
    }
    
    public void setTagArray(JsonElement tagArray) {
        mTagArray = tagArray;
    }
    
    public JsonElement getTag() {
        return mTag;
    }

    public void setTag(JsonElement tag) {
        mTag = tag;
    }

    public JsonElement getSongs() {
        return mSongs;
    }
    
    public void setSongs(JsonElement songs) {
        mSongs = songs;
    }
    
    /**
     * Uses only mCollectLogo; mAuthorAvatar is never passed through the image helper in this
     * class.
     */
    public String getImageUrl(int size) {
        return XiamiImageUtil.transferImgUrl(mCollectLogo, size);
    }

    /**
     * Plain concatenation, so any null field, including the raw JSON ones, prints as null instead
     * of throwing.
     */
    @Override
    public String toString() {
        return "mListId = " + mListId + ", mCollectName = " + mCollectName + ", mCollectLogo = " + mCollectLogo +
                ", mAuthorAvatar = " + mAuthorAvatar + ", mDescription = " + mDescription +
                ", mGmtCreate = " + mGmtCreate + ", mPlayCount = " + mPlayCount + ", mSongCount = " + mSongCount +
                ", mUserId = " + mUserId + ", mUserName = " + mUserName + ", mSongs = " + mSongs + 
                ", mTag = " + mTag + ", mTagArray =" + mTagArray;
    }

}
