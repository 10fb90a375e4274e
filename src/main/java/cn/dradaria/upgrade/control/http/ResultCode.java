/*
 * Integer result codes; JsonBaseParser sets SUCCESS (1) when the server's code is "0".
 */
package cn.dradaria.upgrade.control.http;

public class ResultCode {
    public static final int SUCCESS = 1;
    public static final int EXCEPTION_HAPPEN = 99999999;

    public static final int FRIEND_ADD_REQUEST_EXIST = 900014;//已经添加好友请求。
}
