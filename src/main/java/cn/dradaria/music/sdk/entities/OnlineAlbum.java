/*
 * Gson target for one album record: each annotated field takes the JSON key named in its
 * annotation, and the songs key stays a raw JsonElement for later conversion. getImageUrl passes
 * the album_logo value and a caller-chosen size to XiamiImageUtil.transferImgUrl, so callers get a
 * sized cover address without handling the raw logo. Every mapped field has a setter, so code can
 * build or adjust albums without JSON.
 */
package cn.dradaria.music.sdk.entities;

import cn.dradaria.music.sdk.api.XiamiImageUtil;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnlineAlbum implements Serializable {

    /**
     * Int fields such as this one take whole JSON numbers; a fractional or out-of-range value
     * makes Gson fail the whole parse, and a missing key leaves 0.
     */
    @SerializedName(value = "album_id")
    private int mAlbumId;
    
    @SerializedName(value = "album_name")
    private String mAlbumName;
    
    /**
     * Raw logo address, returned unchanged by its getter; getImageUrl derives sized variants from
     * it.
     */
    @SerializedName(value = "album_logo")
    private String mAlbumLogo;
    
    @SerializedName(value = "artist_id")
    private int mArtistId;
    
    @SerializedName(value = "artist_name")
    private String mArtistName;
    
    @SerializedName(value = "artist_logo")
    private String mArtistLogo;
    
    /**
     * Kept exactly as the gmt_publish number, with no conversion to a date in this class.
     */
    @SerializedName(value = "gmt_publish")
    private int mPublish;
    
    @SerializedName(value = "song_count")
    private int mSongCount;
    
    /**
     * Typed Number rather than int, so Gson accepts both whole and fractional grades; callers
     * choose intValue or doubleValue.
     */
    @SerializedName(value = "grade")
    private Number mGrade;
    
    @SerializedName(value = "album_category")
    private String mCategory;
    
    @SerializedName(value = "cd_count")
    private int mCdCount;
    
    @SerializedName(value = "language")
    private String mLanguage;
    
    @SerializedName(value = "company")
    private String mCompany;

    @SerializedName(value = "description")
    private String mDescription;
    
    /**
     * Left as a JsonElement, so the album's song list stays unparsed until a caller converts it;
     * null when the key is absent.
     */
    @SerializedName(value = "songs")
    private JsonElement mSongs;
    
    public int getAlbumId() {
        return mAlbumId;
    }
    
    public void setAlbumId(int albumId) {
        mAlbumId = albumId;
    }
    
    public String getAlbumName() {
        return mAlbumName;
    }
    
    public void setAlbumName(String albumName) {
        mAlbumName = albumName;
    }
    
    public String getAlbumLogo() {
        return mAlbumLogo;
    }
    
    public void setAlbumLogo(String albumLogo) {
        mAlbumLogo = albumLogo;
    }
    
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

    public int getPublish() {
        return mPublish;
    }
    
    public void setPublish(int publish) {
        mPublish = publish;
    }
    
    public int getSongCount() {
        return mSongCount;
    }
    
    public void setSongCount(int songCount) {
        mSongCount = songCount;
    }

    public Number getGrade() {
        return mGrade;
    }
    
    public void setGrade(Number grade) {
        mGrade = grade;
    }
    
    public String getCategory() {
        return mCategory;
    }
    
    public void setCategory(String category) {
        mCategory = category;
    }
    
    public String getCompany() {
        return mCompany;
    }
    
    public void setCompany(String company) {
        mCompany = company;
    }

    public String getLanguage() {
        return mLanguage;
    }
    
    public void setLanguage(String language) {
        mLanguage = language;
    }

    public int getCdCount() {
        return mCdCount;
    }
    
    public void setCdCount(int cdCount) {
        mCdCount = cdCount;
    }
    
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public JsonElement getSongs() {
        return mSongs;
    }
    
    public void setSongs(JsonElement songs) {
        mSongs = songs;
    }
    
    /**
     * Delegates to XiamiImageUtil.transferImgUrl with the stored album_logo value; the result for
     * a null logo or an unusual size depends on that helper.
     */
    public String getImageUrl(int size) {
        return XiamiImageUtil.transferImgUrl(mAlbumLogo, size);
    }
    
    /**
     * Builds a debug line from every field except mGrade; mSongs is concatenated directly, so a
     * null prints as null instead of throwing.
     */
    @Override
    public String toString() {
        return "mAlbumId = " + mAlbumId + ", mAlbumName = " + mAlbumName + ", mAlbumLogo = " + mAlbumLogo +
                ", mArtistId = " + mArtistId + ", mArtistName = " + mArtistName + ", mArtistLogo = " + mArtistLogo +
                ", mCategory = " + mCategory + ", mCdCount = " + mCdCount + ", mCompany = " + mCompany +
                ", mDescription = " + mDescription + ", mLanguage = " + mLanguage + ", mPublish = " + mPublish +
                ", mSongCount = " + mSongCount + ", mSongs = " + mSongs;
    }

}
