/*
 * Wraps one int, mAvailable, as a Parcelable carried as a single int; toString prints it under the
 * label "mAavaliable".
 */
package cn.dradaria.music.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 权限信息
 */
public class PermissionInfoEntry implements Parcelable {

    public int mAvailable;

    public PermissionInfoEntry() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // The Parcel constructor reads exactly this one int back, so adding a field means adding a
        // matching write and read at the same position.
        dest.writeInt(mAvailable);
    }

    public static final Parcelable.Creator<PermissionInfoEntry> CREATOR = new Parcelable.Creator<PermissionInfoEntry>() {
        public PermissionInfoEntry createFromParcel(Parcel in) {
            return new PermissionInfoEntry(in);
        }

        public PermissionInfoEntry[] newArray(int size) {
            return new PermissionInfoEntry[size];
        }
    };

    private PermissionInfoEntry(Parcel in) {
        mAvailable = in.readInt();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("mAavaliable = ").append(mAvailable);
        return builder.toString();
    }
}
