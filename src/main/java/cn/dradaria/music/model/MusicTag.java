package cn.dradaria.music.model;

/**
 * The [ti:], [ar:], [al:] and [by:] tags of a lyric file, filled by MusicLyric.
 */
public class MusicTag {
    private String mTitle;
    private String mArtist;
    private String mAlbum;
    private String mMaker;

    public MusicTag() {

    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public void setAlbum(String album) {
        mAlbum = album;
    }

    public void setmMaker(String maker) {
        mMaker = maker;
    }

    public void reset() {
        mTitle = null;
        mArtist = null;
        mAlbum = null;
        mMaker = null;
    }
}
