/*
 * Static HTTP helpers. They build a URL-encoded query string from a map and configure the client
 * obtained from SSLHttpClient with timeouts and a redirect flag. They also fold raw server error
 * codes in a BaseObject into client codes; BaseObject.parse(String) calls that last step on every
 * successful parse.
 */
package cn.dradaria.music.externalutils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * @define 配置HTTP的连接时间,以及其它协议的公共参数配置
 *
 */
public class HttpHelper {
    public static final int HTTP_CC_TYPE = 1;
    public static final int HTTP_IG_TYPE = 2;
    public static final int HTTPS_IG_TYPE = 3;

    public static String buildParamsString(final HashMap<String, String> params) {
        // A null or empty map yields "", with no separator at all.
        if (params == null || params.isEmpty()) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (final String key : params.keySet()) {
            String value = params.get(key);
            // Null values become an empty value, so the key still appears as "key=".
            if (value == null) {
                value = "";
            }
            try {
                // Only values are encoded, in Config.ENCODING; keys go in as they are. For example
                // {"q":"a b"} gives "q=a+b", and pair order follows HashMap iteration.
                value = URLEncoder.encode(value,Config.ENCODING);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sb.append("&").append(key)
                    .append("=")
                    .append(value);
        }
        // Drops the leading "&" that the loop puts before the first pair.
        final String temp = sb.substring(1);
        return temp;
    }

    /**
     * TimeOut: 30s
     *
     * @return
     */
    public static final DefaultHttpClient createHttpClient() {
        // 30-second connect and read timeouts, with redirects followed.
        return createHttpClient(30, true);
    }

    /**
     * timeout: timeout in seconds
     */
    public final static DefaultHttpClient createHttpClient(
            final int timeout, final boolean redirecting) {
        // setParams replaces the client's parameters with this new set, so settings from any
        // earlier call are overwritten.
        final DefaultHttpClient client =
                SSLHttpClient.getInstance();
        final BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        // Seconds become milliseconds: 30 gives 30000 for both the connect and the socket read
        // timeout.
        HttpConnectionParams.setConnectionTimeout(params, timeout * 1000);
        HttpConnectionParams.setSoTimeout(params, timeout * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, redirecting);

        client.setParams(params);
        return client;
    }

    public static void parseSeverError(final BaseObject obj) {
        if (obj == null) {
            return;
        }
        // Codes not listed keep their value. NO_DATA (no error_code in the response) and
        // SERVER_SUCCESS both become OK; for example 22331 becomes ERROR_FAV_FAILED (22001).
        switch (obj.getErrorCode()) {
            case BaseObject.ERROR_NO_TOKEN:
            case BaseObject.ERROR_API_KEY_UNUSEFUL:
            case BaseObject.ERROR_SESSION_KEY_NOT_VALID:
            case BaseObject.ERROR_INCORRECT_SIGN:
            case BaseObject.ERROR_INVALID_TOKEN:
            case BaseObject.ERROR_ACCESS_TOKEN_INVALIDE:
            case BaseObject.ERROR_SESSION_KEY_INVALIDE:
                obj.setErrorCode(BaseObject.ERROR_AUTHORIZATION_FAIL);
                break;
            case BaseObject.NO_DATA:
            case BaseObject.SERVER_SUCCESS:
                obj.setErrorCode(BaseObject.OK);
                break;
            case BaseObject.ERROR_AFP_DATA_INVALID:
            case BaseObject.ERROR_AFP_SYS_BUSY:
            case BaseObject.ERROR_AFP_SERVICE_CLOSED:
            case BaseObject.ERROR_AFP_MATCH_FAIL:
            case BaseObject.ERROR_AFP_PSVR_NORESULT:
                obj.setErrorCode(BaseObject.ERROR_INVALID_SERVER_STATE);
                break;
            case BaseObject.ERROR_AFP_OTHER_ERR:
                obj.setErrorCode(BaseObject.ERROR_UNKNOWN_SERVER_ERROR);
                break;
            case BaseObject.ERROR_PARAM:
                obj.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
                break;
            case BaseObject.ERROR_FAV_USER_LIMIT:
                obj.setErrorCode(BaseObject.ERROR_FAV_FAILED);
                break;
            default:
                break;
        }
    }


}
