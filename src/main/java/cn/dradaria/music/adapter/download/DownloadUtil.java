/*
 * Static helpers for the download feature. They cover string settings kept in a private
 * preferences file, the download quality choice, a media-scanner broadcast for a finished file,
 * observers on the download table's content URI, and queries and deletes on that table through
 * MusicDBHelper. A last helper maps download status codes to message string resources. The methods
 * share no state beyond that preferences file and the database opened with the same name and
 * version in both query helpers.
 */
package cn.dradaria.music.adapter.download;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.download.db.MusicDBConfig;
import cn.dradaria.music.download.db.MusicDBHelper;
import cn.dradaria.music.fusion.SharedPreferencesCompat;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

import java.io.File;

public class DownloadUtil {

    public static final String HIGH_BITRATE = "192";
    public static final String DEFAULT_BITRATE = "128";
    public static final String LOW_BITRATE = "64";

    public static final int MAX_DOWNLOAD_THREAD = 3;
    /**
     * Name of the private preferences file read by getStringPref and written by setStringPref.
     */
    private static final String DOWNLOAD_PREFERENCES = "DM_INFO";
    
    public static int STATE_IDLE=0;
    public static int STATE_DOWNLOAD=1;
	public static int DOWNLOAD_TYPE_SONG=0;
	public static int DOWNLOAD_TYPE_RINGTON=1;

    public static String getStringPref(Context context, String key, String defVal) {
        SharedPreferences sp = context.getSharedPreferences(DOWNLOAD_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(key, defVal);
    }

    public static void setStringPref(Context context, String key, String val) {
        SharedPreferences settings = context.getSharedPreferences(DOWNLOAD_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, val);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Maps the int setting setting_download_quality to a bitrate string. A value of 1 gives
     * DEFAULT_BITRATE ("128"). A value of 0, a missing setting, any other value or a null context
     * gives LOW_BITRATE ("64"). HIGH_BITRATE is never returned here.
     */
    public static String getDownloadQuality(Context context) {
        if(context == null){
            return DownloadUtil.LOW_BITRATE;
        }
        int current = MusicUtils.getIntPref(context, "setting_download_quality", 0);
        if (current == 0) {
            return DownloadUtil.LOW_BITRATE;
        } else if (current == 1) {
            return DownloadUtil.DEFAULT_BITRATE;
        }
        return DownloadUtil.LOW_BITRATE;
    }

    /**
     * 更新媒体库中的媒体文件
     *
     * @param context
     * @param fileName
     */
    public static void updateMediaData(Context context, String fileName) {

        BeanLog.d("JoyorDownloadManager", "DownloadUtil---updateMediaData()");

        // Asks the media scanner to scan this one file. fileName is treated as a file system path
        // by Uri.fromFile.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(fileName));
        intent.setData(uri);

        context.sendBroadcast(intent);

    }

    /**
     * Treats null, a string that is blank after trimming, and the literal text "null" as empty.
     * For example, "  null " trims to "null" and counts as empty.
     */
    public static boolean isEmpty(String s) {
        if (s == null) {
            return true;
        }
        s = s.trim();
        return s.length() == 0 || "null".equals(s);
    }

    public static void registerObserver(Context context, ContentObserver observer) {
        ContentResolver resolver = context.getContentResolver();
        // The true flag also delivers changes for URIs below the download content URI.
        resolver.registerContentObserver(MusicDBConfig.DownloadItemColumns.getContentUri(), true, observer);
    }

    public static void unregisterObserver(Context context, ContentObserver observer) {
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(observer);
    }

    /**
     * Returns true when at least one download row has a status other than 200 or 201, judged by
     * the cursor's row count. A null context, helper or cursor gives false.
     */
    public static boolean IshasDownloading(Context context) {
        boolean isExist = false;
        if (context == null) {
            return false;
        }
        MusicDBHelper dBHelper = MusicDBHelper.getInstance(context.getApplicationContext(), "nubiaMp3DB.db", 2);
        if (null != dBHelper) {
            StringBuilder where = new StringBuilder();
            where.append("status NOT IN ( " + "'200'," + "'201'" + " )");
            Cursor c = dBHelper.query(MusicDBConfig.DownloadItemColumns.getContentUri(), null, where.toString(), null,
                    null);
            if (null != c) {
                if (c.getCount() != 0) {
                    isExist = true;
                } else {
                    isExist = false;
                }
                c.close();
            }
        }
        return isExist;
    }

    /**
     * 删除下载数据库中该路径对应的记录
     * 
     * @param context
     * @param filePath
     */
    public static void deleteAudio(Context context, String filePath) {
        // Deletes download rows whose _data column equals filePath. Single quotes are doubled so
        // the SQL literal stays whole: it's.mp3 becomes 'it''s.mp3'. The delete runs only when the
        // query finds a match, and the cursor is closed either way. filePath must not be null,
        // since replace is called on it.
        MusicDBHelper dBHelper;
        Cursor cursor;

        BeanLog.d("testdownload", "deleteAudio: " + filePath);

        dBHelper = MusicDBHelper.getInstance(context.getApplicationContext(), "nubiaMp3DB.db", 2);

        StringBuilder where = new StringBuilder();
        where.append("_data=" + "'" + filePath.replace("'", "''") + "'");

        BeanLog.d("testdownload", "selection: " + where.toString());

        cursor = dBHelper.query(MusicDBConfig.DownloadItemColumns.getContentUri(), null, where.toString(), null, null);
        if (null != cursor && cursor.getCount() != 0) {
            dBHelper.delete(MusicDBConfig.DownloadItemColumns.getContentUri(), where.toString(), null);
        }
        if (null != cursor) {
            cursor.close();
        }
    }

    /**
     * Returns the string resource id of the message for a status code, or -1 for any code not
     * listed. Codes 500 and 600 share one message.
     */
    public static int commonHint(int status) {
        int resId = -1;

        switch (status) {
        case 192:
            resId = R.string.download_status_already_exist_download_queue;
            break;

        case 201:
            resId = R.string.download_status_already_exist_name;
            break;

        case 500:
        case 600:
        	resId = R.string.download_status_url_not_found;
        	break;

        case 402:
            resId = R.string.download_status_network_not_available;
            break;

        case 498:
            resId = R.string.download_status_insufficient_space;
            break;

        case 492:
            resId = R.string.download_status_file_error;
            break;

        case 495:
            resId = R.string.download_status_http_data_error;
            break;

        case 496:
            resId = R.string.download_status_http_exception;
            break;

        case 210:
            resId = R.string.download_status_invalid_pause;
            break;
        case 200:
            resId = R.string.download_status_sucess;
            break;
        case 491:
            resId = R.string.download_status_unknown_error;
            break;

        default:
            break;
        }

        return resId;
    }
}
