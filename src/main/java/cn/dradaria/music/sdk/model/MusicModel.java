/*
 * Builds a song record from a parcelled MusicEntry or from the current row of a local song cursor,
 * and on the cursor path also decides whether the song's file is a downloaded copy in the app's
 * song cache. Unlike the album and artist models, createFromCursor calls getColumnIndex itself on
 * every row, and each lookup uses getColumnIndex, so an absent column gives -1 instead of
 * throwing. Column positions, the cache path and the unknown-artist name are static and shared;
 * the name is loaded by the first constructor, while every constructor refreshes the cache path.
 */
package cn.dradaria.music.sdk.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.PathManager;

import java.io.File;

/**
 * 音频类
 */
public class MusicModel extends MediaModel{

	/**
	 * Re-read from PathManager by each constructor, and again by createFromCursor when it is
	 * empty.
	 */
	public static String sCachePath;
    public static int index_id = 0;
    public static int index_music_id = 0;
    public static int index_title = 0;
    public static int index_data = 0;
    public static int index_album = 0;
    public static int index_album_id = 0;
    public static int index_artist = 0;
    public static int index_artist_id = 0;
    public static int index_duration = 0;
    public static int index_type = 0;
    public static int index_title_key = 0;
    public static int index_title_letter = 0;
    public static int index_song_id = 0;
    public static int index_image80 = 0;
    public static int index_image120 = 0;
    public static int index_image220 = 0;
    public static int index_image330 = 0;
    public static int index_image400 = 0;
    public static int index_image640 = 0;
    public static int index_image720 = 0;
    public static int index_album_art = 0;
    public static int index_available = 0;
    private static String mUnknowArtist = null; 
    public static boolean bInit = false;
    
    public String mAlbumArtImage;
    public String mAlbum;               //专辑名称
    public String mArtist;              //艺术家姓名
    public String mSongId;              // 歌曲 id
    public String mData;
    
    /**
     * The parcel path sets this to 1; the cursor path copies the row's type column.
     */
    public int mAudioType;       //  1=在线
    public boolean mIsDownload; 
    /**
     * True when the availability flag equals 0, on both the parcel and the cursor paths.
     */
    public boolean mAvaliable;
    public int mDownloadStatus;
    public int mSongStatus;
	public String mSongPath;
    
    public MusicModel(Context context){
        super(context,TYPE_MUSIC);
        
        sCachePath = PathManager.getInstance(context).getCachePath(PathManager.PathTag.SONGS);
        
        if(!bInit)
        {
            mUnknowArtist = context.getResources().getString(R.string.unknown_artist_name);
            bInit = true;
        }
    }
    
    public static void getColumnIndex(Context context, Cursor cursor) {
        index_id = cursor.getColumnIndex("_id");
        index_music_id = cursor.getColumnIndex("music_id");
        index_title = cursor.getColumnIndex("title");
        index_data = cursor.getColumnIndex("data");
        index_album = cursor.getColumnIndex("album");
        index_album_id = cursor.getColumnIndex("album_id");
        index_artist = cursor.getColumnIndex("artist");
        index_artist_id = cursor.getColumnIndex("artist_id");
        index_duration = cursor.getColumnIndex("duration");
        index_type = cursor.getColumnIndex("type");
        index_title_key = cursor.getColumnIndex("title_key");
        index_title_letter = cursor.getColumnIndex("title_letter");
        index_album_art = cursor.getColumnIndex("album_art");
        index_image80 = cursor.getColumnIndex("image_url_80_80");
        index_image120 = cursor.getColumnIndex("image_url_120_120");
        index_image220 = cursor.getColumnIndex("image_url_220_220");
        index_image330 = cursor.getColumnIndex("image_url_330_330");
        index_image400 = cursor.getColumnIndex("image_url_400_400");
        index_image640 = cursor.getColumnIndex("image_url_640_640");
        index_image720 = cursor.getColumnIndex("image_url_720_720");
        index_song_id = cursor.getColumnIndex("song_id");
        index_available = cursor.getColumnIndex("available_flag");
    }

    /**
     * Any exception, such as a wrong parcel type, a non-numeric song id or a null permission
     * entry, is printed and turned into a false return instead of propagating.
     */
    @Override
    public boolean createFromPracelable(Context context, Parcelable parcelable) {
    	
    	try{
            MusicEntry entry = (MusicEntry)parcelable;
            this.entryObj = entry;
            if(entry != null){
                this.mTitle = entry.mSongName;
                this.mImageUrl = entry.mImageUrl;
                mImageUrlEntry = entry.mImageUrlEntry;
                this.mMediaId =  Long.parseLong(entry.mSongId); 
                mIsLocal = false;
                this.mSubTitle = entry.mArtistName;
                mArtist = entry.mArtistName;
                mAlbum = entry.mAlbumName;
                mSongId = entry.mSongId;
                mAudioType = 1;
                this.mAvaliable = entry.mPermissEntry.mAvailable == 0;
            }
        }catch(Exception ex){
        	ex.printStackTrace();
            return false;
        }   
        return true;
    }

    /**
     * 结构体设置
     */
    @Override
    public boolean createFromCursor(Context context, Cursor cursor) {  
        // A null or empty cursor returns false before any column lookup.
        if(cursor == null || cursor.getCount() == 0)
            return false;
        
        // Lookups are redone for each row, so this model follows whatever cursor layout it is
        // given.
        getColumnIndex(context, cursor);
        
        // A scratch entry that gathers the row's fields; it is never stored in entryObj, and only
        // its title, artist and album values reach this model.
        MusicEntry entry = new MusicEntry();
        
        entry.mSongId = cursor.getString(index_music_id);
        entry.mSongName = cursor.getString(index_title);
        entry.mAlbumId = cursor.getString(index_album_id);
        entry.mAlbumName = cursor.getString(index_album);
        entry.mArtistId = cursor.getString(index_artist_id);
        entry.mArtistName = cursor.getString(index_artist);
        // song_id is optional; when the column is absent the index is -1 and mSongId stays null.
        if(index_song_id >= 0)
        {
            
            mSongId = cursor.getString(index_song_id);
        }
        // If one image read throws, the fields after it keep their prior values, and mImageUrl
        // keeps the constructor's empty string.
        try {
        	mImageUrlEntry = new ImageUrlEntry();
        	mImageUrlEntry.mImageUrl_80_80=cursor.getString(index_image80);
        	mImageUrlEntry.mImageUrl_120_120=cursor.getString(index_image120);
        	mImageUrlEntry.mImageUrl_220_220=cursor.getString(index_image220);
        	mImageUrlEntry.mImageUrl_330_330=cursor.getString(index_image330);
        	mImageUrlEntry.mImageUrl_400_400=cursor.getString(index_image400);
        	mImageUrlEntry.mImageUrl_640_640=cursor.getString(index_image640);
        	mImageUrlEntry.mImageUrl_720_720=cursor.getString(index_image720);
        	// The list image is the 80x80 URL, the smallest size stored.
        	mImageUrl=cursor.getString(index_image80);
        	mAlbumArtImage=cursor.getString(index_album_art);
        	
        } catch (Exception e) {
	    	// image columns may be missing from the cursor
		}
        
        entry.mFileLink = null;
        entry.mLrcLink = null;
        entry.mShowLink = null;
        // If the duration or first-letter read fails, nameLetter keeps its default and the rest of
        // the row is still read.
        try {
            entry.mDuration = cursor.getString(index_duration);
            this.nameLetter = cursor.getString(index_title_letter).charAt(0); 
        } catch (Exception e) {
            // duration or letter columns may be missing or empty
        }
        this.mTitle = entry.mSongName;
        
        // 添加对<unknown>值的判断
        if (null != entry.mArtistName && (!entry.mArtistName.equals("<unknown>")))
        {
            this.mSubTitle = entry.mArtistName;
        }
        else
        {
            this.mSubTitle = mUnknowArtist;
        }
        
        // The media id comes from the _id column, while the music_id value goes only into the
        // scratch entry.
        this.mMediaId = cursor.getLong(index_id);
        
        mData = cursor.getString(index_data);
        mIsDownload = false;
        // Counted as downloaded only when the data path is non-empty, the file exists and its path
        // contains the cache path; an existing file under the cache directory gives true, the same
        // file elsewhere gives false.
        if (!TextUtils.isEmpty(mData)) {
            File cacheSong = new File(mData);
            if(TextUtils.isEmpty(sCachePath)){
            	sCachePath = PathManager.getInstance(context).getCachePath(PathManager.PathTag.SONGS);
            }        
            if (cacheSong.exists() && cacheSong.getPath().contains(sCachePath)) {
                mIsDownload = true; 
            }
        
        }
        BeanLog.d(TAG, "createFromCursor() mIsDownload=" + mIsDownload);
        
        // Taken from the subtitle, so the localized unknown name replaces "<unknown>" here too.
        mArtist = this.mSubTitle;
        mAlbum = cursor.getString(index_album);
        mAudioType = cursor.getInt(index_type);
        mIsLocal = true;
        // When the index is 0 or -1 the flag is not read and mAvaliable keeps its previous value,
        // false on a new model.
        if(index_available > 0){
            this.mAvaliable = cursor.getInt(index_available) == 0;
        }
        
        return true;
    }
}
