/*
 * Exception handed to IRequestListener.onError. Besides the usual message and cause, it can carry
 * an int state code. Constructors without a stateCode leave it at 0, and ResultHanlder builds it
 * with RequestException(int) from the status it holds.
 */
package cn.dradaria.upgrade.control.http;

public class RequestException extends Exception {
    private static final long serialVersionUID = 4137976297164755096L;

    public RequestException() {
        super();
    }

    public RequestException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RequestException(String detailMessage) {
        super(detailMessage);
    }

    public RequestException(Throwable throwable) {
        super(throwable);
    }

    private int mStateCode;

    public RequestException(String detailMessage, int stateCode) {
        super(detailMessage);
        mStateCode = stateCode;
    }

    public RequestException(int stateCode) {
        super();
        mStateCode = stateCode;
    }

    public int getStateCode() {
        return mStateCode;
    }

    public void setStateCode(int stateCode) {
        mStateCode = stateCode;
    }

}
