// Stand-in for the online SDK's tag set of a local song, read by XiamiSDK.writeFileTags.
package com.selvanix.sdk.entities;

public class LocalSongTag {
    private final String mSongName;
    private final String mSingers;
    private final String mAlbumName;
    private final String mArtistName;
    private final int mCdSerial;
    private final int mTrack;

    public LocalSongTag(String songName, String singers, String albumName, String artistName,
            int cdSerial, int track) {
        mSongName = songName;
        mSingers = singers;
        mAlbumName = albumName;
        mArtistName = artistName;
        mCdSerial = cdSerial;
        mTrack = track;
    }

    public String getSongName() {
        return mSongName;
    }

    public String getSingers() {
        return mSingers;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public int getCdSerial() {
        return mCdSerial;
    }

    public int getTrack() {
        return mTrack;
    }
}
