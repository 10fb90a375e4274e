/*
 * Holds one track's metadata as Gson maps it from JSON, with the SerializedName annotations
 * turning snake_case keys into fields. Identity rests on songId alone: equals and hashCode both
 * read only it, so two instances with the same ID match in sets and maps whatever their other
 * fields hold. set copies every field from another Song, and getSourceType classifies the track
 * from isCheck. The getters and setters are protected, so only subclasses and classes in this
 * package can use them, apart from set, toString and the interface methods.
 */
package com.selvanix.music.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Song implements Image,SourceClassify, Serializable {

    /**
     * Has no accessor in this class and is only copied by set; subclasses read it directly because
     * it is protected.
     */
    protected int arg1;

    /**
     * Gson fills this from the JSON key song_name; fields without SerializedName use their own
     * Java names as JSON keys.
     */
    @SerializedName("song_name")
    private String songName;

    private long artistId;

    private int length;

    private long songId;

    private String artistName;

    private long albumId;

    /**
     * 该曲目画质级别
     */
    private int encodeRate;

    /**
     * The value 3 makes getSourceType report OFF_SELF; any other value, including the default 0,
     * reports ORDINARY.
     */
    private int isCheck;

    @SerializedName("play_seconds")
    private int playLength;

    private String recNote;

    private String logo;

    private String singers;

    private String lyric;

    private int track;

    private String albumName;

    @SerializedName("listen_file")
    private String listenFile = null;

    @SerializedName("lyric_file")
    private String lyricFile;

    @SerializedName("lyric_text")
    private String lyricText;

    @SerializedName("lyric_trc")
    private String lyricTrc = null;

    private String reason;//看不到此歌曲的原因
    private int songType;//歌曲类型

    private String albumLogo;//专辑封面

    @SerializedName("cd_serial")
    private int cdSerial;//cd盘号

    /**
     * These are the values for songType; setSongType accepts any int without checking against
     * them.
     */
    public static final int TYPE_ORDINARY = 1;//普通歌曲
    public static final int TYPE_FAV = 2;//收藏的歌曲
    public static final int TYPE_TRASH = 3;//垃圾桶的歌曲
    public static final int TYPE_CANCEL_TRASH = 4;//从垃圾桶删除的歌曲
    /**
     * Both defaults equal the Java default for an int field, so a song whose track or cdSerial was
     * never set already holds them.
     */
    public static final int SONG_CD_TRACK_DEFAULT = 0;//cd盘默认值
    public static final int CD_SERIAL_DEFAULT = 0;//cd编号默认值


    /**
     * Fixed so that serialized songs stay readable; changing it makes instances serialized earlier
     * fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 8784827413427061848L;



    /**
     * Equal whenever songId matches, whatever the names or other fields say; because instanceof is
     * used, a subclass instance equals a plain Song with the same ID.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null)
            return false;

        if (this == obj)
            return true;

        if (obj instanceof Song) {
            Song other = (Song) obj;
            if (this.songId == other.songId)
                return true;

        }

        return false;

    }

    protected long getAlbumId() {
        return albumId;
    }

    protected String getAlbumLogo() {
        return albumLogo;
    }

    protected String getAlbumName() {
        return albumName;
    }


    protected long getArtistId() {
        return artistId;
    }

    /**
     * Builds an image key from artistId, e.g. artistId 7 gives "Artist_7", and an unset ID gives
     * "Artist_0".
     */
    protected String getArtistImageName() {
        return "Artist_" + this.artistId;
    }

    protected String getArtistName() {
        return artistName;
    }

    protected int getCdSerial() {
        return this.cdSerial;
    }

    protected int getEncodeRate() {
        return encodeRate;
    }


    /**
     * Follows the same pattern as getArtistImageName, but keyed by albumId, e.g. albumId 12 gives
     * "Album_12".
     */
    @Override
    public String getImageName() {
        return "Album_" + this.albumId;
    }

    /**
     * Returns logo, not albumLogo, so the URL and the Album_ image name come from different
     * fields.
     */
    @Override
    public String getImageUrl() {
        return logo;
    }

    protected int getIsCheck() {
        return isCheck;
    }

    protected int getLength() {
        return length;
    }

    /**
     * Encodes spaces only, e.g. "a b.mp3" becomes "a%20b.mp3"; other characters stay as stored,
     * and a null path returns null.
     */
    @Deprecated
    protected String getListenFile() {
        if (listenFile == null)
            return null;

        return listenFile.replace(" ", "%20");

    }

    protected String getLogo() {
        return logo;
    }

    protected String getLyric() {
        return lyric;
    }

    protected String getLyricFile() {
        return lyricFile;
    }

    protected String getLyricText() {
        return lyricText;
    }

    protected String getLyricTrc() {
        return lyricTrc;
    }

    protected int getPlayLength() {
        return playLength;
    }

    protected String getReason() {
        return this.reason;
    }

    protected String getRecNote() {
        return recNote;
    }

    protected String getSingers() {
        return singers;
    }

    protected long getSongId() {
        return songId;
    }

    protected String getSongIdString() {
        return String.valueOf(this.songId);
    }

    protected String getSongName() {
        return songName;
    }

    protected int getSongType() {
        return this.songType;
    }

    @Override
    public SourceType getSourceType() {
        // For example, isCheck 3 gives OFF_SELF, while 0, 1 or 4 give ORDINARY.
        return isCheck == 3?SourceType.OFF_SELF: SourceType.ORDINARY;
    }

    protected int getTrack() {
        return track;
    }

    /**
     * Folds the 64-bit ID into an int by XORing its high and low halves, which keeps it consistent
     * with equals; e.g. songId 4294967301 has high half 1 and low half 5, so it hashes to 4.
     */
    @Override
    public int hashCode() {
        return (int) (songId ^ (songId >>> 32));
    }

    /**
     * Copies all fields from aSong by reference, so afterwards equals(aSong) is true; a null
     * argument throws NullPointerException on the first field read.
     */
    public void set(Song aSong) {
        this.albumId = aSong.albumId;
        this.albumName = aSong.albumName;
        this.arg1 = aSong.arg1;
        this.artistId = aSong.artistId;
        this.artistName = aSong.artistName;
        this.listenFile = aSong.listenFile;
        this.logo = aSong.logo;
        this.lyricFile = aSong.lyricFile;
        this.lyricText = aSong.lyricText;
        this.songName = aSong.songName;
        this.reason = aSong.reason;
        this.singers = aSong.singers;
        this.songId = aSong.songId;
        this.songType = aSong.songType;
        this.cdSerial = aSong.cdSerial;
        this.track = aSong.track;
        this.isCheck = aSong.isCheck;
        this.length = aSong.length;
        this.playLength = aSong.playLength;
        this.albumLogo = aSong.albumLogo;
        this.encodeRate = aSong.encodeRate;
        this.lyric = aSong.lyric;
        this.lyricTrc = aSong.lyricTrc;
        this.recNote = aSong.recNote;
    }

    /**
     * Unboxes the Long argument, so passing null throws NullPointerException; setArtistId and
     * setSongId behave the same way.
     */
    protected void setAlbumId(Long albumId) {
        this.albumId = albumId;
    }

    protected void setAlbumLogo(String albumLogo) {
            this.albumLogo = albumLogo;
    }

    protected void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    protected void setArtistId(Long artistId) {
        this.artistId = artistId;
    }

    protected void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    protected void setCdSerial(int cdSerial) {
        this.cdSerial = cdSerial;
    }

    protected void setEncodeRate(int encodeRate) {
        this.encodeRate = encodeRate;
    }

    protected void setIsCheck(int isCheck) {
        this.isCheck = isCheck;
    }

    protected void setLength(int length) {
        this.length = length;
    }

    @Deprecated
    protected void setListenFile(String listenFile) {

        this.listenFile = listenFile;

    }

    protected void setLogo(String logo) {
            this.logo = logo;
    }

    protected void setLyric(String lyric) {
        this.lyric = lyric;
    }

    protected void setLyricFile(String lyricFile) {

        this.lyricFile = lyricFile;
    }

    protected void setLyricText(String lyricText) {

        this.lyricText = lyricText;
    }

    protected void setLyricTrc(String lyricTrc) {
        this.lyricTrc = lyricTrc;
    }

    protected void setPlayLength(int playLength) {
        this.playLength = playLength;
    }

    protected void setReason(String reason) {
        this.reason = reason;
    }

    protected void setRecNote(String recNote) {
        this.recNote = recNote;
    }

    protected void setSingers(String singers) {
        this.singers = singers;
    }

    /**
     * Changing songId changes equals and hashCode, so a Song already stored in a HashSet or used
     * as a HashMap key can no longer be found there.
     */
    protected void setSongId(Long songId) {
        this.songId = songId;
    }

    protected void setSongName(String songName) {
        this.songName = songName;
    }

    protected void setSongType(int songType) {
        this.songType = songType;
    }

    protected void setTrack(int track) {
        this.track = track;
    }

    /**
     * Returns only songName, which stays null until it is set or parsed.
     */
    @Override
    public String toString() {
        return songName;
    }


}
