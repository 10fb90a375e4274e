package cn.dradaria.music.externalutils;

import java.io.File;
import java.util.List;

public class FileUtil {

    /**
     * Replaces the characters that file systems refuse (\ / : * ? " < > | and control characters)
     * with '_' and trims the name.
     */
    public static String filterFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    public static boolean deleteFile(String path) {
        if (TextUtil.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.delete();
    }

    /**
     * Deletes the companion of each path that has the extension ext instead of its own, e.g. the
     * "dir/song.temp" left by the download of "dir/song.mp3". The paths themselves stay.
     */
    public static void clearFiles(List<String> paths, String ext) {
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            if (TextUtil.isEmpty(path)) {
                continue;
            }
            int dot = path.lastIndexOf('.');
            String base = dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path;
            deleteFile(base + "." + ext);
        }
    }
}
