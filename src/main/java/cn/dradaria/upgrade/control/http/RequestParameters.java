package cn.dradaria.upgrade.control.http;

import java.util.ArrayList;

/**
 * Request parameters as key/value pairs in the order they were added. A null value is kept, so
 * getValue gives null for it and Utility.encodeUrl leaves it out.
 */
public class RequestParameters {
    private ArrayList<String> mKeys = new ArrayList<String>();
    private ArrayList<String> mValues = new ArrayList<String>();

    public void add(String key, String value) {
        mKeys.add(key);
        mValues.add(value);
    }

    public void add(String key, int value) {
        add(key, String.valueOf(value));
    }

    public int size() {
        return mKeys.size();
    }

    public String getKey(int location) {
        return mKeys.get(location);
    }

    public String getValue(String key) {
        int location = mKeys.indexOf(key);
        return location < 0 ? null : mValues.get(location);
    }

    public String getValue(int location) {
        return mValues.get(location);
    }
}
