/*
 * Album manager backed by the shared parse manager. getAlbumSync runs the fetch on the TaskManager
 * pool, not on the calling thread, and returns the Task at once so the caller can cancel it.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.entities.OnlineAlbum;
import cn.dradaria.music.util.BeanLog;

public class XiamiAlbumManager extends NubiaAlbumManager {
    private XiamiParseManager mParseManager;

    public XiamiAlbumManager(Context context) {
        if (mParseManager == null) {
            mParseManager = XiamiParseManager.getInstance(context);
        }
    }

    @Override
    public Task getAlbumSync(final Context context, final String albumId, final INubiaAlbumListener listener) {
        Task task = new Task() {
            @Override
            public Object doInBackound() {
                OnlineAlbum album = mParseManager.getAlbumsDetailSync(albumId, false);
                AlbumEntry entryAbulm =XiamiUtilsNew.parseAlbum(album, mParseManager.parseSonglist(album));
                return entryAbulm;
            }

            @Override
            public void onPost(Object obj, int resultState) {
                AlbumEntry mOnlineAlbum = (AlbumEntry) obj;
                // Status 1 with a null album and count 0 covers both a timeout and an empty fetch
                // result; otherwise status 0 passes the entry and its mMusicCount.
                if (resultState == RESULT_TIME_OUT || mOnlineAlbum == null ) {
                    BeanLog.w("task", "onpost listener failure--");
                    listener.onGetAlbum(1, null, 0);
                } else {
                    BeanLog.w("task", "onpost listener success--");
                    listener.onGetAlbum(0, mOnlineAlbum,  mOnlineAlbum.mMusicCount);
                }
            }
        };
        // The task is queued before it is returned, so it may already be running when the caller
        // receives it.
        TaskManager.getInstance().submit(task);
        return task;
    }

    @Override
    public void clean(INubiaAlbumListener listener) {
    }

}
