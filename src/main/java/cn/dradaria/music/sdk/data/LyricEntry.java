/*
 * Holds a song's title, its artist and a lyric link.
 */
package cn.dradaria.music.sdk.data;

public class LyricEntry {

    public String mTitle;
    public String mArtist;
    public String mLrcLink; // 歌词链接

}
