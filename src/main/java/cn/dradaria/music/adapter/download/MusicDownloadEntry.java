/*
 * Holds one download record: track metadata, source and save locations, byte counts, status and
 * visibility fields, and the task that runs it. The 22-argument constructor fills most fields at
 * once. update refreshes a similar set in place but leaves the url, digest, music id and bitrate
 * alone. Many fields are package-private, so code in the download package reads and writes them
 * directly rather than through the getters.
 */
package cn.dradaria.music.adapter.download;

public class MusicDownloadEntry {
	DownloadTask mDownloadThread;
	int mId;
	public String mUrl;
	public String mArtist;
	public String mPostFix;
	public String mAlbum;
	public String mTrackTitle;
	public String mUrlDigest;
	public long mAddedTime;
	public long mTotalBytes;
	public long mCurrentBytes;
	public long mMusicId;
	public String mLyricUrl;
	/**
	 * volatile, so a change made on one thread is visible to reads on another thread.
	 */
	volatile boolean mHasActiveThread;
	public String mArtistAvatar;

	public String mFileName;
	public String mSavePath;
	public String mSaveName;
	/**
	 * Returned by getFullPath. Neither the constructor nor update sets it, so it stays null until
	 * assigned directly.
	 */
	String mData;
	/**
	 * Returned by getMusicVersion. Like mData, it is set by neither the constructor nor update.
	 */
	String mMusicVersion;
	public boolean isExist;
	public long mLastMod;
	int mVisibility;
	int mUserAction;
	int mDownloadStatus;
	int mNotifiedStatus = 700;
	public String bitrate;
	boolean mMediaScanned;
	boolean isPending = false;
	boolean isRunning = false;
	/**
	 * Reset to 0 together with mMultiDownloadNum by clearMultiDownload.
	 */
	public long mMultiDownloadTag=0;
	public int mMultiDownloadNum=0;
	public boolean mIsHD ;
	public boolean mIsLossless ;
	public boolean mShowToast;
	public void clearMultiDownload(){
		mMultiDownloadTag=0;
		mMultiDownloadNum=0;
	}

	/**
	 * Leaves every other field at its Java default or its field initializer. This includes
	 * mNotifiedStatus and the pending and running flags.
	 */
	public MusicDownloadEntry() {
		mHasActiveThread = false;
		mDownloadThread = null;
	}
	
	public MusicDownloadEntry(int id, String url, String urlDigest, String title, String artist, String album, String artistAvatar, String lyricUrl, String path,
			String fileName, String saveName, String postFix, long addedTime, long lastMod, int visibility, int control, int status, long totalBytes,
			long currentBytes, boolean mediaScanned, long songId, String bitrate) {
		mId = id;
		mUrl = url;
		mUrlDigest = urlDigest;
		mTrackTitle = title;
		mArtist = artist;
		mAlbum = album;
		mArtistAvatar = artistAvatar;
		mLyricUrl = lyricUrl;
		mSavePath = path;
		mFileName = fileName;
		mSaveName = saveName;
		mPostFix = postFix;
		mLastMod = lastMod;
		mAddedTime = addedTime;
		mVisibility = visibility;
		// The control argument is stored in mUserAction, which toString prints under the label
		// mControl.
		mUserAction = control;
		mDownloadStatus = status;
		mTotalBytes = totalBytes;
		mCurrentBytes = currentBytes;
		mMediaScanned = mediaScanned;
		mMusicId = songId;
		this.bitrate = bitrate;
	}

	@Override
	public String toString() {
		// Some labels differ from the field names: mArtistAvatar prints as mSingerImg and mMusicId
		// as mSongId. bitrate, mIsHD, mIsLossless, mShowToast and the multi-download fields are
		// left out.
		return "DownloadInfo [mId=" + mId + ", mUrl=" + mUrl + ", mUrlDigest=" + mUrlDigest + ", mTrackTitle=" + mTrackTitle + ", mAlbum=" + mAlbum
				+ ", mArtist=" + mArtist + ", mSingerImg=" + mArtistAvatar + ", mLyricUrl=" + mLyricUrl + ", mFileName=" + mFileName + ", mSavePath=" + mSavePath
				+ ", mSaveName=" + mSaveName + ", mPostFix=" + mPostFix + ", isExist="+isExist+", mAddedTime=" + mAddedTime + ", mLastMod=" + mLastMod + ", mVisibility=" + mVisibility + ", mControl=" + mUserAction
				+ ", mStatus=" + mDownloadStatus + ", mTotalBytes=" + mTotalBytes + ", mCurrentBytes=" + mCurrentBytes + ", mMediaScanned=" + mMediaScanned
				+ ", mHasActiveThread=" + mHasActiveThread + ", mData=" + mData + ", mSongId=" + mMusicId + ", mSongVersion="+mMusicVersion+", mDownloadThread=" + mDownloadThread
				+ "]";
	}

	/**
	 * The url, urlDigest and songId arguments are accepted but not stored, so mUrl, mUrlDigest and
	 * mMusicId keep their earlier values. bitrate is not a parameter and is left untouched.
	 */
	void update(int id, String url, String urlDigest, String title, String artist, String album, String artistAvatar, String lyricUrl, String path,
			String fileName, String saveName, String postFix, long addedTime, long lastMod, int visibility, int control, int status, long totalBytes,
			long currentBytes, boolean mediaScanned, long songId) {
		mId = id;
		mTrackTitle = title;
		mArtist = artist;
		mAlbum = album;
		mArtistAvatar = artistAvatar;
		mLyricUrl = lyricUrl;

		mSavePath = path;
		mFileName = fileName;
		mSaveName = saveName;
		mPostFix = postFix;
		mLastMod = lastMod;
		mAddedTime = addedTime;

		mVisibility = visibility;
		mUserAction = control;
		mDownloadStatus = status;
		mTotalBytes = totalBytes;
		mCurrentBytes = currentBytes;
		mMediaScanned = mediaScanned;
	}

	public String getTrackTitle() {
		return mTrackTitle;
	}

	public String getAlbum() {
		return mAlbum;
	}

	public String getArtist() {
		return mArtist;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getSavePath() {
		return mSavePath;
	}

	/**
	 * Returns mData as it stands; it is not built from mSavePath and mFileName.
	 */
	public String getFullPath() {
		return mData;
	}

	public String getPostFix() {
		return mPostFix;
	}

	public int getDownloadStatus() {
		return mDownloadStatus;
	}

	public long getMusicId() {
		return mMusicId;
	}

	public boolean isHD() {
		return mIsHD;
	}

	public boolean isLossless() {
		return mIsLossless;
	}

	public String getMusicVersion() {
		return mMusicVersion;
	}

	public String getLyricUrl() {
		return mLyricUrl;
	}

	public long getTotalBytes() {
		return mTotalBytes;
	}

	public long getCurrentBytes() {
		return mCurrentBytes;
	}

	public String getBitrate() {
		return bitrate;
	}

	public String getArtistAvatar() {
		return mArtistAvatar;
	}
}
