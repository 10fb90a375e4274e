/*
 * Defines the common display record for media lists: a type code, id, titles, image fields and a
 * local flag, which subclasses fill from a cursor row or a parcel. The base createFromCursor and
 * createFromPracelable return false, so only overriding subclasses report success. Callers wanting
 * one image size call setImageSize before createFromPracelable, because subclasses read mImageSize
 * during conversion.
 */
package cn.dradaria.music.sdk.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;

import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.util.BeanLog;

/**
 * 每种媒体占有的外形
 */
public class MediaModel
{
    public static final String TAG = "MediaModel";

	/**
	 * Holds one of the TYPE_* codes below; the playlist subclass also uses the action codes for
	 * its favourite and add-playlist entries.
	 */
	public int mType;
    public static final int TYPE_PLAYLIST = 0;
    public static final int TYPE_ARTIST = 1;
    public static final int TYPE_RADIO = 2;
    public static final int TYPE_MUSIC = 3;
    public static final int TYPE_TOPLIST = 4;
    public static final int TYPE_ALBUM = 5;
    public static final int TYPE_ACTION_LOVE 	= 10;
    public static final int TYPE_ACTION_NEW 	= 11;

    
    public boolean hasLetterGroup = false;
    public int     mGroupId;            // 隶属于哪个组（比如：歌手 A,歌手 B)
    public boolean mIsLocal;            // 是否是本地存在  
    public long    mMediaId;            // 媒体id
    public char    nameLetter;          // 姓名显示所示的首字母

    public String mTitle;               // 主标题
    public String mSubTitle;            // 副标题

    public String mImageUrl;            // url地址
    public String mImageSize;			// 要取的图片尺寸
    public ImageUrlEntry mImageUrlEntry;
    
    
    /**
     * Set to the source parcel entry by the album and music models; it stays null for the others
     * and is returned by getEntry.
     */
    public Object entryObj = null;   

    protected Context mContext;
    
    /**
     * Title, subtitle and image URL start as empty strings, so a model whose conversion writes
     * nothing still shows empty text.
     */
    public MediaModel(Context context,int itype)
    {
        this.hasLetterGroup = false;
        this.mType = itype;
        this.mGroupId = 0;
        this.mMediaId = 0;
        this.mImageUrl = "";
        this.mTitle = "";
        this.mSubTitle = "";
        this.entryObj = null;
        this.mContext = context;
    }
    
    public boolean createFromPracelable(Context context,Parcelable parcelable)
    {
        return false;
    }
    
    public void setImageSize(String size){
    	this.mImageSize = size;
    }
    
    public boolean createFromCursor(Context context, Cursor cursor)
    {
        return false;
    } 
    
    /**
     * Reads playlist_type from the cursor's current row; a null cursor, a missing column or a
     * failed read all give -1, with the exception logged rather than thrown.
     */
    public static int getPlayListType(Context context, Cursor cursor) {
    	int type = -1;
    	if (cursor != null ){
	    	try{
		    	int index = cursor.getColumnIndexOrThrow("playlist_type");
		        type = cursor.getInt(index);
	    	}catch(Exception e){
	    		BeanLog.e(TAG, "getCursorType Exception=" + e.toString());
	    	}
    	}
    	return type;
    }
    
    public Object getEntry(){
    	return this.entryObj;
    }
}
