/*
 * Gson target for one artist record, mapping each annotated field from its JSON key with no nested
 * raw JSON. getImageUrl passes the artist_logo value and a size to XiamiImageUtil.transferImgUrl
 * for a sized picture address. toString lists every field for debugging, and the getters and
 * setters only read or write fields without checks.
 */
package cn.dradaria.music.sdk.entities;

import cn.dradaria.music.sdk.api.XiamiImageUtil;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnlineArtist implements Serializable {
    
    /**
     * Int fields such as this one need whole JSON numbers within the int range, or Gson fails the
     * parse; a missing key leaves 0.
     */
    @SerializedName(value = "artist_id")
    private int mArtistId;
    
    @SerializedName(value = "artist_name")
    private String mArtistName;

    /**
     * Kept as received and used as the source for getImageUrl.
     */
    @SerializedName(value = "artist_logo")
    private String mArtistLogo;
    
    @SerializedName(value = "count_likes")
    private int mCountLikes;
    
    /**
     * Stored as the raw area text; nothing in this class maps it to ArtistRegion.
     */
    @SerializedName(value = "area")
    private String mArea;
    
    @SerializedName(value = "english_name")
    private String mEnglishName;
    
    @SerializedName(value = "recommends")
    private int mRecommends;
    
    /**
     * Gender is kept as text, while category below is an int.
     */
    @SerializedName(value = "gender")
    private String mGender;
    
    /**
     * Whole number from the category key; this class does not interpret its value.
     */
    @SerializedName(value = "category")
    private int mCategory;

    @SerializedName(value = "description")
    private String mDescription;

    @SerializedName(value = "album_count")
    private int mAlbumCount;
    
    @SerializedName(value = "song_count")
    private int mSongCount;
    
    
    public int getArtistId() {
        return mArtistId;
    }

    public void setArtistId(int artistId) {
        mArtistId = artistId;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public void setArtistName(String artistName) {
        mArtistName = artistName;
    }

    public String getArtistLogo() {
        return mArtistLogo;
    }

    public void setArtistLogo(String artistLogo) {
        mArtistLogo = artistLogo;
    }

    public int getCountLikes() {
        return mCountLikes;
    }

    public void setCountLikes(int countLikes) {
        mCountLikes = countLikes;
    }
    
    public String getArea() {
        return mArea;
    }
    
    public void setArea(String area) {
        mArea = area;
    }
    
    public String getEnglishName() {
        return mEnglishName;
    }
    
    public void setEnglishName(String englishName) {
        mEnglishName = englishName;
    }
    
    public int getRecommends() {
        return mRecommends;
    }
    
    public void setRecommends(int recommends) {
        mRecommends = recommends;
    }
    
    public String getGender() {
        return mGender;
    }
    
    public void setGender(String gender) {
        mGender = gender;
    }
    
    public int getCategory() {
        return mCategory;
    }

    public void setCategory(int category) {
        mCategory = category;
    }
    
        
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
    
    public int getAlbumCount() {
        return mAlbumCount;
    }
    
    public void setAlbumCount(int albumCount) {
        mAlbumCount = albumCount;
    }
    
    public int getSongCount() {
        return mSongCount;
    }

    public void setSongCount(int songCount) {
        mSongCount = songCount;
    }
    
    /**
     * Delegates to XiamiImageUtil.transferImgUrl with the stored artist_logo value, so the
     * returned address depends on that helper and the size passed.
     */
    public String getImageUrl(int size) {
        return XiamiImageUtil.transferImgUrl(mArtistLogo, size);
    }

    /**
     * Concatenates every field; string concatenation turns null text into null, so this never
     * dereferences a field.
     */
    @Override
    public String toString() {
        return "mArtistId = " + mArtistId + ", mArtistName = " + mArtistName + ", mArtistLogo = " + mArtistLogo +
                ", mArea = " + mArea + ", mAlbumCount = " + mAlbumCount + ", mCategory = " + mCategory +
                        ", mCountLikes = " + mCountLikes + ", mDescription = " + mDescription +
                      ", mEnglishName = " + mEnglishName + ", mGender = " + mGender + ", mRecommends = " + mRecommends +
                ", mSongCount = " + mSongCount;
    }

}
