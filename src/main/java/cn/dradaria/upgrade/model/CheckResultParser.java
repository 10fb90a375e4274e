/*
 * Turns the JSON text of a version-check reply into a CheckResult. parseData must run first;
 * getResult then returns the object it built, typed as Object, so callers cast it. Each known key
 * is copied only if present, and a JSON error stops the copying but keeps what was already set.
 */
package cn.dradaria.upgrade.model;

import android.util.Log;

import cn.dradaria.upgrade.control.http.JsonBaseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckResultParser extends JsonBaseParser {

    /**
     * Null until parseData runs; each call replaces it with a new object.
     */
    CheckResult mResult = null;

    @Override
    public Object getResult() {
        return mResult;
    }

    @Override
    public void parseData(String response) {
        mResult = new CheckResult();
        try {
            JSONObject jsonObj = new JSONObject(response);
            // Each has() check stops a missing key from throwing, but a present key whose value
            // has the wrong type still throws JSONException.
            if (jsonObj.has("updated")) {
                mResult.setUpdated(jsonObj.getBoolean("updated"));
                Log.e("UpgradeDebug", "update " + mResult.isUpdated());

            }
            if (jsonObj.has("version"))
                mResult.setVersion(jsonObj.getString("version"));
            if (jsonObj.has("upload_time"))
                mResult.setUpload_time(jsonObj.getString("upload_time"));
            if (jsonObj.has("history"))
                mResult.setHistory(jsonObj.getString("history"));
            if (jsonObj.has("reason"))
                mResult.setReason(jsonObj.getString("reason"));
            if (jsonObj.has("code"))
                mResult.setCode(jsonObj.getInt("code"));
            if (jsonObj.has("apk_url"))
                mResult.setApk_url(jsonObj.getString("apk_url"));
            if (jsonObj.has("patch_url"))
                mResult.setPatch_url(jsonObj.getString("patch_url"));
            if (jsonObj.has("from_version_code"))
                mResult.setFrom_version_code(jsonObj.getInt("from_version_code"));
            if (jsonObj.has("to_version_code"))
                mResult.setTo_version_code(jsonObj.getInt("to_version_code"));

            if (jsonObj.has("checksum"))
                mResult.setChecksum(jsonObj.getString("checksum"));

            if (jsonObj.has("checksum_new"))
                mResult.setChecksum_new(jsonObj.getString("checksum_new"));

            if (jsonObj.has("update_uid")) {
                mResult.setUpdate_uid(jsonObj.getString("update_uid"));
                Log.e("UpgradeDebug", "update_uid " + mResult.getUpdate_uid());
            }
            Log.e("UpgradeDebug", "JSON ");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("UpgradeDebug", "JSONException " + e.getMessage());
        }
    }
}
