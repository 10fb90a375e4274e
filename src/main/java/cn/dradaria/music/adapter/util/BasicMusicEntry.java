/*
 * Describes one download request: the song id, bit rate and progress listener are fixed at
 * construction. A multi-download tag and count are set by callers afterwards and read back
 * unchanged.
 */
package cn.dradaria.music.adapter.util;

import cn.dradaria.music.adapter.download.MusicDownloadManager;

public class BasicMusicEntry {
    private long mSongId;
    private String mBitRate;
    /**
     * Both multi-download fields stay 0 until their setters are called.
     */
    private int mMultiDownloadNum;
    private long mMultiDownloadTag;

    // 传进的下载监听器
    private MusicDownloadManager.DownloadProgressListener mListener;

    public BasicMusicEntry(long songId, String bitRate, MusicDownloadManager.DownloadProgressListener listener) {
        mSongId = songId;
        mBitRate = bitRate;
        mListener = listener;
    }

    public void setMultiDownloadTag(long tag) {
        mMultiDownloadTag = tag;
    }

    public long getMultiDownloadTag() {
        return mMultiDownloadTag;
    }

    public void setMultiDownloadNum(int num) {
        mMultiDownloadNum = num;
    }

    public int getMultiDownloadNum() {
        return mMultiDownloadNum;
    }

    public long getSongId() {
        return mSongId;
    }

    public String getBitRate() {
        return mBitRate;
    }

    public MusicDownloadManager.DownloadProgressListener getDownloadProgressListener() {
        return mListener;
    }
}
