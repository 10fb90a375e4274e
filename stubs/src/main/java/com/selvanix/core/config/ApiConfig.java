// Stand-in for the online SDK's endpoint holder (the SDK itself can't be had). The endpoints
// follow XiamiUrls.API_HOST; XiamiSDK.setApiHost changes all three.
package com.selvanix.core.config;

import com.selvanix.core.util.XiamiUrls;

public class ApiConfig {
    public static String API_ENDPOINT = "http://" + XiamiUrls.API_HOST + "/api";
    public static String ENDPOINT = "http://" + XiamiUrls.API_HOST + "/sdk";
    public static String TOKEN_URL = "http://" + XiamiUrls.API_HOST + "/api/oauth2/token";
}
