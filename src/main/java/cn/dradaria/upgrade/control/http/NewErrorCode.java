/*
 * A second table of string error codes with shorter values than ErrorCode's. It overlaps ErrorCode
 * only in USERNAME_EXIST, "10001", so callers must know which table a server reply follows.
 */
package cn.dradaria.upgrade.control.http;

public class NewErrorCode {
    public static final String INVALID_TOKEN = "1001";
    public static final String ERROR_PRAMA = "1002";// 用户传入参数错误
    public static final String NOT_EXIST = "1101";// 用户传入参数不存在
    public static final String ERROR_BBS = "1003";// bbs接口返回错误信息
    public static final String ERROR_SERVICE = "1006";// server返回错误
    public static final String INVALID_OPERATION = "1005";

    public static final String USERNAME_EXIST = "10001";

    public static final String ACCOUNT_NOT_EXIST = "2001";// 用户不存在
    public static final String PASSWORD_ERROR = "2002";// 密码错误
    public static final String ACCOUND_BANNED = "2003";// 用户被封号
    public static final String REPEAT_REPORT = "4001";// 重复举报
    public static final String REPEAT_REPORT_COMMENT = "5001";//评论重复举报
}
