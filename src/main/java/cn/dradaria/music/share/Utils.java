package cn.dradaria.music.share;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Turns the share thumbnail into the bytes WeChat takes as a message's thumbData. The thumbnail
 * is 100x100, so its PNG stays under the SDK's 64 KB limit.
 */
public class Utils {

    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        return output.toByteArray();
    }
}
