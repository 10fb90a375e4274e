/*
 * Runs Utils.bmpToByteArray on a 100 by 100 bitmap of random colours, which compresses poorly and
 * so is the hard case for the thumbnail's byte size. The bytes go into a WeChat music message
 * whose checkArgs must pass, the source bitmap must end up recycled, and the bytes must decode
 * back to 100 by 100. Native graphics mode lets Robolectric really encode and decode the image.
 */
package cn.dradaria.music.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

    /** The share thumbnail, even a noisy one, goes to WeChat as an image its SDK accepts. */
    @Test
    public void thumbnailBytesDecodeBackAndPassWeChatsChecks() {
        Bitmap thumb = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same pixels every run, so a failure can be repeated.
        Random random = new Random(7);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                thumb.setPixel(x, y, random.nextInt());
            }
        }

        WXMusicObject music = new WXMusicObject();
        music.musicUrl = "http://m.selvanix.com/song/1003?f=partner";
        WXMediaMessage msg = new WXMediaMessage(music);
        msg.title = "Paper Moon";
        msg.thumbData = Utils.bmpToByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;

        assertTrue(thumb.isRecycled());
        assertTrue(req.checkArgs());
        Bitmap decoded = BitmapFactory.decodeByteArray(msg.thumbData, 0, msg.thumbData.length);
        assertEquals(100, decoded.getWidth());
        assertEquals(100, decoded.getHeight());
    }
}
