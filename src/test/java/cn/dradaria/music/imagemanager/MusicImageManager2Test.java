/*
 * Checks that MusicImageManager2 puts a picture file into an ImageView, and that a load cancelled
 * on a reused view cannot later cover the picture that replaced it. Native graphics mode lets the
 * test draw real bitmaps and read their pixels. Each test gets a fresh manager with a cache
 * directory under the app's cache dir. picture writes a one-colour 8 by 8 PNG, waitForPicture
 * polls until the placeholder gives way, and pixel asserts on the finished drawable and reads its
 * centre.
 */
package cn.dradaria.music.imagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicImageManager2Test {
    private Context mContext;
    private MusicImageManager2 mManager;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mManager = MusicImageManager2.newInstance(mContext,
                new File(mContext.getCacheDir(), "image").getPath(), 2);
    }

    /** Album art on the device: a file path ends up as the view's picture. */
    @Test
    public void loadsLocalFileIntoView() throws Exception {
        ImageView view = new ImageView(mContext);
        mManager.loadImage(picture("red.png", Color.RED), view);
        // Straight after loadImage the view holds the manager's AsyncDrawable placeholder, not the
        // picture.
        assertTrue(view.getDrawable() instanceof MusicImageWorker.AsyncDrawable);

        waitForPicture(view);

        assertEquals(Color.RED, pixel(view));
    }

    /** A recycled list row: the load it started for an earlier song must not cover the new one. */
    @Test
    public void cancelledLoadDoesNotReplaceNewerPicture() throws Exception {
        String red = picture("red.png", Color.RED);
        String blue = picture("blue.png", Color.BLUE);
        ImageView other = new ImageView(mContext);
        mManager.loadImage(blue, other);
        waitForPicture(other);

        ImageView row = new ImageView(mContext);
        // Work is paused so the red load cannot finish before it is cancelled and blue is
        // requested for the same view.
        mManager.setPauseWork(true);
        mManager.loadImage(red, row);
        MusicImageManager2.cancelTask(row);
        mManager.loadImage(blue, row);
        mManager.setPauseWork(false);
        // A fixed 30 polls of 10 ms gives the resumed work time to run, and any stray red result
        // time to land, before the pixel is read.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(Color.BLUE, pixel(row));
    }

    private String picture(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(mContext.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Waits up to 500 polls of 10 ms for a BitmapDrawable that is not the AsyncDrawable
     * placeholder. It does not fail by itself; pixel then asserts the drawable type.
     */
    private static void waitForPicture(ImageView view) throws InterruptedException {
        for (int i = 0; i < 500 && !(view.getDrawable() instanceof BitmapDrawable
                && !(view.getDrawable() instanceof MusicImageWorker.AsyncDrawable)); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private static int pixel(ImageView view) {
        Drawable drawable = view.getDrawable();
        assertTrue(String.valueOf(drawable), drawable instanceof BitmapDrawable
                && !(drawable instanceof MusicImageWorker.AsyncDrawable));
        // Reads the pixel at (4, 4), the centre of the 8 by 8 test picture.
        return ((BitmapDrawable) drawable).getBitmap().getPixel(4, 4);
    }
}
