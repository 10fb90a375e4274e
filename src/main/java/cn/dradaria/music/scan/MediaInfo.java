/*
 * Holds the metadata of one audio file. It is built either from a JSON object string or from a
 * MediaStore audio cursor row. Both constructors then work out the parent folder from the path and
 * fill in a missing title or album from the file name. convertToContentValues maps the fields to
 * plain column names for storage, compareTo orders items by path ignoring case, and setAlbumart
 * writes cover bytes to a file once.
 */
package cn.dradaria.music.scan;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.dradaria.music.util.BeanLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfo implements Comparable<MediaInfo>{
	public static final String TAG = "MediaInfo";
	public String mPath;
	public String mArtist;
	public String mAlbumArtist;
	public String mAlbum;
	public String mTitle;
	public String mComposer;
	public String mGenre;
	public int mTrack;
	public int mYear;
	public long mDuration;
	public long mLastModified;
	public long mFileSize;
	public String mMimeType;
	public String mAlbumArt; // album image
	public int mFileType;
	public int mHashCode;
	public boolean mIsDrm;
	public String mWriter;
	public int mCompilation;
	public String mMusicId;
	/**
	 * Set to the path up to, but not including, its last "/"; for example "/music/a/b.mp3" gives
	 * "/music/a".
	 */
	public String mParentPath;
	public String mAlbumId;
	public byte[] mAlbumImgData;
	
	public void setAlbumArt(String albumArt) {
	    mAlbumArt = albumArt;
	}
	
	/**
	 * Does nothing when data is null or mAlbum is empty. Otherwise it records the path and writes
	 * the bytes only if no file exists there yet, so an existing cover file is never overwritten.
	 * A write error is printed and mAlbumArt still keeps the path.
	 */
	public void setAlbumart(byte[] data, String albumart){
		if(data == null || TextUtils.isEmpty(mAlbum)) {
			return;
		} else {
		    mAlbumArt = albumart;
            try {
                File file = new File(mAlbumArt);
                if(!file.exists()) {
                  FileOutputStream fos = new FileOutputStream(mAlbumArt);//创建一个文件
                  try {
                      fos.write(data);//将字节数组写到文件
                  } finally {
                      fos.close();
                  }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
	}
	
	@Override
	public String toString() {
		String result =" mPath= "+mPath;
		result += "\n";
		result +="mArtist="+mArtist+" mAlbumArtist="+mAlbumArtist+" mAlbum = "+mAlbum+" mTitle = "+mTitle+"\n";
		result +=" mComposer="+mComposer+" mGenre="+mGenre+" mMimeType="+mMimeType+" mFileType="+mFileType+"\n";
		result +=" mTrack = "+mTrack+" mYear="+mYear+" mDuration="+mDuration+" mLastModified="+mLastModified+"\n";
		result +=" mFileSize="+mFileSize+" mWriter="+mWriter+" mCompilation="+mCompilation+" mIsDrm="+mIsDrm+" \n\n";
		return result;
	}
	
	/**
	 * Keys missing from the JSON leave their fields at Java defaults, except duration, which
	 * becomes -1. A JSONException skips everything after the failing key, including the parent
	 * path, title and album that are derived below.
	 */
	public MediaInfo(String audioData) {
		super();
		JSONObject audioObj;
		try {
			audioObj = new JSONObject(audioData);
		
		  if (audioObj.has("artist"))
			  mArtist = audioObj.getString("artist");
		  if (audioObj.has("albumartist"))
			  mAlbumArtist = audioObj.getString("albumartist");
		  if (audioObj.has("album"))
			  mAlbum = audioObj.getString("album");
		  if (audioObj.has("title"))
			  mTitle = audioObj.getString("title");
		  if (audioObj.has("composer"))
			  mComposer = audioObj.getString("composer");
		  if (audioObj.has("mime_type"))
			  mMimeType = audioObj.getString("mime_type");
		  if (audioObj.has("track"))
			  mTrack = audioObj.getInt("track");
		  if (audioObj.has("year"))
			  mYear = audioObj.getInt("year");
		  if (audioObj.has("duration"))
			  mDuration = audioObj.getLong("duration");
		  else {
			  mDuration = -1;
		  }
		  if (audioObj.has("path"))
			  mPath = audioObj.getString("path");
		  if (audioObj.has("last_modified"))
			  mLastModified = audioObj.getLong("last_modified");
		  if (audioObj.has("file_size"))
			  mFileSize = audioObj.getLong("file_size");
		  if (audioObj.has("writer"))
			  mWriter = audioObj.getString("writer");
		  if (audioObj.has("compilation"))
			  mCompilation = audioObj.getInt("compilation");
		  
		  if(!TextUtils.isEmpty(mPath)) {
    		  mParentPath = mPath.substring(0, mPath.lastIndexOf("/"));
		  }
		  
	      // Example: "/m/song.mp3" gives "song". For "/m.v/song" the last dot comes before the
	      // last slash, so endIndex becomes the string length and the whole file name "song" is
	      // kept.
	      if(TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(mPath)) {
              int startIndex = mPath.lastIndexOf("/");
              int endIndex = mPath.lastIndexOf(".");
              if (endIndex <= startIndex) {
                  endIndex = mPath.length();
              }
              mTitle = mPath.substring(startIndex+1, endIndex);
          }
	      // When the album is missing it falls back to the title, which by this point may itself
	      // come from the file name.
	      if(TextUtils.isEmpty(mAlbum) && !TextUtils.isEmpty(mPath)) {
              mAlbum = mTitle;
          }

	      // JSON input has no MediaStore row, so no music id is set.
	      mMusicId = null;
		 } catch (JSONException e) {
			e.printStackTrace();
		 }
	}
	
	/**
	 * The cursor must already be on a row. A missing column or a bad duration string throws inside
	 * the try, which leaves the remaining columns unset. Unlike the JSON constructor, the parent
	 * path, title and album are still derived afterwards.
	 */
	public MediaInfo(Cursor cursor) {
		super();
		try {
		    mArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
		    mAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
		    mPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
		    mTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
		    mMimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
		    // Duration is read as a string so that null or empty can map to -1; a non-numeric
		    // string throws and lands in the catch below.
		    String durationStr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
            if(!TextUtils.isEmpty(durationStr)) {
                mDuration = Long.valueOf(durationStr);
            } else {
                mDuration = -1;
            }
            mFileSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
            mMusicId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            mLastModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED));
            mAlbumId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
		} catch (Exception e) {
            BeanLog.v(TAG,e.getMessage()+" MediaInfo cursor error");
        }
		if(!TextUtils.isEmpty(mPath)) {
            mParentPath = mPath.substring(0, mPath.lastIndexOf("/"));
        }
		if(TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(mPath)) {
            int startIndex = mPath.lastIndexOf("/");
            int endIndex = mPath.lastIndexOf(".");
            if (endIndex <= startIndex) {
                endIndex = mPath.length();
            }
            mTitle = mPath.substring(startIndex+1, endIndex);
        }
		if(TextUtils.isEmpty(mAlbum) && !TextUtils.isEmpty(mPath)) {
            mAlbum = mTitle;
        }
	}

	/**
	 * Size is stored as a string. Duration is stored as a string, or as "" when it is negative.
	 * album_img and song_id are always "", and type is always 0.
	 */
	public ContentValues convertToContentValues() {
		ContentValues values = new ContentValues();
		values.put("music_id", mMusicId);
		values.put("data", mPath);
		values.put("title", mTitle);
		values.put("size", String.valueOf("" + mFileSize));
		if (mDuration>=0) {
			values.put("duration", String.valueOf(mDuration));
		} else{
			values.put("duration", "");
		}
		values.put("album", mAlbum);
		values.put("artist", mArtist);
		values.put("album_art", mAlbumArt);
		values.put("album_img", "");
		values.put("type", 0);
		values.put("parent_path", mParentPath);
		values.put("song_id", "");
		values.put("date_modified", mLastModified);
		return values;
	}

	@Override
    public int compareTo(MediaInfo another) {
        if(mPath == null) {
            return another.mPath == null ? 0 : -1;
        }
        if(another.mPath == null) {
            return 1;
        }
        return mPath.compareToIgnoreCase(another.mPath);
    }
	
}
