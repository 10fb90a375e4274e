/*
 * Deletes one file, at the path given when the job was built, when a job pool runs it; the manager
 * queues it on cancelling downloads.
 */
package cn.dradaria.music.adapter.download;

import cn.dradaria.music.externalutils.FileUtil;
import cn.dradaria.music.externalutils.Job;

final class DeleteTempFileJob extends Job {
    final DownloadThreadManager outer;
    final String filePath;

    DeleteTempFileJob(DownloadThreadManager downloadThreadManager, String tempFile) {
        this.outer = downloadThreadManager;
        this.filePath = tempFile;
    }

    @Override
    protected final void run() {
        FileUtil.deleteFile(filePath);
    }
}
