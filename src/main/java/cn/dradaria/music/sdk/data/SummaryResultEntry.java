/*
 * Groups song, album and artist lists; each stays null until assigned.
 */
package cn.dradaria.music.sdk.data;

import java.util.List;

public class SummaryResultEntry {

    public List<MusicEntry> mMusicList;
    public List<AlbumEntry> mAlbumList;
    public List<ArtistEntry> mArtistList;

}
