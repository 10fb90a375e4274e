/*
 * Represents a top-list entry. The two-string constructor makes a non-local model with the given
 * title, subtitle and an empty image URL, parcel conversion always reports failure, and cursor
 * conversion only sets the local flag.
 */
package cn.dradaria.music.sdk.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;

public class ToplistModel extends MediaModel {

    public ToplistModel(Context context) {
        super(context, 4);
    }

    public ToplistModel(Context context, String subtitle, String title) {
        super(context, 4);
        this.mTitle = title;
        this.mSubTitle = subtitle;
        this.mImageUrl = "";
        this.mIsLocal = false;
    }

    @Override
    public boolean createFromPracelable(Context context, Parcelable object) {
        return false;
    }

    @Override
    public boolean createFromCursor(Context context, Cursor cursor) {
        this.mIsLocal = true;
        return true;
    }
}
