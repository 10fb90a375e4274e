/*
 * Holds a combined search result read from JSON: four counts, for songs, albums, artists and
 * collects, and the matching four lists as raw JsonElements. The counts are stored as read and are
 * never derived from the lists. They can therefore differ from the number of entries a list holds,
 * for example a song count of 120 beside a songs array of 20 items. Every accessor only stores or
 * returns its field.
 */
package cn.dradaria.music.sdk.entities;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SearchSummaryResult implements Serializable {

    @SerializedName("song_count")
    private int mSongCount;

    @SerializedName("album_count")
    private int mAlbumCount;

    @SerializedName("artist_count")
    private int mArtistCount;

    @SerializedName("collect_count")
    private int mCollectCount;

    /**
     * Unparsed JSON. getSongs returns this same element, and the other three list getters do the
     * same for their fields.
     */
    @SerializedName("songs")
    private JsonElement mSongs;

    @SerializedName("albums")
    private JsonElement mAlbums;

    @SerializedName("artists")
    private JsonElement mArtists;

    @SerializedName("collects")
    private JsonElement mCollects;

    public SearchSummaryResult() {
    }

    public int getSongCount() {
        return mSongCount;
    }

    public void setSongCount(int songCount) {
        this.mSongCount = songCount;
    }

    public int getAlbumCount() {
        return mAlbumCount;
    }

    public void setAlbumCount(int albumCount) {
        this.mAlbumCount = albumCount;
    }

    public int getArtistCount() {
        return mArtistCount;
    }

    public void setArtistCount(int artistCount) {
        this.mArtistCount = artistCount;
    }

    public int getCollectCount() {
        return mCollectCount;
    }

    public void setCollectCount(int collectCount) {
        this.mCollectCount = collectCount;
    }

    public JsonElement getSongs() {
        return mSongs;
    }

    public void setSongs(JsonElement songs) {
        this.mSongs = songs;
    }

    public JsonElement getAlbums() {
        return mAlbums;
    }

    public void setAlbums(JsonElement albums) {
        this.mAlbums = albums;
    }

    public JsonElement getArtists() {
        return mArtists;
    }

    public void setArtists(JsonElement artists) {
        this.mArtists = artists;
    }

    public JsonElement getCollects() {
        return mCollects;
    }

    public void setCollects(JsonElement collects) {
        this.mCollects = collects;
    }

    @Override
    public String toString() {
        // Prints the values without labels and puts artists before albums, unlike the declaration
        // order. For counts 3, 1, 2 and 0, the line starts "3, 1, 2, 0, " and is followed by the
        // songs element.
        return mSongCount + ", " + mAlbumCount + ", " + mArtistCount + ", " + mCollectCount + ", "
                + mSongs.toString() + ", " + mArtists.toString() + ", " + mAlbums.toString() + ", " + mCollects.toString();
    }
}
