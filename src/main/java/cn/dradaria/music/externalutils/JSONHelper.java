/*
 * Turns a JSONArray into a list of T by passing each element's JSON text through
 * BaseObject.parse(String). The template receives the first element, and each later slot gets a
 * clone of it.
 */
package cn.dradaria.music.externalutils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @define 解析JSONArray,解析出T泛型的列表
 * 
 */
public class JSONHelper<T extends BaseObject> {

    /**
     * @param array
     * @param t 模板对象，第一项直接填充到该对象，其余各项填充到它的克隆
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<T> parseJSONArray(final JSONArray array, final T t) {
        // A null or empty array gives null, not an empty list, so callers must check for null.
        if (array == null || array.length() == 0) {
            return null;
        }
        final List<T> list = new ArrayList<T>();
        final int length = array.length();
        T baseObject = t;
        for (int i = 0; i < length; i++) {
            final JSONObject data = array.optJSONObject(i);
            if (data != null) {
                baseObject.parse(data.toString());
            }
            if (baseObject != null) {
                list.add(baseObject);
            }
            // The clone is taken from the template after it parsed the first element, so each new
            // entry starts with that state. A non-object element is not parsed but is still added
            // with it.
            baseObject = (T) t.clone();
        }
        return list;
    }

}
