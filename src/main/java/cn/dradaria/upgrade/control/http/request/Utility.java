/*
 * Builds a URL query string from RequestParameters, joining key=value pairs with & and
 * URL-encoding both sides in UTF-8.
 */
package cn.dradaria.upgrade.control.http.request;

import android.util.Log;

import cn.dradaria.upgrade.control.http.RequestParameters;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utility {

    public static String encodeUrl(RequestParameters parameters) {
        // A null parameter set yields an empty string instead of failing.
        if (parameters == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (int loc = 0; loc < parameters.size(); loc++) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            String key =  parameters.getKey(loc);
            String value =  parameters.getValue(key);
            if (value == null) {
                Log.i("encodeUrl", "key:"+ key + " 's value is null");
                continue;
            }
            try {
                // URLEncoder uses form encoding, so a value of "a b&c" becomes "a+b%26c".
                sb.append(URLEncoder.encode(parameters.getKey(loc), "UTF-8") + "="
                        + URLEncoder.encode(parameters.getValue(loc), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this catch is not expected to run.
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

}
