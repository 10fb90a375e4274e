package cn.dradaria.music.util;

import android.os.Environment;

import java.io.File;

/**
 * The secondary (removable) storage volume, named by the SECONDARY_STORAGE environment variable
 * as the platform sets it.
 */
public class EnvironmentProxy {

    /**
     * Returns null when there is no secondary volume.
     */
    public static File getSecondaryStorageDirectory() {
        String path = System.getenv("SECONDARY_STORAGE");
        if (path == null || path.length() == 0) {
            return null;
        }
        // The variable may list several volumes separated by ':'; the first is the SD card.
        File dir = new File(path.split(":")[0]);
        return dir.isDirectory() ? dir : null;
    }

    /**
     * One of the Environment.MEDIA_* states, never null.
     */
    public static String getSecondaryStorageState() {
        File dir = getSecondaryStorageDirectory();
        if (dir == null) {
            return Environment.MEDIA_REMOVED;
        }
        return Environment.getExternalStorageState(dir);
    }
}
