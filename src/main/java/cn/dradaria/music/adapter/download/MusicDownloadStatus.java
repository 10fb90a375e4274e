/*
 * Integer codes shared by the download classes. They cover startDownload and save-path results,
 * adapter errors handled in onGetMusicDownloadEntry, user actions, notification states and
 * download statuses. No two constants share a value, so a code from one group cannot be mistaken
 * for another.
 */
package cn.dradaria.music.adapter.download;

public class MusicDownloadStatus {
    public static final int SUCCESS = 1000;
    /**
     * Returned by startDownload when the entry passed every check and was handed to the adapter.
     */
    public static final int SUCCESS_ADD_DOWNLOAD = 2000;

    /**
     * 2001, 2003 and 2004 all concern the save path, and startDownloadMultiSongs stops a batch on
     * any of them; 2002 only affects that one song.
     */
    public static final int ERROR_SAVE_PATH_NOT_EXIST = 2001;
    public static final int ERROR_INVALID_SONG_ID = 2002;
    public static final int ERROR_SAVE_PATH_NOT_DIRECTORY = 2003;
    public static final int ERROR_SAVE_PATH_CANNOT_WRITE = 2004;

    /**
     * Starting value in startDownload and its result for a null entry, which shows no toast.
     */
    public static final int ERROR_UNKNOW = 99;
    public static final int ERROR_URL_FAIL = 98;
    public static final int ERROR_NOT_SPACE = 97;

    public static final int ERROR_CLIENT_PROTOCOL = 1001;
    public static final int ERROR_FILE_NOT_FOUND = 1002;
    public static final int ERROR_IO = 1003;

    /**
     * Adapter results for which onGetMusicDownloadEntry shows a dedicated message and records a
     * failure; any other adapter code starts the download.
     */
    public static final int ERROR_COPY_RIGHT = 22009;
    public static final int ERROR_NON_PAYMENT_ACCOUNT = 22465;
    public static final int ERROR_PAYFAILED = 22466;
    public static final int ERROR_GETMUSIC = 22467;

    /**
     * Passed to recordMultiStatus when the adapter result leads to starting the download.
     */
    public static final int USER_ACTION_NONE = -1;
    public static final int USER_ACTION_DOWNLOAD = 0;
    public static final int USER_ACTION_PAUSE = 1;
    public static final int USER_ACTION_RESUME = 2;
    public static final int USER_ACTION_RESTART = 3;
    public static final int USER_ACTION_STOP = 4;

    public static final int NOTIFIED_STATUS_NONE = 700;
    public static final int NOTIFIED_STATUS_DOWNLOAD = 701;
    public static final int NOTIFIED_STATUS_PAUSE = 702;

    public static final int STATUS_UNDOWNLOADED = 189;
    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_RUNNING_PAUSED = 193;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_ALREADY_EXIST = 201;
    public static final int STATUS_INVALID_OPERATION_PAUSE = 210; // 非法的暂停操作
    public static final int STATUS_INVALID_OPERATION_RESUME = 211; // 非法的继续暂停下载操作

    /**
     * The following codes are offsets from this base. For example, STATUS_CANCELED is 300 + 190 =
     * 490 and STATUS_FOREIGN_IP is 300 + 201 = 501, one above STATUS_URL_NOT_FOUND, which is
     * declared after it.
     */
    public static final int STATUS_BASE_2 = 300; // 从300开始的错误码为定位问题类的错误码
    public static final int STATUS_BAD_REQUEST = STATUS_BASE_2 + 100;
    public static final int STATUS_NETWORK_NOT_AVAILABLE = STATUS_BASE_2 + 102;
    public static final int STATUS_NOT_ACCEPTABLE = STATUS_BASE_2 + 106;
    public static final int STATUS_LENGTH_REQUIRED = STATUS_BASE_2 + 111;
    public static final int STATUS_PRECONDITION_FAILED = STATUS_BASE_2 + 112;
    public static final int STATUS_CANCELED = STATUS_BASE_2 + 190; // 正常的删除
    public static final int STATUS_UNKNOWN_ERROR = STATUS_BASE_2 + 191; // 系统中自己未知的原因,没有下载
    public static final int STATUS_FILE_ERROR = STATUS_BASE_2 + 192; // 返回的数据有问题 ，数据非法
    public static final int STATUS_UNHANDLED_REDIRECT = STATUS_BASE_2 + 193;
    public static final int STATUS_UNHANDLED_HTTP_CODE = STATUS_BASE_2 + 194; // 请求的头信息有问题,没有请求到具体的资源
    public static final int STATUS_HTTP_DATA_ERROR = STATUS_BASE_2 + 195; // http下载的数据接收有问题或者保存有问题
    public static final int STATUS_HTTP_EXCEPTION = STATUS_BASE_2 + 196; // 协议异常
    public static final int STATUS_TOO_MANY_REDIRECTS = STATUS_BASE_2 + 197;
    public static final int STATUS_INSUFFICIENT_SPACE_ERROR = STATUS_BASE_2 + 198; // 存储空间已满
    public static final int STATUS_DEVICE_NOT_FOUND_ERROR = STATUS_BASE_2 + 199; // 磁盘已卸载
    public static final int STATUS_FOREIGN_IP = STATUS_BASE_2 + 201; // 国外IP
    public static final int STATUS_URL_NOT_FOUND = STATUS_BASE_2 + 200;

    // 下载音乐的ID信息维护下面
    public static final int STATUS_BASE_1 = 100;
    /**
     * These are literal values, not derived from STATUS_BASE_1.
     */
    public static final int STATUS_SONG_ID_ERR = 600; // 下载失败，歌曲ID有问题
    public static final int STATUS_SONG_COPY_ERR = 601; // 下载失败，版权有问题
    public static final int STATUS_INVALIDATE_DOWNLOAD_LOSSLESS = 602;
}
