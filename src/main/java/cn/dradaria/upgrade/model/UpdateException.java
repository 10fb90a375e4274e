/*
 * Holds one of the integer error codes declared below. It does not extend Throwable, so it is
 * passed around as a value, not thrown.
 */
package cn.dradaria.upgrade.model;

public class UpdateException {
    public static final int NETWORK_EXCEPTION = 10000;

    public static final int NETWORK_CHANGE_TO_MOBILE = 10001;

    public static final int DOWNLOAD_EXCEPTION = 20000;

    public static final int STORAGE_EXCETPION = 30000;

    private int EXCEPTION;

    public UpdateException(int exception) {
        EXCEPTION = exception;
    }

    public int getException() {
        return EXCEPTION;
    }

}
