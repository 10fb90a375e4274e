/*
 * Carries one artist's profile as a Parcelable: an id, a name, four avatar strings, mPic1000, a
 * description, album and song counts, and an optional ImageUrlEntry. The counts are stored as
 * strings, not numbers. writeToParcel and the private Parcel constructor must keep the same order,
 * which differs from the declaration order: mPic1000 is written after the description and both
 * counts.
 */
package cn.dradaria.music.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ArtistEntry implements Parcelable {

    public String mArtistId;

    public String mArtistName;

    public String mAvatarBig;
    public String mAvatarMiddle;
    public String mAvatarSmall;
    public String mAvatarMini;

    public String mPic1000;

    public String mAlbumCount;

    public String mMusicCount;

    public String mDescription;

    public ImageUrlEntry mImageUrlEntry;

    public ArtistEntry() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(mArtistId);
        dest.writeString(mArtistName);
        dest.writeString(mAvatarBig);
        dest.writeString(mAvatarMiddle);
        dest.writeString(mAvatarSmall);
        dest.writeString(mAvatarMini);
        dest.writeString(mDescription);
        dest.writeString(mAlbumCount);
        dest.writeString(mMusicCount);
        dest.writeString(mPic1000);
        // The nested entry goes last and is read back with ImageUrlEntry's class loader so its
        // CREATOR can be found; a null entry comes back as null.
        dest.writeParcelable(mImageUrlEntry,i);
    }

    public static final Parcelable.Creator<ArtistEntry> CREATOR = new Parcelable.Creator<ArtistEntry>() {
        public ArtistEntry createFromParcel(Parcel in) {
            return new ArtistEntry(in);
        }

        public ArtistEntry[] newArray(int size) {
            return new ArtistEntry[size];
        }
    };

    private ArtistEntry(Parcel in) {
        mArtistId = in.readString();
        mArtistName = in.readString();
        mAvatarBig = in.readString();
        mAvatarMiddle = in.readString();
        mAvatarSmall = in.readString();
        mAvatarMini = in.readString();
        mDescription = in.readString();
        mAlbumCount = in.readString();
        mMusicCount = in.readString();
        mPic1000 = in.readString();

        mImageUrlEntry = in.readParcelable(ImageUrlEntry.class.getClassLoader());
    }
}
