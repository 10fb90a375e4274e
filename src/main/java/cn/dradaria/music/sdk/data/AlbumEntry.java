/*
 * Carries one album's metadata and, optionally, its song list as a Parcelable. writeToParcel and
 * the private Parcel constructor form a pair: the constructor reads the same fields in the same
 * order they were written, and CREATOR calls that constructor. Songs are rebuilt through
 * MusicEntry.CREATOR, so each nested song passes through MusicEntry's own parcel constructor.
 */
package cn.dradaria.music.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AlbumEntry implements Parcelable {

    public String mAlbumId; // 专辑ID
    public String mAlbumName; // 专辑名称
    public String mArtistId; // 歌手ID
    public String mArtistName; // 歌手名称
    public String mAlbumDescription; // 专辑介绍
    public int mMusicCount;

    public String mPic1000; // 封面大图
    public String mPicBig;
    public String mPicSmall;

    public int totalCount;

    public ImageUrlEntry mImageUrlEntry;

    public long mPublishTime;

    public ArrayList<MusicEntry> mMusicList;

    public AlbumEntry() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // A parcel holds values without field names, so this order must match the reads in the
        // Parcel constructor exactly; mImageUrlEntry and mPublishTime are not written, so a
        // rebuilt copy has them null and 0.
        dest.writeString(mAlbumId);
        dest.writeString(mAlbumName);
        dest.writeString(mArtistId);
        dest.writeString(mArtistName);
        dest.writeString(mAlbumDescription);
        dest.writeInt(mMusicCount);
        dest.writeString(mPic1000);
        dest.writeString(mPicBig);
        dest.writeString(mPicSmall);
        dest.writeInt(totalCount);
        dest.writeTypedList(mMusicList);

    }

    public static final Parcelable.Creator<AlbumEntry> CREATOR = new Parcelable.Creator<AlbumEntry>() {
        public AlbumEntry createFromParcel(Parcel in) {
            return new AlbumEntry(in);
        }

        public AlbumEntry[] newArray(int size) {
            return new AlbumEntry[size];
        }
    };

    private AlbumEntry(Parcel in) {
        mAlbumId = in.readString();
        mAlbumName = in.readString();
        mArtistId = in.readString();
        mArtistName = in.readString();
        mAlbumDescription = in.readString();
        mMusicCount = in.readInt();
        mPic1000 = in.readString();
        mPicBig = in.readString();
        mPicSmall = in.readString();
        totalCount = in.readInt();

        // A fresh list is created before reading, so mMusicList is never null on an album rebuilt
        // from a parcel.
        mMusicList = new ArrayList<MusicEntry>();
        in.readTypedList(mMusicList, MusicEntry.CREATOR);
    }

}
