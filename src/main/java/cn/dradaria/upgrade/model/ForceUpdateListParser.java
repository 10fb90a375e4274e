/*
 * Parses a reply that lists versions into ForceUpdateVersion objects. A list is built only when
 * the "sucess" key is true and a "vers" array is present. Otherwise getResult returns whatever
 * list an earlier call left, which is null on a fresh parser.
 */
package cn.dradaria.upgrade.model;

import android.util.Log;

import cn.dradaria.upgrade.control.http.JsonBaseParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForceUpdateListParser extends JsonBaseParser {
    ArrayList<ForceUpdateVersion> list = null;

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<ForceUpdateVersion> getResult() {
        return list;
    }

    @Override
    public void parseData(String response) {

        Log.e("UpgradeDebug", "parseData ");
        try {
            JSONObject jsonObj = new JSONObject(response);
            if (jsonObj.has("sucess")) {
                Log.e("UpgradeDebug", "sucess " + response);
                boolean sucess = jsonObj.getBoolean("sucess");
                Log.e("UpgradeDebug", "sucess " + sucess);
                if (sucess)
                    if (jsonObj.has("vers")) {
                        // The old list is replaced only here, so an earlier result survives
                        // replies that fail the checks above.
                        list = new ArrayList<ForceUpdateVersion>();
                        JSONArray json_list = jsonObj.getJSONArray("vers");
                        for (int i = 0; i < json_list.length(); i++) {
                            // getJSONObject throws if an element is not an object; the list then
                            // keeps the versions added before that element.
                            JSONObject json_version = json_list.getJSONObject(i);
                            ForceUpdateVersion version = new ForceUpdateVersion();
                            // An absent key only skips the matching setter; the version is still
                            // added to the list.
                            if (json_version.has("release_note"))
                                version.setReleaseNote(json_version.getString("release_note"));
                            if (json_version.has("version_name"))
                                version.setVersionName(json_version.getString("version_name"));
                            if (json_version.has("version_code"))
                                version.setVersionCode(json_version.getInt("version_code"));
                            list.add(version);
                        }

                    }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("UpgradeDebug", "JSONException e " + e.getMessage());
        }
    }
}
