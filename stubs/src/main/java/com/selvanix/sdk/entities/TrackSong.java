// Stand-in for the online SDK's played-song record, read by UTUtil.trackPlay.
package com.selvanix.sdk.entities;

public class TrackSong {
    private final String mSongId;
    private final String mSongName;
    private final String mArtistName;
    private final boolean mLocal;

    public TrackSong(String songId, String songName, String artistName, boolean local) {
        mSongId = songId;
        mSongName = songName;
        mArtistName = artistName;
        mLocal = local;
    }

    public String getSongId() {
        return mSongId;
    }

    public String getSongName() {
        return mSongName;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public boolean isLocal() {
        return mLocal;
    }
}
