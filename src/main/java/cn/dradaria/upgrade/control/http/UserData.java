package cn.dradaria.upgrade.control.http;

/**
 * What a request carries besides its parameters: the request code handed back to the
 * IRequestListener, and the type of answer, "string" for every request the app makes.
 */
public class UserData {
    private static final String TYPE_STRING = "string";

    private String mRequestCode;

    public UserData(String requestCode) {
        mRequestCode = requestCode;
    }

    public String getType() {
        return TYPE_STRING;
    }

    public String getRequestCode() {
        return mRequestCode;
    }
}
