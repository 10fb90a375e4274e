/*
 * Builds the update server URLs by adding a fixed path to the current domain, which is held in
 * mutable static state shared across the process.
 */
package cn.dradaria.upgrade.utils;

public final class FusionCode {

    private static boolean DEBUG = false;

    private static String TEST_DOMAIN = "http://update-test.example";
    private static String RELEASE_DOMAIN = "http://update-release.example";

    /**
     * TEST_DOMAIN and RELEASE_DOMAIN are not final, so they must stay declared above this line;
     * static fields initialize in text order.
     */
    private static String DOMAIN = DEBUG ? TEST_DOMAIN : RELEASE_DOMAIN;;

    public static void setDebug(boolean isDebug) {
        DEBUG = isDebug;
        DOMAIN = DEBUG ? TEST_DOMAIN : RELEASE_DOMAIN;
    }

    /**
     * A later setDebug call replaces any domain set here.
     */
    public static void setDomain(String domain) {
        DOMAIN = domain;
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    /**
     * Result is DOMAIN followed by the path, such as the domain plus
     * "/apkupdate/has_newversion.action"; a DOMAIN ending in a slash gives a doubled slash.
     */
    public static String getCheckVersionUrl() {
        return new StringBuilder().append(DOMAIN).append(FusionCode.CHECK_VERSION_URL).toString();
    }

    public static String getGetNewVersionUrl() {
        return new StringBuilder().append(DOMAIN).append(FusionCode.GET_NEW_VERSION_URL).toString();
    }

    public static String getFinishUpdateUrl() {
        return new StringBuilder().append(DOMAIN).append(FusionCode.FINISH_UPDATE_URL).toString();
    }

    public static String getForceList() {
        return new StringBuilder().append(DOMAIN).append(FusionCode.FORCE_UPDATE_URL).toString();
    }

    private static final String CHECK_VERSION_URL = "/apkupdate/has_newversion.action";

    private static final String GET_NEW_VERSION_URL = "/apkupdate/get_version.action";

    private static final String FINISH_UPDATE_URL = "/apkupdate/finish_updateload.action";

    private static final String FORCE_UPDATE_URL = "/apkupdate/get_force_upgrade_vers.action";

}
