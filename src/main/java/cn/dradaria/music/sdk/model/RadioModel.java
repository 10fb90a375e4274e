/*
 * Builds a radio model from a RadioEntry parcel by copying its name, images, numeric id and type,
 * and marks it non-local; a model built from a cursor is only marked local, and no columns are
 * read.
 */
package cn.dradaria.music.sdk.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;

import cn.dradaria.music.sdk.data.RadioEntry;

public class RadioModel extends MediaModel {
    public int mRadioType = 0;

    public RadioModel(Context context) {
        super(context, 2);
    }

    @Override
    public boolean createFromPracelable(Context context, Parcelable object) {
        RadioEntry entry = (RadioEntry) object;
        if (null != entry) {
            this.mTitle = entry.mRadioName;
            this.mImageUrl = entry.mImageUrl;
            this.mImageUrlEntry = entry.mImageUrlEntry;
            // The string id must be a decimal long; any other value throws NumberFormatException
            // out of this method.
            this.mMediaId = Long.parseLong(entry.mRadioId);
            this.mRadioType = entry.mType;
            this.mIsLocal = false;
        }
        return true;
    }

    @Override
    public boolean createFromCursor(Context context, Cursor cursor) {
        this.mIsLocal = true;
        return true;
    }
}
