package cn.dradaria.upgrade.control.installer;

/**
 * The outcome of a root command: whether it succeeded, and what it printed.
 */
public class Result {
    private boolean mResult;

    private String mMessage;

    public Result(boolean result, String message) {
        mResult = result;
        mMessage = message;
    }

    public boolean getResult() {
        return mResult;
    }

    public String getMessage() {
        return mMessage;
    }
}
