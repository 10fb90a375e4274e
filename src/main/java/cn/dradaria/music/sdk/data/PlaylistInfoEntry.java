/*
 * Holds a playlist's id, name, image URL and its songs; unlike PlaylistEntry it is not Parcelable.
 */
package cn.dradaria.music.sdk.data;

import java.util.List;

public class PlaylistInfoEntry {

    public String mPlaylistId;

    public String mPlaylistName;

    public String mImageUrl;

    public List<MusicEntry> mMusicList;
}
