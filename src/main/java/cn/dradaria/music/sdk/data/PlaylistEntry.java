/*
 * Carries a playlist's id, name, image URL and optional ImageUrlEntry as a Parcelable. The Parcel
 * constructor reads the three strings and then the nested entry in the same order writeToParcel
 * writes them.
 */
package cn.dradaria.music.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaylistEntry implements Parcelable {

    public String mPlaylistId;

    public String mPlaylistName;

    public String mImageUrl;

    public ImageUrlEntry mImageUrlEntry;

    public PlaylistEntry() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(mPlaylistId);
        dest.writeString(mPlaylistName);
        dest.writeString(mImageUrl);
        // The nested entry is read back with ImageUrlEntry's class loader; a null entry stays
        // null.
        dest.writeParcelable(mImageUrlEntry, i);

    }

    public static final Parcelable.Creator<PlaylistEntry> CREATOR = new Parcelable.Creator<PlaylistEntry>() {
        public PlaylistEntry createFromParcel(Parcel in) {
            return new PlaylistEntry(in);
        }

        public PlaylistEntry[] newArray(int size) {
            return new PlaylistEntry[size];
        }
    };

    private PlaylistEntry(Parcel in) {
        mPlaylistId = in.readString();
        mPlaylistName = in.readString();
        mImageUrl = in.readString();
        mImageUrlEntry = in.readParcelable(ImageUrlEntry.class.getClassLoader());
    }
}
