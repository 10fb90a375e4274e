/*
 * Builds a playlist record from a parcelled PlaylistEntry or a local playlist cursor row, and also
 * serves as the placeholder entries for the favourites list and the add-playlist action when
 * constructed with TYPE_ACTION_LOVE or TYPE_ACTION_NEW. The cursor path looks up its six columns
 * by name on each call, so it needs no prior index setup, and splits local from network playlists
 * by the stored type. putImageUrlFromCursor can be called afterwards to attach a single image URL.
 */
package cn.dradaria.music.sdk.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.data.PlaylistEntry;

public class PlaylistModel extends MediaModel
{
    /**
     * These codes describe mPlayListType, read from the playlist_type column, and are separate
     * from the MediaModel mType codes.
     */
    public static final int  TYPE_LOCAL_PLAYLIST = 1; // 本地歌单
    public static final int  TYPE_NET_PLAYLIST = 2; // 网络歌单
    public static final int     TYPE_NET_ALBUM = 3; // 网络专辑
    public static final int     TYPE_NET_TOPLIST = 4; // 网络 top 榜
    public static final int TYPE_NET_ARTIST = 5; // 网络关注的歌星     
    public static final int TYPE_NET_HOTSONG = 6; // 网络热门歌曲   
    public long mNetId;
	public int mPlayListType;
    public int numMusic;
    /**
     * Only the two action types get a title from resources; any other type keeps the empty title
     * set by MediaModel.
     */
    public PlaylistModel(Context context, int type)
    {
        super(context,type);
        if(mType == TYPE_ACTION_LOVE)
        	mTitle = context.getResources().getString(R.string.local_favorite);
		if(mType == TYPE_ACTION_NEW)
			mTitle = context.getResources().getString(R.string.local_add_playlist);
    }
    

    public PlaylistModel(Context context)
    {
        super(context,TYPE_PLAYLIST);
    }
    
    @Override
    public boolean createFromPracelable(Context context,Parcelable parcelable)
    {
        PlaylistEntry entry = (PlaylistEntry)parcelable;
        if(entry != null)
        {
            this.mTitle = entry.mPlaylistName;
            // With a size set, one URL is picked from the entry's image set and mImageUrlEntry
            // stays unset; without one, the whole set and the default URL are copied.
            if (!TextUtils.isEmpty(mImageSize)) {
            	this.mImageUrl = entry.mImageUrlEntry.getImagerUrl(mImageSize);  
            }else{
            	this.mImageUrlEntry = entry.mImageUrlEntry;
            	this.mImageUrl = entry.mImageUrl;
            }
            // A non-numeric id throws NumberFormatException; a null entry returns true with
            // defaults left in place.
            this.mMediaId =  Long.parseLong(entry.mPlaylistId); 
            mIsLocal = false;
        }
        return true;
    }
    
    /**
     * Size 0 reads the 220x220 column and any other value reads album_art; either way the URL
     * lands in the 220x220 slot of a new set, replacing the previous set.
     */
    public void putImageUrlFromCursor(Cursor cursor, int size){
    	if (cursor != null ) {
	    	int index = 0;
	    	if (size == 0) {
	    		index = cursor.getColumnIndexOrThrow("image_url_220_220");
	    	}else {
	    		index = cursor.getColumnIndexOrThrow("album_art");
	    	}
	    	this.mImageUrlEntry = new ImageUrlEntry();
	    	this.mImageUrlEntry.mImageUrl_220_220 = cursor.getString(index);
    	}
    }
    
    @Override
    public boolean createFromCursor(Context context, Cursor cursor) {
        boolean out = true;
        if (cursor != null ) {
            int argIndexName = cursor.getColumnIndexOrThrow("playlist_name");
            int argIndexId = cursor.getColumnIndexOrThrow("playlist_id");
            int argIndexNumSongs = cursor.getColumnIndexOrThrow("playlist_num_songs");
            int argIndexType = cursor.getColumnIndexOrThrow("playlist_type");
            int argIndexImage = cursor.getColumnIndexOrThrow("playlist_image_url");
            int argNetMediaId = cursor.getColumnIndexOrThrow("playlist_media_id");
            this.mTitle = cursor.getString(argIndexName);
            this.mPlayListType = (int)cursor.getLong(argIndexType);
            
            // Only type 1 counts as local; every other value, including network albums and top
            // lists, is marked remote and also records the network id.
            if (mPlayListType == TYPE_LOCAL_PLAYLIST) {
                this.mMediaId = cursor.getLong(argIndexId);
                mIsLocal = true;
            }else{
                this.mMediaId = cursor.getLong(argIndexId);
                this.mNetId = cursor.getLong(argNetMediaId);
                mIsLocal = false;       
            }
            this.mImageUrl = cursor.getString(argIndexImage);
            // The song count is narrowed from long to int before the subtitle is formatted from
            // the singlesongs resource.
            this.numMusic = (int)cursor.getLong(argIndexNumSongs); 
            this.mSubTitle = String.format(context.getResources().getString(R.string.singlesongs, this.numMusic));         
        }else{
            // A null cursor is the only case that returns false.
            out = false;
        }
        return out;
    }
}
