/*
 * Runs a typed detail search over a from/to range, serves its adapter, handles item clicks and
 * toggles a network receiver.
 */
package cn.dradaria.music.search.presenter;

import cn.dradaria.music.search.adapter.IMediaModelAdapter;

public interface ISearchDetailPresenter {
    void itemClick(Object data);
    void getDefaultGridBitmap(String type);
    void searchDetail(String type, String mediaCode, int from, int to);
    IMediaModelAdapter getAdapter();
    void registerNetWorkReceiver();
    void unRegisterNetWorkReceiver();
    void clean();
}
