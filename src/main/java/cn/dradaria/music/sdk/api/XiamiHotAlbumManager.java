/*
 * Pages through the week's hot albums. A background task asks the shared parse manager for the
 * "all" category, starting at start and taking length items, and onPost converts the returned
 * albums to AlbumEntry objects for the listener.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;
import android.util.Pair;

import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.entities.OnlineAlbum;

import java.util.ArrayList;
import java.util.List;

public class XiamiHotAlbumManager extends NubiaHotAlbumManager {

    private XiamiParseManager mParseManager;

    public XiamiHotAlbumManager(Context context) {
        if (null == mParseManager) {
            mParseManager = XiamiParseManager.getInstance(context);
        }
    }

    /**
     * 异步查询热门专辑,主要是分页.
     *
     * @param start
     * @param length
     * @param listener
     */
    @Override
    public Task getHotAlbumSync(final int start, final int length, final
            IGetHotAlbumListener listener) {
        Task task = new Task() {
            @Override
            public final Object doInBackound() {
                return mParseManager.getWeekHotAlbumsSync("all", start, length);
            }

            @Override
            public final void onPost(Object obj, int error) {
                // The error argument is not read here. A null listener or a null pair means the
                // listener is never called. An empty or null album list reports null with code 1,
                // and a non-empty one reports the converted list with code 0.
                if (listener != null) {
                    Pair<String, List<OnlineAlbum>> pair = (Pair<String, List<OnlineAlbum>>) obj;
                    if (pair != null) {
                        List<OnlineAlbum> hotList = pair.second;
                        ArrayList<AlbumEntry> result = XiamiUtilsNew.parseAlbumList(hotList);
                        if (hotList == null || hotList.size() == 0) {
                            listener.onGetHotAlbum(null, 1);
                        } else {
                            listener.onGetHotAlbum(result, 0);
                        }
                    }
                }
            }
        };
        TaskManager.getInstance().submit(task);
        return task;
    }

}
