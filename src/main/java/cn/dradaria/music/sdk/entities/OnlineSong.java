/*
 * Holds one song record as Gson fills it from JSON, with each field bound to a snake_case key
 * through @SerializedName and exposed through plain getters and setters. Two accessors do more
 * than return a field. getListenFile decodes the stored listen_file text with Encryptor.decryptUrl
 * on each call. getImageUrl derives an image address from the album logo and a requested size
 * through XiamiImageUtil. The permission block stays a raw JsonElement for callers to convert.
 * Keys missing from the JSON leave numbers at 0 and references at null.
 */
package cn.dradaria.music.sdk.entities;

import android.text.TextUtils;

import cn.dradaria.music.sdk.api.XiamiImageUtil;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.selvanix.sdk.utils.Encryptor;

import java.io.Serializable;

public class OnlineSong implements Serializable {

    @SerializedName("song_id")
    private long mSongId;

    @SerializedName("song_name")
    private String mSongName;

    @SerializedName("album_id")
    private long mAlbumId;

    @SerializedName("album_name")
    private String mAlbumName;

    @SerializedName("album_logo")
    private String mAlbumLogo;

    @SerializedName("artist_id")
    private long mArtistId;

    @SerializedName("artist_name")
    private String mArtistName;

    @SerializedName("artist_logo")
    private String mArtistLogo;

    /**
     * Kept in the encoded form read from JSON, and only getListenFile decodes it, so setListenFile
     * must also be given encoded text.
     */
    @SerializedName("listen_file")
    private String mListenFile = null;

    /**
     * Bound to the JSON key rate, which the accessors call the encode rate.
     */
    @SerializedName("rate")
    private int mEncodeRate;

    @SerializedName("lyric")
    private String mLyric;

    /**
     * Read and written by getSinger and setSinger, whose singular names differ from this plural
     * JSON key.
     */
    @SerializedName("singers")
    private String mSingers;

    @SerializedName("cd_serial")
    private int mCdSerial;

    @SerializedName("length")
    private int mLength;

    @SerializedName("track")
    private int mTrack;

    @SerializedName("pace")
    private int mPace;

    @SerializedName("music_type")
    private int mMusicType;

    @SerializedName("reason")
    private String mReason;

    /**
     * Left as an unparsed JSON subtree, and getPermission hands back this same object without any
     * conversion.
     */
    @SerializedName("permission")
    private JsonElement mPermission;

    @SerializedName("lyric_type")
    private int mLyricType;

    /**
     * Gson builds instances through this no-argument constructor, so field initializers such as
     * the one for mListenFile run before the JSON values are filled in.
     */
    public OnlineSong() {
    }

    public long getSongId() {
        return mSongId;
    }

    public void setSongId(long songId) {
        this.mSongId = songId;
    }

    public String getSongName() {
        return mSongName;
    }

    public void setSongName(String songName) {
        this.mSongName = songName;
    }

    public long getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(long albumId) {
        this.mAlbumId = albumId;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public void setAlbumName(String albumName) {
        this.mAlbumName = albumName;
    }

    public String getAlbumLogo() {
        return mAlbumLogo;
    }

    public void setAlbumLogo(String albumLogo) {
        this.mAlbumLogo = albumLogo;
    }

    public long getArtistId() {
        return mArtistId;
    }

    public void setArtistId(long artistId) {
        this.mArtistId = artistId;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public void setArtistName(String artistName) {
        this.mArtistName = artistName;
    }

    public String getArtistLogo() {
        return mArtistLogo;
    }

    public void setArtistLogo(String artistLogo) {
        this.mArtistLogo = artistLogo;
    }

    public int getEncodeRate() {
        return mEncodeRate;
    }

    public void setEncodeRate(int encodeRate) {
        this.mEncodeRate = encodeRate;
    }

    public String getListenFile() {
        // A null or empty stored value gives null, so decryptUrl is only called on non-empty text.
        // Decoding is repeated on every call and is not cached.
        return TextUtils.isEmpty(mListenFile) ? null : Encryptor.decryptUrl(mListenFile);
    }

    public void setListenFile(String listenFile) {
        // Stores the value unchanged, because decoding happens on read, not here.
        this.mListenFile = listenFile;
    }

    public String getLyric() {
        return mLyric;
    }

    public void setLyric(String lyric) {
        this.mLyric = lyric;
    }

    public String getSinger() {
        return mSingers;
    }

    public void setSinger(String singers) {
        this.mSingers = singers;
    }

    public int getLength() {
        return mLength;
    }

    public void setLength(int length) {
        this.mLength = length;
    }

    public int getCdSerial() {
        return mCdSerial;
    }

    public void setCdSerial(int cdSerial) {
        this.mCdSerial = cdSerial;
    }

    public int getTrack() {
        return mTrack;
    }

    public void setTrack(int track) {
        this.mTrack = track;
    }

    public int getPace() {
        return mPace;
    }

    public void setPace(int pace) {
        this.mPace = pace;
    }

    public int getMusicType() {
        return mMusicType;
    }

    public void setMusicType(int musicType) {
        this.mMusicType = musicType;
    }

    public String getReason() {
        return mReason;
    }

    public void setReason(String reason) {
        this.mReason = reason;
    }

    public int getLyricType() {
        return mLyricType;
    }

    public void setLyricType(int lyricType) {
        this.mLyricType = lyricType;
    }

    @Override
    public String toString() {
        // Prints the raw encoded listen file rather than the decoded URL that getListenFile
        // returns, and leaves out mEncodeRate and mLyricType.
        return "mSongId = " + mSongId + ", mSongName = " + mSongName + ", mAlbumId = " + mAlbumId
                + ", mAlbumName = " + mAlbumName + ", mAlbumLogo = " + mAlbumLogo
                + ", mArtistId = " + mArtistId + ", mArtistName = " + mArtistName
                + ", mArtistLogo = " + mArtistLogo + ", mListenFile = " + mListenFile
                + ", mLyric = " + mLyric + ", mSingers = " + mSingers + ", mCdSerial = " + mCdSerial
                + ", mLength = " + mLength + ", mTrack = " + mTrack + ", mPace = " + mPace
                + ", mMusicType = " + mMusicType + ", mReason = " + mReason + ", mPermission = " + mPermission.toString();
    }

    public String getImageUrl(int size) {
        // Passes the stored album logo and the requested size straight to
        // XiamiImageUtil.transferImgUrl. Nothing is cached, so each call computes the address
        // again.
        return XiamiImageUtil.transferImgUrl(mAlbumLogo, size);
    }

    public JsonElement getPermission() {
        return mPermission;
    }

    public void setPermission(JsonElement permission) {
        this.mPermission = permission;
    }

    public enum Quality {
        L,
        M,
        H,
        O
    }
}
