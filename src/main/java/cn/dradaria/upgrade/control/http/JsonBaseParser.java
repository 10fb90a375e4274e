/*
 * Parses a JSON reply of the form {"code": ..., "data": ...}. A code of "0" marks success, any
 * other code is kept as the error code, and the data member goes to parseData. parse is final, so
 * subclasses change only parseData and getResult.
 */
package cn.dradaria.upgrade.control.http;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBaseParser extends AbstractParser {
    protected final String DATA = "data";
    protected final String CODE = "code";

    public JsonBaseParser() {

    }

    /**
     * Hook for subclasses; the base ignores the data text, and any JSONException thrown here is
     * caught in parse.
     */
    public void parseData(String data) throws JSONException {
        return;
    }

    @Override
    public final void parse(String jsonResult) {
        try {
            JSONObject jsonObj = new JSONObject(jsonResult);
            // With no code member nothing is set, so both codes keep their earlier values.
            if (jsonObj.has(CODE)) {
                String code = jsonObj.getString(CODE);
                if ("0".equals(code)) {
                    setResultCode(ResultCode.SUCCESS);
                }
                // Example: code "10004" leaves resultCode at 0 on a fresh parser, so errorCode
                // becomes "10004"; code "0" sets SUCCESS and skips this step.
                if (getResultCode() != ResultCode.SUCCESS) {
                    setErrorCode(code);
                }
                if (jsonObj.has(DATA)) {
                    parseData(jsonObj.getString(DATA));
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged; the codes keep whatever was set before the failure.
            e.printStackTrace();
        }
    }

    @Override
    public Object getResult() {
        return getResultCode();
    }
}
