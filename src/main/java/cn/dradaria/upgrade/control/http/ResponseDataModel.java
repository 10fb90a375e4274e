/*
 * Mutable holder pairing a status code, a response of any type and an error message. The
 * constructor sets all three, and each has a getter and setter.
 */
package cn.dradaria.upgrade.control.http;

public class ResponseDataModel {
    private int mStatusCode;
    /**
     * Typed as Object, so a reader must cast it to the type the producer stored.
     */
    private Object mResponseObject;
    private String mErrorMsg;

    public ResponseDataModel(int statusCode, Object responseObject, String errorMsg) {
        this.mStatusCode = statusCode;
        this.mResponseObject = responseObject;
        this.mErrorMsg = errorMsg;
    }


    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode) {
        this.mStatusCode = statusCode;
    }

    public Object getResponseObject() {
        return mResponseObject;
    }

    public void setResponseObject(Object responseObject) {
        this.mResponseObject = responseObject;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.mErrorMsg = errorMsg;
    }

}
