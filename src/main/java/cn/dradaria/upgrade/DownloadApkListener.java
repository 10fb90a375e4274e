/*
 * Callback contract for an APK download: start, pause, repeat, completion, integer progress, and
 * failure reported as an UpdateException.
 */
package cn.dradaria.upgrade;

import cn.dradaria.upgrade.model.UpdateException;

public interface DownloadApkListener {

    public void downloadStart();
    public void downloadPause();
    public void downloadRepeat();
    public void downloadComplete();
    public void downloadProgress(int progerss);
    public void downloadError(UpdateException updateException);

}
