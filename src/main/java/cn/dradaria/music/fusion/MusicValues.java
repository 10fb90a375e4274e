/*
 * Shared constants: tab indexes and their count, local and network audio codes, list status codes,
 * and the favorite column name.
 */
package cn.dradaria.music.fusion;

public final class MusicValues {
    public static final int TAB_INTERNAL = 0;
    public static final int TAB_EXTERNAL = 1;
    public static final int TAB_RECORD = 2;
    /**
     * Equals the number of tab indexes above, which run from 0 to 2.
     */
    public static final int TAB_COUNT = 3;
    
 // local all music
    public final static int AUDIO_LOCAL = 0;
    // net music
    public final static int AUDIO_NET = 1;
    public static final int STATUS_FAVORITE = 0;//收藏
    public static final int STATUS_ALLSONGS = 1;//所有歌曲
    public static final int STATUS_ARTIST = 2;
    public static final int STATUS_ALBUM = 3;//专辑
    public static final int STATUS_FOLDER = 4;
    public static final int STATUS_CLOUD = 5;
    public static final int STATUS_PLAYLIST = 6;

    public static final String FAVORITE_COLUMN_NAME = "beansprout_favorite";
}
