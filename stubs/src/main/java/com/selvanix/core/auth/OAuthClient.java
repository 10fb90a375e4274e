// Stand-in for the online SDK's API client (the SDK itself can't be had). It takes a client token
// from ApiConfig.TOKEN_URL, sends each call as a GET to ApiConfig.API_ENDPOINT with the common
// parameters and the signature api_sig = AuthStorage.getSignedData(key1 + value1 + key2 + ...),
// keys sorted, and reads the answer as UTF-8. Answer states: 0 passes the body on; 401 (token
// expired) refreshes the token once and repeats the call, then gives AuthExpiredException; any
// other state gives ResponseErrorException.
package com.selvanix.core.auth;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.selvanix.core.config.ApiConfig;
import com.selvanix.core.db.TokenDatabase;
import com.selvanix.core.exceptions.AuthExpiredException;
import com.selvanix.core.exceptions.ResponseErrorException;
import com.selvanix.core.util.XiamiUrls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class OAuthClient {
    public static final int STATE_OK = 0;
    public static final int STATE_TOKEN_EXPIRED = 401;
    private static final String TOKEN_SLOT = "USER_THIRD_PARTY";

    private final ContextWrapper mContext;
    private String mAppKey;
    private AuthStorage mStorage;
    private TokenDatabase mTokens;
    private String mDeviceId;
    private int mAppVersion;
    private String mAppVersionName;
    private boolean mShowInvalidSongs;

    public OAuthClient(String prefix, Context context, String appKey, AuthStorage storage) {
        mContext = new ContextWrapper(context);
        mAppKey = appKey;
        mStorage = storage;
        mTokens = new TokenDatabase(context, storage);
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setAppVersion(int versionCode) {
        mAppVersion = versionCode;
    }

    public void setAppVersionName(String versionName) {
        mAppVersionName = versionName;
    }

    public void setShowInvalideSongs(boolean show) {
        mShowInvalidSongs = show;
    }

    /** Uses the token a caller stored in the storage's token slot from now on. */
    public void updateOAuth(Context context, String appKey, AuthStorage storage, String userId) {
        mAppKey = appKey;
        mStorage = storage;
        mTokens = new TokenDatabase(context, storage);
    }

    public void clearCredential() {
        mTokens.delete(TOKEN_SLOT, null);
    }

    public String getResponseJsonString(String method, Map<String, Object> map)
            throws IOException, AuthExpiredException, ResponseErrorException {
        try {
            return call(method, map);
        } catch (AuthExpiredException e) {
            refreshToken();
            return call(method, map);
        }
    }

    public InputStream getResponseWithInputStream(String method, Map<String, Object> map)
            throws IOException, AuthExpiredException {
        try {
            return new ByteArrayInputStream(getResponseJsonString(method, map).getBytes(StandardCharsets.UTF_8));
        } catch (ResponseErrorException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private String call(String method, Map<String, Object> map)
            throws IOException, AuthExpiredException, ResponseErrorException {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        if (map != null) {
            params.putAll(map);
        }
        params.put("method", method);
        params.put("access_token", token());
        params.put("device_id", mDeviceId);
        params.put("app_v", mAppVersion);
        params.put("app_version", mAppVersionName);
        params.put("show_invalid", mShowInvalidSongs);
        StringBuilder url = new StringBuilder(ApiConfig.API_ENDPOINT);
        XiamiUrls.addQueryParams(sign(params).entrySet(), url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        return check(read(conn));
    }

    private String token() throws IOException, AuthExpiredException, ResponseErrorException {
        String token = mTokens.getToken(TOKEN_SLOT);
        if (token == null || mTokens.getExpires(TOKEN_SLOT) < System.currentTimeMillis()) {
            TreeMap<String, Object> form = new TreeMap<String, Object>();
            form.put("grant_type", "client_credentials");
            requestToken(form);
            token = mTokens.getToken(TOKEN_SLOT);
        }
        return token;
    }

    private void refreshToken() throws IOException, AuthExpiredException, ResponseErrorException {
        TreeMap<String, Object> form = new TreeMap<String, Object>();
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", mTokens.getRefreshToken(TOKEN_SLOT));
        requestToken(form);
    }

    private void requestToken(TreeMap<String, Object> form)
            throws IOException, AuthExpiredException, ResponseErrorException {
        form.put("device_id", mDeviceId);
        StringBuilder body = new StringBuilder();
        XiamiUrls.addQueryParams(sign(form).entrySet(), body);
        HttpURLConnection conn = (HttpURLConnection) new URL(ApiConfig.TOKEN_URL).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = conn.getOutputStream();
        out.write(body.substring(1).getBytes(StandardCharsets.UTF_8));
        out.close();
        JsonObject data = JsonParser.parseString(check(read(conn))).getAsJsonObject()
                .getAsJsonObject("data");
        mTokens.store(TOKEN_SLOT, data.get("access_token").getAsString(),
                data.get("refresh_token").getAsString(),
                System.currentTimeMillis() + data.get("expires_in").getAsLong() * 1000);
    }

    /** Adds api_key, call_id and api_sig; the signed text is every other key and value in key order. */
    private TreeMap<String, Object> sign(TreeMap<String, Object> params) {
        params.put("api_key", mAppKey);
        params.put("call_id", System.currentTimeMillis());
        StringBuilder src = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                src.append(entry.getKey()).append(entry.getValue());
            }
        }
        params.put("api_sig", mStorage.getSignedData(mContext, src.toString()));
        return params;
    }

    private static String read(HttpURLConnection conn) throws IOException {
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + conn.getURL());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    private static String check(String body) throws AuthExpiredException, ResponseErrorException {
        JsonElement json;
        try {
            json = JsonParser.parseString(body);
        } catch (JsonParseException e) {
            return body;
        }
        if (json.isJsonObject() && json.getAsJsonObject().has("state")) {
            JsonObject envelope = json.getAsJsonObject();
            int state = envelope.get("state").getAsInt();
            JsonElement message = envelope.get("message");
            String text = message != null && message.isJsonPrimitive() ? message.getAsString() : "";
            if (state == STATE_TOKEN_EXPIRED) {
                throw new AuthExpiredException(text);
            } else if (state != STATE_OK) {
                throw new ResponseErrorException(state, text);
            }
        }
        return body;
    }
}
