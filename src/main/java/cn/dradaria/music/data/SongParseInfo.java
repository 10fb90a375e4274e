/*
 * Public-field record of song details with singer, album, lyric URL and source, plus a state code
 * and description.
 */
package cn.dradaria.music.data;

public class SongParseInfo {

    public String mId;
    public String mName;
    public String mSingerId;

    public String mSingerName;
    public String mSingerImageUrl;
    public String mAlbumName;
    public int mAlbumId;
    public String mAlbumImageUrl;
    public String mLrcUrl;
    public String mSongSource;
    public String mStateCode;
    public String mStateDescription;

}
