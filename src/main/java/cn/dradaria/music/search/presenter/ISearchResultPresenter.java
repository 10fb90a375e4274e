/*
 * Runs a keyword summary search, serves its grouped adapter, handles item clicks and loads
 * placeholder drawables.
 */
package cn.dradaria.music.search.presenter;

import cn.dradaria.music.search.adapter.IResultMediaModelAdapter;

public interface ISearchResultPresenter {
    void searchSummaryInfo(String keyword);
    void itemClick(Object data);
    void getDefaultGridBitmap();
    IResultMediaModelAdapter getAdapter();
    void clean();
}
