/*
 * Carries one radio station as a Parcelable: an id, a name, an image URL, an int type and an
 * optional ImageUrlEntry. writeToParcel writes the three strings, the int, then the nested entry,
 * and the private Parcel constructor reads them back in that order.
 */
package cn.dradaria.music.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RadioEntry implements Parcelable {

    public String mRadioId;
    public String mRadioName;
    public String mImageUrl;
    public int mType;
    public ImageUrlEntry mImageUrlEntry;

    @Override
    public String toString() {
        // The nested ImageUrlEntry is not printed.
        StringBuilder builder = new StringBuilder();
        builder.append("mRadioId = ").append(mRadioId);
        builder.append(",mRadioName = ").append(mRadioName);
        builder.append(",mImageUrl = ").append(mImageUrl);
        builder.append(",mType = ").append(mType);
        return builder.toString();
    }

    public RadioEntry() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(mRadioId);
        dest.writeString(mRadioName);
        dest.writeString(mImageUrl);
        // mType goes through writeInt and must be read with readInt at the same position, or every
        // later value shifts.
        dest.writeInt(mType);
        dest.writeParcelable(mImageUrlEntry, i);
    }

    public static final Parcelable.Creator<RadioEntry> CREATOR = new Parcelable.Creator<RadioEntry>() {
        public RadioEntry createFromParcel(Parcel in) {
            return new RadioEntry(in);
        }

        public RadioEntry[] newArray(int size) {
            return new RadioEntry[size];
        }
    };

    private RadioEntry(Parcel in) {
        mRadioId = in.readString();
        mRadioName = in.readString();
        mImageUrl = in.readString();
        mType = in.readInt();

        mImageUrlEntry = in.readParcelable(ImageUrlEntry.class.getClassLoader());
    }
}
