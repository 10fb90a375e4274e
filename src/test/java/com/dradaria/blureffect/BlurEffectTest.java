/*
 * Blurs a 60 by 12 bitmap over its whole rect; columns 0 to 29 are black and 30 to 59 white. Along
 * row 6 it checks three things: the end columns stay pure black and white, columns 29 and 30 fall
 * strictly between, and red never decreases from left to right. The source pixel is also checked
 * as unchanged, so the blur wrote to a different bitmap.
 */
package com.dradaria.blureffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurEffectTest {

    /** The player's backdrop: a black/white edge becomes a ramp, far pixels keep their colour. */
    @Test
    public void sharpEdgeBecomesGradient() {
        Bitmap src = Bitmap.createBitmap(60, 12, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 12; y++) {
                src.setPixel(x, y, x < 30 ? Color.BLACK : Color.WHITE);
            }
        }
        Bitmap out = BlurEffect.doBitmapGaussianBlurByDefault(src, new Rect(0, 0, 60, 12));

        assertEquals(60, out.getWidth());
        assertEquals(12, out.getHeight());
        assertEquals(Color.BLACK, out.getPixel(0, 6));
        assertEquals(Color.WHITE, out.getPixel(59, 6));
        // Red alone stands for the grey level, since black and white blur to greys.
        int left = Color.red(out.getPixel(29, 6));
        int right = Color.red(out.getPixel(30, 6));
        assertTrue("edge " + left + " " + right, 0 < left && left < right && right < 255);
        for (int x = 1; x < 60; x++) {
            assertTrue(Color.red(out.getPixel(x, 6)) >= Color.red(out.getPixel(x - 1, 6)));
        }
        assertEquals(Color.BLACK, src.getPixel(29, 6));
    }
}
