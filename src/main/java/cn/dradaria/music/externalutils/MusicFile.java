/*
 * Describes one downloadable file of a song (bitrate, link, extension, size, duration and related
 * flags), keeping each value as a string read from JSON. Music.parse builds these from its songurl
 * array and its bitrate object, and Music.calculateMemSize adds each file's estimate to its own.
 */
package cn.dradaria.music.externalutils;

import org.json.JSONObject;

public class MusicFile extends BaseObject{

    public String mFileBitrate;
    public String mFileLink;
    public String mFileExt;
    public String mIsUditionUrl;
    public String mFileSize;
    public String mFileDuration;
    public String mPreload;
    public String mShowLink;

    @Override
    public String toString() {
        return "AudioFile [mErrorCode=" + mErrorCode 
                + ", mErrorDescription="+ mErrorDescription
                + ", mFileBitrate="+ mFileBitrate 
                + ", mFileLink="+ mFileLink 
                + ", mFileExt=" + mFileExt +
                ", mIsUditionUrl="+ mIsUditionUrl 
                + ", mFileSize="+ mFileSize 
                + ", mFileDuration="+ mFileDuration
                + ", mPreload=" + mPreload 
                + ", mShowLink=" + mShowLink + "]";
    }
    @Override
    public long calculateMemSize() {
        // Sums the string field lengths, with null fields counting zero; after parse none are
        // null, because optString returns an empty string for absent keys.
        long size = 0;
        size += mFileBitrate == null ? 0 : mFileBitrate.length();
        size += mFileLink == null ? 0 : mFileLink.length();
        size += mFileExt == null ? 0 : mFileExt.length();
        size += mIsUditionUrl == null ? 0 : mIsUditionUrl.length();
        size += mFileSize == null ? 0 : mFileSize.length();
        size += mFileDuration == null ? 0 : mFileDuration.length();
        size += mPreload == null ? 0 : mPreload.length();
        size += mShowLink == null ? 0 : mShowLink.length();
        return size;
    }
    @Override
    protected void parse(JSONObject jsonObject) {
        // Each key maps to one field, and any other keys in the object are ignored.
        mFileBitrate = jsonObject.optString("file_bitrate");
        mFileLink = jsonObject.optString("file_link");
        mFileExt = jsonObject.optString("file_extension");
        mFileSize = jsonObject.optString("file_size");
        mIsUditionUrl = jsonObject.optString("is_udition_url");
        mPreload = jsonObject.optString("preload");
        mShowLink = jsonObject.optString("show_link");
        mFileDuration = jsonObject.optString("file_duration");
        
    }
    
}
