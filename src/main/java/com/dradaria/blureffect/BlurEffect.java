package com.dradaria.blureffect;

import android.graphics.Bitmap;
import android.graphics.Rect;

import cn.dradaria.music.util.BeanLog;

/**
 * Blurs bitmaps on the CPU. Three box blurs in a row come close to a Gaussian blur; each box blur
 * runs along the rows and then along the columns with a sliding sum, so the cost does not grow
 * with the radius.
 */
public class BlurEffect {
    private static final String TAG = "BlurEffect";
    private static final int DEFAULT_RADIUS = 20;
    private static final int PASSES = 3;

    /**
     * Returns a new ARGB_8888 bitmap of the region's size holding the blurred region of src, or
     * null when there is nothing to blur or no memory for it. src itself is not changed.
     */
    public static Bitmap doBitmapGaussianBlurByDefault(Bitmap src, Rect region) {
        if (src == null || src.isRecycled() || region == null) {
            return null;
        }
        Rect r = new Rect(region);
        if (!r.intersect(0, 0, src.getWidth(), src.getHeight()) || r.isEmpty()) {
            return null;
        }
        int w = r.width();
        int h = r.height();
        try {
            int[] pixels = new int[w * h];
            src.getPixels(pixels, 0, w, r.left, r.top, w, h);
            int[] temp = new int[w * h];
            int radius = Math.min(DEFAULT_RADIUS, Math.max(1, Math.min(w, h) / 2));
            for (int i = 0; i < PASSES; i++) {
                boxBlur(pixels, temp, w, h, radius);
                boxBlur(temp, pixels, h, w, radius);
            }
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            out.setPixels(pixels, 0, w, 0, 0, w, h);
            return out;
        } catch (OutOfMemoryError e) {
            BeanLog.e(TAG, "no memory to blur " + w + "x" + h);
            return null;
        }
    }

    /**
     * Averages each pixel with its neighbours up to radius away along its line; edge pixels repeat
     * past the border. It reads lines of len pixels from in and writes them as columns of out, so
     * two calls blur both directions and put the image back upright.
     */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int radius) {
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * len;
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -radius; i <= radius; i++) {
                int c = in[base + clamp(i, len)];
                a += c >>> 24;
                red += (c >> 16) & 0xff;
                green += (c >> 8) & 0xff;
                blue += c & 0xff;
            }
            for (int i = 0; i < len; i++) {
                // the written line becomes a column: position i of line goes to row i
                out[i * lines + line] = ((a / window) << 24) | ((red / window) << 16)
                        | ((green / window) << 8) | (blue / window);
                int leaving = in[base + clamp(i - radius, len)];
                int entering = in[base + clamp(i + radius + 1, len)];
                a += (entering >>> 24) - (leaving >>> 24);
                red += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                green += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                blue += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
