package cn.dradaria.music.externalutils;

import java.io.File;

import cn.dradaria.music.util.BeanLog;

public class FileUtil {

    /**
     * Drops the characters a file name cannot hold: \ / : * ? " < > | and control characters.
     */
    public static String filterFileName(String fileName) {
        if (TextUtil.isEmpty(fileName)) {
            return fileName;
        }
        return fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
    }

    public static void deleteFile(String path) {
        if (!TextUtil.isEmpty(path)) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                BeanLog.w("FileUtil", "cannot delete " + path);
            }
        }
    }
}
