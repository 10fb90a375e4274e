/*
 * Shared string constants for the update module. ROOT_DIR is computed from the external storage
 * directory once, when the class loads, and the APK directory is built by appending to it.
 */
package cn.dradaria.upgrade.utils;

import android.os.Environment;

public class Constant {

    /******************* root dir ***************************/
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory() + "/.appupdate/";
    /******************* down dir ****************************/
    public static final String DOWNLOAD_APK_DIR = ROOT_DIR + "/apk/";

    public static final String DOWNLOAD_COMPLETE = "download_complete";

    public static final String PATCH_NAME = "update.patch";

    public static final String MD5_IN_VERINFO = "md5_in_verinfo";

}
