/*
 * Rewrites an image URL to request a given size. transferImgUrl rounds the requested size up to
 * the nearest fixed size, builds a postfix for that size, then changes the URL's host and suffix
 * and appends the postfix. An empty or null URL gives null.
 */
package cn.dradaria.music.sdk.api;

import android.text.TextUtils;

public class XiamiImageUtil {

    private static final int[] IMAGE_SIZES = {80, 120, 220, 330, 400, 640, 720};
    private static final int ORIGIN_SIZE = Integer.MAX_VALUE;
    private static final String POSTFIX_TEMP = "@!c-S-S";

    public static String transferImgUrl(String url, int sizeType) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        int valueSize = 0;
        if (sizeType == -1) {
            valueSize = ORIGIN_SIZE;
        } else {
            boolean find = false;
            for (int i = 0; i < IMAGE_SIZES.length; i++) {
                // Picks the smallest fixed size at least as large as the one requested, so 150
                // gives 220 and the postfix "@!c-220-220". A request of -1, or anything above 720,
                // uses the original image with no postfix.
                if (sizeType <= IMAGE_SIZES[i]) {
                    valueSize = IMAGE_SIZES[i];
                    find = true;
                    break;
                }
            }
            if (!find) {
                valueSize = ORIGIN_SIZE;
            }
        }
        String postfix = genPostfix(valueSize);
        return transferImgUrl(url, postfix);
    }

    private static String genPostfix(int size) {
        return ORIGIN_SIZE == size ? "" : POSTFIX_TEMP.replace("S", "" + size);
    }

    private static String transferImgUrl(String url, String postfix) {
        // A "_1.", "_2." or "_3." before an extension is dropped, so "a_2.jpg" becomes "a.jpg".
        // The host is swapped before the postfix is appended.
        url = url.replaceAll("_[123]\\.", ".");
        url = url.replace("img.xiami.net", "pic.xiami.net");
        url += postfix;
        return url;
    }

}
