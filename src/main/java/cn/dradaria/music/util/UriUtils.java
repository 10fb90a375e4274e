/*
 * Null-tolerant helpers for comparing, parsing and printing Uri values, plus constants naming the
 * base servers and request paths of the app-update service.
 */
package cn.dradaria.music.util;

import android.net.Uri;

/**
 * Static utility methods for Uris.
 */
public class UriUtils {

    private UriUtils() {
    }

    /**
     * Two nulls count as equal and a single null as unequal; otherwise Uri.equals decides.
     */
    public static boolean areEqual(Uri uri0, Uri uri1) {
        if (uri0 == null && uri1 == null) {
            return true;
        }
        if (uri0 == null || uri1 == null) {
            return false;
        }
        return uri0.equals(uri1);
    }

    /**
     * Null in, null out; Uri.parse does not validate, so malformed text still yields a Uri object.
     */
    public static Uri parseUriOrNull(String uriAsString) {
        if (uriAsString == null) {
            return null;
        } else {
            return Uri.parse(uriAsString);
        }
    }

    public static String uriToString(Uri uri) {
        return (uri == null) ? null : uri.toString();
    }

    /**
     * The path constants below start with a slash, so they are meant to be appended directly to a
     * base without a trailing slash.
     */
    public static final String SERVER_URL_DEBUG = "http://upgrade.debug.example";

    public static final String SERVER_URL_REALEASE = "http://upgrade.release.example";

    public static final String GET_VERSION_URL = "/apkupdate/get_version.action";

    public static final String CHECK_NEW_VERSION = "/apkupdate/has_newversion.action";

    public static final String FINISH_UPDATE = "/apkupdate/finish_updateload.action";

}
