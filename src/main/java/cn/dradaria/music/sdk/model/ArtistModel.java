/*
 * Builds an artist record from a local cursor row or a parcelled ArtistEntry, adding song and
 * album counts and their display strings to the shared MediaModel fields. The first constructed
 * instance loads the unknown-artist name and the singular and plural count formats into static
 * fields, so an ArtistModel must be constructed before either create method formats a count.
 * getColumnIndex must also run on the cursor first, because column positions are cached in statics
 * shared by every instance. Cursor-built artists are marked local and parcel-built ones remote.
 */
package cn.dradaria.music.sdk.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.data.ArtistEntry;
import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.util.BeanLog;

public class ArtistModel extends MediaModel
{
    /**
     * Static column positions shared by every instance; they stay 0 until getColumnIndex runs.
     */
    public static int artistIDIndex = 0;
    public static int artistIndex = 0;
    public static int artistLetterIndex = 0;
    public static int artistNumSongIndex = 0;
    public static int artistNumAlbumIndex = 0;
    public static int avg_80 = 0;
    public static int avg_120 = 0;
    public static int avg_220 = 0;
    public static int avg_330 = 0;
    public static int avg_400 = 0;
    public static int avg_640 = 0;
    public static int avg_720 = 0;
    
    /**
     * Null until the first constructor loads them; String.format throws NullPointerException when
     * handed a null format.
     */
    private static String mUnknowArtist = null; 
    private static String mFormatNumSongs = null;
    private static String mFormatNumSingleSong = null;
    /**
     * Public, so setting it back to false makes the next constructor reload these strings from its
     * context's resources.
     */
    public static boolean bInit = false;
    
    public int iMusicCount;
    public int iAlbumCount;
    public String strMusicCount;
    public String strAlbumCount;
    public ArtistModel(Context context)
    {
        super(context,TYPE_ARTIST);
        
        if(!bInit)
        {
            mUnknowArtist = context.getResources().getString(R.string.unknown_artist_name);
            mFormatNumSongs = context.getResources().getString(R.string.num_of_songs);
            mFormatNumSingleSong = context.getResources().getString(R.string.single_num_of_song);
            bInit = true;
        }
    }
    
    
    /**
     * Each lookup uses getColumnIndexOrThrow, so any missing column throws
     * IllegalArgumentException; the logs show null formats when this runs before any ArtistModel
     * has been constructed.
     */
    public static void getColumnIndex(Context context, Cursor cursor) {
        artistIDIndex = cursor.getColumnIndexOrThrow("artist_id");
        artistIndex = cursor.getColumnIndexOrThrow("artist");
        artistLetterIndex = cursor.getColumnIndexOrThrow("artist_letter");
        artistNumSongIndex = cursor.getColumnIndexOrThrow("num_of_songs");           // 该歌手下歌曲的数目
        artistNumAlbumIndex = cursor.getColumnIndexOrThrow("num_of_albums");
        avg_80 = cursor.getColumnIndexOrThrow("avg_80_80");
        avg_120 = cursor.getColumnIndexOrThrow("avg_120_120");
        avg_220 = cursor.getColumnIndexOrThrow("avg_220_220");
        avg_330 = cursor.getColumnIndexOrThrow("avg_330_330");
        avg_400 = cursor.getColumnIndexOrThrow("avg_400_400");
        avg_640 = cursor.getColumnIndexOrThrow("avg_640_640");
        avg_720 = cursor.getColumnIndexOrThrow("avg_720_720");
        BeanLog.d(TAG, "getColumnIndex() mFormatNumSingleSong=" + mFormatNumSingleSong);
        BeanLog.d(TAG, "getColumnIndex() mFormatNumSongs=" + mFormatNumSongs);
    }
    
    @Override
    public boolean createFromPracelable(Context context, Parcelable parcelable) {

        // The cast throws ClassCastException for other Parcelable types; a null entry returns true
        // with the constructor defaults left in place.
        ArtistEntry entry = (ArtistEntry)parcelable;
        
        if(entry != null){
            mTitle = entry.mArtistName;
            mMediaId = Long.parseLong(entry.mArtistId);
            // Both counts arrive as text, and non-numeric text throws NumberFormatException out of
            // this method.
            iMusicCount = Integer.parseInt(entry.mMusicCount);
            iAlbumCount = Integer.parseInt(entry.mAlbumCount);
            // When setImageSize has been called, one URL of that size is taken from the entry's
            // image set, falling back to the small avatar if the entry has no set; without a size
            // the small avatar and the whole set are kept.
            if (!TextUtils.isEmpty(mImageSize)) {
                     
                if (entry.mImageUrlEntry != null) {
                    BeanLog.v(TAG, "artistmodel entry not null");
                    mImageUrl = entry.mImageUrlEntry.getImagerUrl(mImageSize);  
                }else{
                    BeanLog.v(TAG, "artistmodel entry null");
                    mImageUrl = entry.mAvatarSmall; 
                }
                
            }else{
                mImageUrl = entry.mAvatarSmall; 
                mImageUrlEntry = entry.mImageUrlEntry;
            }
            
            // Exactly 1 uses the singular format; every other value, including 0, uses the plural
            // one.
            if(this.iMusicCount == 1)
                this.strMusicCount = String.format(mFormatNumSingleSong, this.iMusicCount);
            else
                this.strMusicCount = String.format(mFormatNumSongs, this.iMusicCount);
            if(this.iAlbumCount == 1)
                this.strAlbumCount = String.format(mFormatNumSingleSong, this.iAlbumCount);
            else
                this.strAlbumCount = String.format(mFormatNumSongs, this.iAlbumCount);
            
            mIsLocal = false;
        }
        
        return true;
    }
    
    @Override
    public boolean createFromCursor(Context context, Cursor cursor) {
        
        this.mMediaId =  Long.parseLong(cursor.getString(artistIDIndex));
        this.mTitle = cursor.getString(artistIndex);
        
        // 添加对<unknown>值的判断
        if ("<unknown>".equals(this.mTitle))
        {
            this.mTitle = mUnknowArtist;
        }
        
        // charAt(0) throws StringIndexOutOfBoundsException on an empty letter value.
        this.nameLetter = cursor.getString(artistLetterIndex).charAt(0);
        this.iMusicCount = Integer.parseInt(cursor.getString(artistNumSongIndex));
        
        if(this.iMusicCount == 1)
            this.strMusicCount = String.format(mFormatNumSingleSong, this.iMusicCount);
        else
            this.strMusicCount = String.format(mFormatNumSongs, this.iMusicCount);
        
        // The list subtitle is the formatted song count, so an artist with 12 songs shows the
        // plural format applied to 12.
        this.mSubTitle = this.strMusicCount;
        this.iAlbumCount = Integer.parseInt(cursor.getString(artistNumAlbumIndex));
        
        if(this.iAlbumCount == 1)
            this.strAlbumCount = String.format(mFormatNumSingleSong, this.iAlbumCount);
        else
            this.strAlbumCount = String.format(mFormatNumSongs, this.iAlbumCount);
        
        // A fresh image set is built from the avg_* columns, so nothing carries over from an
        // earlier row.
        this.mImageUrlEntry = new ImageUrlEntry();

        this.mImageUrlEntry.mImageUrl_80_80 = cursor.getString(avg_80);
        this.mImageUrlEntry.mImageUrl_120_120 = cursor.getString(avg_120);
        this.mImageUrlEntry.mImageUrl_220_220 = cursor.getString(avg_220);
        this.mImageUrlEntry.mImageUrl_330_330 = cursor.getString(avg_330);
        this.mImageUrlEntry.mImageUrl_400_400 = cursor.getString(avg_400);
        this.mImageUrlEntry.mImageUrl_640_640 = cursor.getString(avg_640);
        this.mImageUrlEntry.mImageUrl_720_720 = cursor.getString(avg_720);
        mIsLocal = true;
        return true;
    }

}
