/*
 * Holds one song's metadata parsed from a JSON response, together with the MusicFile entries that
 * describe its downloadable files. parse fills the public string fields from the top-level object
 * or from a nested songinfo or content object. It also builds the file list from songurl and
 * bitrate and derives the bitrates list from all_rate. calculateMemSize adds up the string lengths
 * of these fields and of each MusicFile, so it gives a count of characters rather than bytes.
 * isValid reports whether parsing found a song id.
 */
package cn.dradaria.music.externalutils;

import cn.dradaria.music.util.BeanLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Music extends BaseObject {

    private static final long serialVersionUID = 1L;

    public String mId;
    public String mLrcLink;
    public String mPicBig;
    public String mPicSmall;
    public String mUid;
    public String mTitle;
    public String mArtist;
    public String mArtistId;
    public String mAlbumId;
    public String mAlbumNo;
    public String mAlbumTitle;
    public String mLanguage;
    public String mPicPremium;
    public String mPicHuge;
    public String mCountry;
    public String mCompose;
    public String mPublishTime;
    public String mFileDuration;
    public String mCopyType;
    public String mLyricist;
    public String mArea;
    public String mVersion;
    public String mDescription;
    public String mAutoId;
    public String mUpdateDate;
    public String mIsNew;
    public String mRank;
    public String mResouceType;
    public String mRelateStatus;
    public String bitrate;
    /**
     * Filled only by parse: it holds the all_rate entries, or the single value "128" when all_rate
     * is missing or empty.
     */
    public ArrayList<String> bitrates;
    
    /**
     * Starts empty. parse replaces it with the songurl files and then appends the bitrate file,
     * and setItems stores the caller's list reference as given.
     */
    private List<MusicFile> mMusicFiles = new ArrayList<MusicFile>();

    public void addItem(MusicFile cat) {
        mMusicFiles.add(cat);
    }
    
    /**
     * Returns the live list, so changes the caller makes to it show up in this object.
     */
    public List<MusicFile> getItems() {
        return mMusicFiles;
    }

    public void setItems(List<MusicFile> list) {
        this.mMusicFiles = list;
    }

    @Override
    public String toString() {
        return "Music [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mSongId=" + mId
                + ", mLrcLink=" + mLrcLink + ", mPicBig=" + mPicBig + ", mPicSmall=" + mPicSmall + ", mUid=" + mUid
                + ", mTitle=" + mTitle + ", mArtist=" + mArtist + ", mArtistId=" + mArtistId + ", mAlbumId=" + mAlbumId
                + ", mAlbumNo=" + mAlbumNo + ", mAlbumTitle=" + mAlbumTitle + ", mLanguage=" + mLanguage + ", mCountry="
                + mCountry + ", mCompose=" + mCompose + ", mPublishTime=" + mPublishTime + ", mFileDuration="
                + mFileDuration + ", mCopyType=" + mCopyType + ", mSongWriting=" + mLyricist + ", mArea=" + mArea
                + ", mVersion=" + mVersion + ", mDescription=" + mDescription + ", mAutoId=" + mAutoId
                + ", mUpdateDate=" + mUpdateDate + ", mIsNew=" + mIsNew + ", mRank=" + mRank + ", mResouceType="
                + mResouceType + ", mRelateStatus=" + mRelateStatus + ", mMusicFiles=" + mMusicFiles + "]";
    }

    @Override
    public long calculateMemSize() {
        // Sums the length of each listed string field, with null counting as zero; for example, an
        // id "123" and a title "Love" give 7 before any files are added.
        long size = 0;
        size += mId == null ? 0 : mId.length();
        size += mLrcLink == null ? 0 : mLrcLink.length();
        size += mPicBig == null ? 0 : mPicBig.length();
        size += mPicSmall == null ? 0 : mPicSmall.length();
        size += mUid == null ? 0 : mUid.length();
        size += mTitle == null ? 0 : mTitle.length();
        size += mArtist == null ? 0 : mArtist.length();
        size += mArtistId == null ? 0 : mArtistId.length();
        size += mAlbumId == null ? 0 : mAlbumId.length();
        size += mAlbumNo == null ? 0 : mAlbumNo.length();
        size += mAlbumTitle == null ? 0 : mAlbumTitle.length();
        size += mLanguage == null ? 0 : mLanguage.length();
        size += mCountry == null ? 0 : mCountry.length();
        size += mCompose == null ? 0 : mCompose.length();
        size += mPublishTime == null ? 0 : mPublishTime.length();
        size += mFileDuration == null ? 0 : mFileDuration.length();
        size += mCopyType == null ? 0 : mCopyType.length();
        size += mLyricist == null ? 0 : mLyricist.length();
        size += mArea == null ? 0 : mArea.length();
        size += mVersion == null ? 0 : mVersion.length();
        size += mDescription == null ? 0 : mDescription.length();
        size += mAutoId == null ? 0 : mAutoId.length();
        size += mUpdateDate == null ? 0 : mUpdateDate.length();
        size += mIsNew == null ? 0 : mIsNew.length();
        size += mRank == null ? 0 : mRank.length();
        size += mResouceType == null ? 0 : mResouceType.length();
        size += mRelateStatus == null ? 0 : mRelateStatus.length();
        
        // Each non-null MusicFile adds its own field lengths, and null entries in the list are
        // skipped.
        if(!CollectionUtil.isEmpty(mMusicFiles)) {
            for(MusicFile file: mMusicFiles) {
                if(file != null) {
                    size += file.calculateMemSize();
                }
            }
        }
        return size;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
    	
    	// songurl is read first because setItems replaces the whole list; the bitrate file is
    	// appended afterwards so that both survive.
    	if(jsonObject.has("songurl")){
    		
    		JSONObject objSongUrl = jsonObject.optJSONObject("songurl");
    		
    		JSONArray jsonObjUrl = (objSongUrl != null) ? objSongUrl.optJSONArray("url"):null;
    		setItems(new JSONHelper<MusicFile>().parseJSONArray(jsonObjUrl, new MusicFile()));
    	}
    	
    	if(jsonObject.has("bitrate")){
    		JSONObject objBitrate = jsonObject.optJSONObject("bitrate");
	        MusicFile file = new MusicFile();
	        file.parse(objBitrate);
	        addItem(file);
    	}
    	
    	// Song fields may sit in a nested songinfo object, or else in content; when neither is an
    	// object, the top-level object is read directly.
    	JSONObject obj;
    	if ((obj = jsonObject.optJSONObject("songinfo")) == null) {
            obj = jsonObject.optJSONObject("content");
        }
        if (obj != null) {
            jsonObject = obj;
        }    	
    	
        // optString yields an empty string for a missing key, so every field below is non-null
        // unless filterEmTag turns an empty value into null.
        mId = jsonObject.optString("song_id");
        if (TextUtil.isEmpty(mId)) {
            mId = jsonObject.optString("songid");
        }
        
        mTitle = filterEmTag(jsonObject.optString("title"));
        // Artist falls back from artist_name to author to artist, and the first non-empty value
        // wins before em tags are stripped.
        mArtist = jsonObject.optString("artist_name");
        if (TextUtil.isEmpty(mArtist)) {
            mArtist = jsonObject.optString("author");
        }
        if (TextUtil.isEmpty(mArtist)) {
            mArtist = jsonObject.optString("artist");
        }
        mArtist = filterEmTag(mArtist);
        mUid = jsonObject.optString("ting_uid");
        mArtistId = jsonObject.optString("artist_id");
        mAlbumId = jsonObject.optString("album_id");
        mLrcLink = jsonObject.optString("lrclink");
        mAlbumTitle = filterEmTag(jsonObject.optString("album_title"));
        mLanguage = jsonObject.optString("language");
        mPicBig = jsonObject.optString("pic_big");
        mPicPremium = jsonObject.optString("pic_premium");
        mPicHuge = jsonObject.optString("pic_huge");
        // pic_s500 is used only when pic_big is missing or empty.
        if(TextUtil.isEmpty(mPicBig)) {
            mPicBig = jsonObject.optString("pic_s500");
        }
        mPicSmall = jsonObject.optString("pic_small");
        
        mCountry = jsonObject.optString("country");
        mCompose = jsonObject.optString("compose");
        mLyricist = jsonObject.optString("songwriting");
        mArea = jsonObject.optString("area");
        mPublishTime = jsonObject.optString("publishtime");
        mFileDuration = jsonObject.optString("file_duration");
        mAlbumNo = jsonObject.optString("album_no");
        mVersion = jsonObject.optString("versions");
        // versions takes precedence, and version is read only when versions is missing or empty.
        if (TextUtil.isEmpty(mVersion)) {
            mVersion = jsonObject.optString("version");
        }

        mDescription = jsonObject.optString("song_desc");
        mCopyType = jsonObject.optString("copy_type");
        mAutoId = jsonObject.optString("auto_id");
        mUpdateDate = jsonObject.optString("update_date");
        mIsNew = jsonObject.optString("is_new");
        mRank = jsonObject.optString("rank_change");
        mResouceType = jsonObject.optString("resource_type");
        mRelateStatus = jsonObject.optString("relate_status");
        
        String formats = jsonObject.optString("all_rate");// 获得可用码率
        BeanLog.d("music", " bitrates = " + formats);
        // all_rate is a comma-separated list. Each entry is trimmed and kept unless it equals
        // "flac" in any case; an empty last entry is dropped. Without all_rate, the list is just
        // "128".
        if (!TextUtil.isEmpty(formats)) {
            ArrayList<String> rates = new ArrayList<String>();
            int index = formats.indexOf(",");
            // For example, "128, 320,flac" yields "128" and "320". Empty middle entries, as in
            // "128,,320", are kept as empty strings, because only the last entry is checked for
            // emptiness.
            while (index != -1) {
                String rate = formats.substring(0, index).trim();
                // FLAC entries are skipped.
                if (!rate.equalsIgnoreCase("flac")) {
                    rates.add(rate);
                }
                // Drops the consumed entry and its comma, so the loop ends once no comma is left
                // and formats holds only the last entry.
                formats = formats.substring(index + 1);
                index = formats.indexOf(",");
            }
            String lastRate = formats.trim();
            if (!TextUtil.isEmpty(lastRate) && !lastRate.equalsIgnoreCase("flac")) {
                rates.add(lastRate);
            }
            bitrates = rates;
        } else {
            bitrates = new ArrayList<String>();
            bitrates.add("128");
        }
    }

    /**
     * Removes <em> and </em> markers, and the first pattern also matches any single character
     * between < and em>; for example, "<em>Love</em> Song" becomes "Love Song". Null or empty
     * input returns null, not an empty string.
     */
    private String filterEmTag(String city) {
        return TextUtil.isEmpty(city) ? null : city.replaceAll("(<.em>)|(<em>)|(</em>)", "");
    }
    
    /**
     * A song counts as valid once parse has found a non-empty song_id or songid.
     */
    public boolean isValid() {
        return !TextUtil.isEmpty(mId);
    }

    /**
     * Numeric ids are valid only when strictly positive, so zero and negative values are rejected.
     */
    public static boolean isValidId(long songId) {
        return songId > 0;
    }
}
