/*
 * Receives the output of a detail search: the placeholder drawable, a page of MediaModel items
 * with the total count, errors, and network connect or disconnect events.
 */
package cn.dradaria.music.search.iview;

import android.graphics.drawable.BitmapDrawable;

import cn.dradaria.music.sdk.model.MediaModel;

import java.util.List;

public interface ISearchDetailView {
    void onGetDefaultBitmap(BitmapDrawable defaultDrawable);
    void onSearchComplete(List<MediaModel> mediaList,
            int totalItems);
    void onSearchError(int resultCode, String message);
    void onNetWorkConnected();
    void onNetWorkError();
}
