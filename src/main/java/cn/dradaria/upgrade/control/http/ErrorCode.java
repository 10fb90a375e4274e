/*
 * String constants for server error codes. Because they are strings, they can be compared directly
 * with the code text that JsonBaseParser stores through setErrorCode when the server's code is not
 * "0".
 */
package cn.dradaria.upgrade.control.http;

public class ErrorCode {
    public static final String UNKNOW_ERROR = "20001";

    public static final String NO_DATA = "200002";
    public static final String BBS_ERROR = "200003";
    public static final String AUTH_ERROR = "200004";
    public static final String TIE_NOT_EXIST = "200005";

    public static final String PHONE_IS_NULL = "10021";
    public static final String PHONE_EXIST = "10002";
    /**
     * USERNAME_EXIST is "10001" here and in NewErrorCode, so a code of 10001 matches either table.
     */
    public static final String USERNAME_EXIST = "10001";

    public static final String EMAIL_IS_NULL = "10022";
    public static final String EMAIL_EXIST = "10003";
    /**
     * INVALID_TOKEN is "10004" here but "1001" in NewErrorCode, so which value applies depends on
     * which table a caller compares against.
     */
    public static final String INVALID_TOKEN = "10004";
    public static final String INVALID_EMAIL = "10014";

    public static final String PASSWORD_EMPTY = "10005";
    public static final String PASSWORD_ERROR = "10006";

    public static final String NO_THIRDPARTY_DATA = "10007";
    public static final String THIRDPARTY_ACCOUNT = "10008";
    public static final String THIRDPARTY_BINDED = "10009";

    public static final String SECURITYCODE_ERROR = "10010";

    public static final String POSTED_PHOTO = "300002";
    public static final String PRAMA_ERROR = "300001";

    public static final String INVALID_USER = "10013";
    public static final String INVALID_SECURITYCODE = "10011";

    public static final String LOCATION_ERROR = "10012";

    public static final String FILEDATA_ERROR = "10020";
    public static final String DATATYPE_ERROR = "10023";
    public static final String INVALID_OPERATION = "10024";
}
