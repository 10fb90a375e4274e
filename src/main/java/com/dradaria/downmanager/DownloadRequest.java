package com.dradaria.downmanager;

import java.util.UUID;

/**
 * One file to fetch, from srcUri to destUri. DownloadManager keeps its row in the downloads table
 * under uuid and fills in the sizes as the transfer goes.
 */
public class DownloadRequest {
    final String mUuid = UUID.randomUUID().toString();

    private final String mSrcUri;

    private final String mDestUri;

    volatile long mTotalSize = -1;

    volatile long mDownloadSize;

    volatile boolean mSupportContinue;

    volatile int mStatus;

    /** Set by pause and delete; the transfer stops at its next block. */
    volatile boolean mStopped;

    volatile DownloadListener mDownloadListener;

    private volatile String mExtraValue;

    public DownloadRequest(String srcUri, String destUri) {
        mSrcUri = srcUri;
        mDestUri = destUri;
    }

    public String getSrcUri() {
        return mSrcUri;
    }

    public String getDestUri() {
        return mDestUri;
    }

    public long getDownloadSize() {
        return mDownloadSize;
    }

    /** -1 until the server has told the length. */
    public long getTotalSize() {
        return mTotalSize;
    }

    public String getExtraValue() {
        return mExtraValue;
    }

    public void setExtraValue(String extraValue) {
        mExtraValue = extraValue;
    }

    /** A listener of this request only, called after the manager's listeners; null for none. */
    public void setDownloadListener(DownloadListener listener) {
        mDownloadListener = listener;
    }
}
