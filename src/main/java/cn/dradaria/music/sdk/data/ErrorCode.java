/*
 * Defines int result codes: 0 for success, 1 and 22001 for failures, and negative values for no
 * data or no network.
 */
package cn.dradaria.music.sdk.data;

/**
 * 点歌，收藏等相关操作的成功失败的错误码记录
 */
public class ErrorCode {

    public static final int NO_DATA = -800;
    public static final int ERROR_NETWORK_UNAVAILABLE = -900;

    public static final int OK = 0;

    public static final int ERROR = 1;

    public static final int ERROR_FAV_FAILED = 22001;

}
