/*
 * Carries one song's metadata as strings, its duration included, together with an ImageUrlEntry
 * and a PermissionInfoEntry, as a Parcelable; AlbumEntry reads its song list through this class's
 * CREATOR. writeToParcel writes the eleven strings and then the two nested entries, and the
 * private Parcel constructor reads them back in that exact order. Quality names three levels.
 */
package cn.dradaria.music.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MusicEntry implements Parcelable {

    public String mSongId;
    public String mSongName;
    public String mAlbumId;
    public String mAlbumName;
    public String mArtistId;
    public String mArtistName;
    public String mImageUrl;
    public String mFileLink;
    public String mLrcLink;
    public String mShowLink;
    public String mDuration;
    public ImageUrlEntry mImageUrlEntry;
    public PermissionInfoEntry mPermissEntry;

    public MusicEntry() {

    }

    /**
     * 试听，标准和高品质
     */
    public enum Quality {
        Low, Middle, High
    }

    @Override
    public String toString() {
        // Only the eleven string fields are printed; the two nested entries are left out, and null
        // fields print as null.
        StringBuilder builder = new StringBuilder();
        builder.append("mSongId = ").append(mSongId);
        builder.append(",mSongName = ").append(mSongName);
        builder.append(",mAlbumId = ").append(mAlbumId);
        builder.append(",mAlbumName = ").append(mAlbumName);
        builder.append(",mArtistId = ").append(mArtistId);
        builder.append(",mArtistName = ").append(mArtistName);
        builder.append(",mImageUrl = ").append(mImageUrl);
        builder.append(",mFileLink = ").append(mFileLink);
        builder.append(",mLrcLink = ").append(mLrcLink);
        builder.append(",mShowLink = ").append(mShowLink);
        builder.append(",mDuration = ").append(mDuration);
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {

        // The parcel holds values only, so inserting or reordering a write here must be mirrored
        // in the Parcel constructor, or every later field is read wrong.
        dest.writeString(mSongId);
        dest.writeString(mSongName);
        dest.writeString(mAlbumId);
        dest.writeString(mAlbumName);
        dest.writeString(mArtistId);
        dest.writeString(mArtistName);
        dest.writeString(mImageUrl);
        dest.writeString(mFileLink);
        dest.writeString(mLrcLink);
        dest.writeString(mShowLink);
        dest.writeString(mDuration);
        // writeParcelable records each nested entry's class before its fields, which lets
        // readParcelable find the right CREATOR; null entries come back as null.
        dest.writeParcelable(mImageUrlEntry, i);
        dest.writeParcelable(mPermissEntry, i);

    }

    public static final Parcelable.Creator<MusicEntry> CREATOR = new Parcelable.Creator<MusicEntry>() {
        public MusicEntry createFromParcel(Parcel in) {
            return new MusicEntry(in);
        }

        public MusicEntry[] newArray(int size) {
            return new MusicEntry[size];
        }
    };

    private MusicEntry(Parcel in) {
        mSongId = in.readString();
        mSongName = in.readString();
        mAlbumId = in.readString();
        mAlbumName = in.readString();
        mArtistId = in.readString();
        mArtistName = in.readString();
        mImageUrl = in.readString();
        mFileLink = in.readString();
        mLrcLink = in.readString();
        mShowLink = in.readString();
        mDuration = in.readString();

        // The class loader passed here is used to locate the nested class's CREATOR.
        mImageUrlEntry = in.readParcelable(ImageUrlEntry.class
                .getClassLoader());

        mPermissEntry = in.readParcelable(PermissionInfoEntry.class
                .getClassLoader());
    }

}
