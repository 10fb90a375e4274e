/*
 * Builds an album record for list display from either the current row of a local cursor or a
 * parcelled AlbumEntry, filling the shared MediaModel fields plus album-specific ones. Column
 * positions are cached in static fields shared by every AlbumModel, so getColumnIndex must run on
 * a cursor before createFromCursor reads from it. The parcel path copies the entry's fields,
 * formats its publish time as the subtitle and converts each nested MusicEntry into a MusicModel.
 * Cursor-built albums are marked local and parcel-built ones remote.
 */
package cn.dradaria.music.sdk.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.util.BeanLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlbumModel extends MediaModel{
    public String mAlbumDescription;
    public String mArtistId;
    public String mArtistName;
    /**
     * Filled only by createFromPracelable, and holds only the tracks whose conversion succeeded.
     */
    public ArrayList<MusicModel> mMusicModelList;
    public int numMusic;
    
    /**
     * Static, so every instance shares them; they stay 0 until getColumnIndex runs, and a later
     * call with a cursor of a different layout changes them for all instances.
     */
    public static int albumIDIndex = 0;
    public static int albumIndex = 0;
    public static int albumLetterIndex = 0;
    public static int albumArtIndex = 0;
    public static int ArtistIndex = 0;
    public static int albumSongsIndex = 0;    
    public static int albumImg80Index = 0;
    public static int albumImg120Index = 0;
    public static int albumImg220Index = 0;
    public static int albumImg330Index = 0;
    public static int albumImg400Index = 0;
    public static int albumImg640Index = 0;
    public static int albumImg720Index = 0;
    public static int albumImgIndex = 0;
    private static boolean bInit = false;
    
    /**
     * Every column except album_id is looked up with getColumnIndexOrThrow, so a cursor missing
     * any of them throws IllegalArgumentException; album_id uses getColumnIndex and yields -1 when
     * absent.
     */
    public static void getColumnIndex(Context context, Cursor cursor) {
        albumIDIndex = cursor.getColumnIndex("album_id");
        albumIndex = cursor.getColumnIndexOrThrow("album");
        albumLetterIndex = cursor.getColumnIndexOrThrow("album_letter");
        albumArtIndex = cursor.getColumnIndexOrThrow("album_art");
        albumSongsIndex = cursor.getColumnIndexOrThrow("num_of_songs");
        ArtistIndex = cursor.getColumnIndexOrThrow("artist");
        albumImgIndex = cursor.getColumnIndexOrThrow("image_url");
        albumImg80Index = cursor.getColumnIndexOrThrow("image_url_80_80");
        albumImg120Index = cursor.getColumnIndexOrThrow("image_url_120_120");
        albumImg220Index = cursor.getColumnIndexOrThrow("image_url_220_220");
        albumImg330Index = cursor.getColumnIndexOrThrow("image_url_330_330");
        albumImg400Index = cursor.getColumnIndexOrThrow("image_url_400_400");
        albumImg640Index = cursor.getColumnIndexOrThrow("image_url_640_640");
        albumImg720Index = cursor.getColumnIndexOrThrow("image_url_720_720");

    }

    public AlbumModel(Context context)
    {
        super(context, MediaModel.TYPE_ALBUM);

        if(!bInit)
        {
            bInit = true;
        }
    }

    @Override
    public boolean createFromCursor(Context context, Cursor cursor)
    {
        // The id comes back as text and is parsed, so non-numeric text throws
        // NumberFormatException, and charAt(0) two lines below throws on an empty letter value.
        this.mMediaId =  Long.parseLong(cursor.getString(albumIDIndex));
        this.mTitle = cursor.getString(albumIndex);
        this.nameLetter = cursor.getString(albumLetterIndex).charAt(0);
        this.mArtistName = cursor.getString(ArtistIndex);
        // For local albums the subtitle is the artist name; parcel-built albums put the formatted
        // publish date here instead.
        this.mSubTitle = mArtistName; 
        this.mImageUrl = cursor.getString(albumArtIndex);
        
        this.mImageUrlEntry = new ImageUrlEntry();

        this.mImageUrlEntry.mImageUrl_80_80 = cursor.getString(albumImg80Index);
        this.mImageUrlEntry.mImageUrl_120_120 = cursor.getString(albumImg120Index);
        this.mImageUrlEntry.mImageUrl_220_220 = cursor.getString(albumImg220Index);
        this.mImageUrlEntry.mImageUrl_330_330 = cursor.getString(albumImg330Index);
        this.mImageUrlEntry.mImageUrl_400_400 = cursor.getString(albumImg400Index);
        this.mImageUrlEntry.mImageUrl_640_640 = cursor.getString(albumImg640Index);
        this.mImageUrlEntry.mImageUrl_720_720 = cursor.getString(albumImg720Index);
        
        mIsLocal = true;
        
        return true;
    }

    /**
     * Formats a millisecond timestamp with the date pattern held in a string resource and logs the
     * raw value with that pattern.
     */
    private String convertTime(long srcTime){
        SimpleDateFormat formatter = new SimpleDateFormat (mContext.getResources().getString(R.string.album_data));
        Date curDate = new Date(srcTime);
        String str = formatter.format(curDate);
        
         BeanLog.v("albumtime", srcTime+" "+mContext.getResources().getString(R.string.album_data));
        return str;
    }
    
    @Override
    public boolean createFromPracelable(Context context,Parcelable parcelable)
    {
        // The cast throws ClassCastException for any other Parcelable type; a null entry leaves
        // the constructor defaults in place and the method still returns true.
        AlbumEntry entry = (AlbumEntry)parcelable;
        this.entryObj = entry;
        if(entry != null)
        {
            this.mTitle = entry.mAlbumName;
            this.mImageUrl = entry.mPicBig;
            this.mMediaId =  Long.parseLong(entry.mAlbumId);
            this.mArtistId = entry.mArtistId;
            this.mArtistName = entry.mArtistName;
            this.mAlbumDescription = entry.mAlbumDescription;       
            this.mImageUrlEntry = entry.mImageUrlEntry;
            this.mMusicModelList = new ArrayList<MusicModel>();
            // publish time is in seconds
            this.mSubTitle = convertTime(entry.mPublishTime*1000L);
            if(entry.mMusicList != null)
            {
                // This raw size is only the loop bound; the final count is set after the loop.
                this.numMusic = entry.mMusicList.size();
                for(int i=0;i<this.numMusic;i++)
                {
                    MusicModel tmp = new MusicModel(context);
                    MusicEntry tmpEntry = entry.mMusicList.get(i);
                    // Null entries and entries whose conversion returns false are skipped rather
                    // than added.
                    if(tmpEntry != null)
                    {
                        if(tmp.createFromPracelable(context,tmpEntry))
                        {
                            this.mMusicModelList.add(tmp);
                        }
                    }
                }
            }else{
                this.numMusic = 0;
            }
            // Counts only the tracks actually kept, so 10 entries with 2 nulls give 8.
            this.numMusic = this.mMusicModelList.size();
            
            mIsLocal = false;
        }
        return true;
    }
}
