/*
 * Holds the download directory, starting from the configured default and changeable through
 * setDownloadPath, and counts any status from 400 to 599 as an error.
 */
package cn.dradaria.music.adapter.download;

import cn.dradaria.music.externalutils.ConfigurationHelper;

import java.io.File;

final class DownloadPaths {
    public static final String SEPARATOR = File.separator;
    public static String downloadPath = ConfigurationHelper.getDefaultDownloadPath();
    public static final File downloadDir = new File(DownloadPaths.downloadPath);

    public static boolean isErrorStatus(int status) {
        return (status >= 400 && status < 600);
    }

    public static void setDownloadPath(String path) {
        DownloadPaths.downloadPath = path;
    }
}
