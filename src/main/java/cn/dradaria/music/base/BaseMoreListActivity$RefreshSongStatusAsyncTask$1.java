/*
 * Extends the activity's image-loading thread type, passes the activity to its constructor, and
 * keeps the enclosing refresh task in this$0.
 */
package cn.dradaria.music.base;

final class BaseMoreListActivity$RefreshSongStatusAsyncTask$1 extends BaseMoreListActivity.ImageLoadThread {
    final /* synthetic */ BaseMoreListActivity.RefreshSongStatusAsyncTask this$0;

    BaseMoreListActivity$RefreshSongStatusAsyncTask$1(BaseMoreListActivity.RefreshSongStatusAsyncTask refreshSongStatusAsyncTask, BaseMoreListActivity baseMoreListActivity) {
        super(baseMoreListActivity);
        this.this$0 = refreshSongStatusAsyncTask;
    }
}
