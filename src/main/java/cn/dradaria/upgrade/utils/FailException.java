/*
 * Checked exception that carries a failure category and an integer code. Only the category has a
 * getter, so the code shows up only in toString.
 */
package cn.dradaria.upgrade.utils;

public class FailException extends Exception {

    private final FailType mFailType;

    private final int mFailCode;

    public FailException(FailType type, int failCode) {
        mFailType = type;
        mFailCode = failCode;
    }

    public FailType getFailType() {
        return mFailType;
    }

    @Override
    public String toString() {
        return "FailReason [type=" + mFailType + ", failCode=" + mFailCode + "]";
    }

    public enum FailType {
        SERVER_ERROR, HTTP_ERROR, EXCEPTION;
    }

}
