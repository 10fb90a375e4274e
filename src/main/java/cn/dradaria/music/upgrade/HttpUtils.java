package cn.dradaria.music.upgrade;

public class HttpUtils {

    /**
     * Selects the upgrade's debug configuration; release builds pass the server explicitly.
     */
    public static final boolean DEBUG = false;
}
