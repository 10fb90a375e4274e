/*
 * Builds a LyricScrollView by hand, gives it eight timed lines parsed by MusicLyric, and measures
 * and lays it out at 480 by 120 so it has a size before any touch arrives. The one test checks two
 * things with touch turned off: a short tap reaches the click listener, and the view is not
 * scrolled above its top.
 */
package cn.dradaria.music.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.dradaria.music.model.MusicLyric;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The sung line, its scrolling and the adjust drag are tested through the player in LyricScreensTest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LyricScrollViewTest {
    private static final int WIDTH = 480;
    private static final int HEIGHT = 120;

    private final MusicLyric mLyric = new MusicLyric();
    private LyricScrollView mView;

    @Before
    public void showLyric() {
        // One lyric line per second, from 00:01 to 00:08.
        mLyric.initLyric("[00:01]one\n[00:02]two\n[00:03]three\n[00:04]four\n[00:05]five\n"
                + "[00:06]six\n[00:07]seven\n[00:08]eight\n");
        mView = new LyricScrollView(RuntimeEnvironment.getApplication());
        mView.setText(mLyric.getAllLyricContent());
        mView.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        mView.layout(0, 0, WIDTH, HEIGHT);
    }

    @Test
    public void tapClicksWhenTouchIsOff() {
        // A one-element array, so the anonymous listener can set the flag.
        final boolean[] clicked = {false};
        mView.setTouchEnabled(false);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = true;
            }
        });
        // Down and up share the down time and are 80 ms apart at the same point. (100, 60) is in
        // the middle of the 120-pixel height, so the pair reads as a tap, not a drag.
        long now = SystemClock.uptimeMillis();
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 60, 0));
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 100, 60, 0));

        assertTrue(clicked[0]);
        assertFalse(mView.getScrollY() < 0);
    }
}
