/*
 * Receives the output of a summary search: album and artist placeholder drawables, a result group
 * with its id, total and title, or an error with its keyword.
 */
package cn.dradaria.music.search.iview;

import android.graphics.drawable.BitmapDrawable;

import cn.dradaria.music.sdk.model.MediaModel;

import java.util.List;

public interface ISearchResultView {
    void onGetDefaultBitmap(BitmapDrawable albumDrawable, BitmapDrawable artistDrawable);
    void onSearchComplete(List<MediaModel> mediaList,
            int meidaId, int totalItems, String groupTitle);
    void onSearchError(int resultCode, String keyword);
}
