package cn.dradaria.music.adapter.fusion;

import android.graphics.Bitmap;

/**
 * 定义在顶拖条上显示歌曲封面区域更新的接口
 */

public interface INotificationListener {
    /**
     * 通知通告栏更新UI需求
     */
    public void notifyupdateNotificationUI();

    /**
     * 通知通告栏更新UIBM，包含bm封面
     */
    public void notifyupdateNotificationUIBm(final Bitmap bm);
}
