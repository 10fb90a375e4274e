package cn.dradaria.music.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.music.fusion.ILyricListener;
import cn.dradaria.music.model.MusicLyric;
import cn.dradaria.music.model.MusicSentence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LyricScrollViewTest {
    private static final int WIDTH = 480;
    private static final int HEIGHT = 120;

    private final MusicLyric mLyric = new MusicLyric();
    private LyricScrollView mView;

    @Before
    public void showLyric() {
        mLyric.initLyric("[00:01]one\n[00:02]two\n[00:03]three\n[00:04]four\n[00:05]five\n"
                + "[00:06]six\n[00:07]seven\n[00:08]eight\n");
        mView = new LyricScrollView(RuntimeEnvironment.getApplication());
        mView.setText(mLyric.getAllLyricContent());
        mView.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        mView.layout(0, 0, WIDTH, HEIGHT);
    }

    /** What the lyric pages do each tick: the sentence at the position, scrolled to. */
    private MusicSentence play(int position) {
        MusicSentence sentence = mLyric.getSentenceByTime(position);
        MusicSentence next = mLyric.getSentenceAtLine(mLyric.getIndexBySentence(sentence) + 1);
        int dy = mView.setCurrentOffset(sentence.getPos(), next.getPos());
        mView.smoothScrollBy(Math.max(dy, 0), next.getFromTime() - sentence.getFromTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return sentence;
    }

    private TextView textView() {
        return (TextView) mView.getChildAt(0);
    }

    private String middleLine() {
        Layout layout = textView().getLayout();
        int line = layout.getLineForVertical(mView.getScrollY() + HEIGHT / 2
                - textView().getTotalPaddingTop());
        return mView.getText().subSequence(layout.getLineStart(line), layout.getLineEnd(line))
                .toString().trim();
    }

    private String highlighted() {
        Spanned text = (Spanned) textView().getText();
        ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().trim();
    }

    @Test
    public void showsTheSungLineAndMovesOn() {
        assertEquals("four", play(4500).getLyricContent());
        assertEquals("four", middleLine());
        assertEquals("four", highlighted());
        int scrollY = mView.getScrollY();

        play(6200);
        assertEquals("six", middleLine());
        assertEquals("six", highlighted());
        assertTrue(mView.getScrollY() > scrollY);
    }

    @Test
    public void dragInAdjustModeReportsTheSentenceAtTheMiddle() {
        final List<Integer> ends = new ArrayList<>();
        final boolean[] started = {false};
        mView.setLyricListener(new ILyricListener() {
            @Override
            public void onLyricDragStart() {
                started[0] = true;
            }

            @Override
            public void onLyricDragEnd(int offset) {
                ends.add(offset);
            }
        });
        mView.setStausAdjust(true);
        play(3500);
        int twoLines = textView().getLayout().getLineTop(2);

        long now = SystemClock.uptimeMillis();
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100,
                100 - twoLines / 2, 0));
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100,
                100 - twoLines, 0));
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 100,
                100 - twoLines, 0));

        assertTrue(started[0]);
        // The lyric page takes this sentence's time less the position as the song's offset.
        assertEquals("five", mLyric.getSentenceByPos(ends.get(0)).getLyricContent());
    }

    @Test
    public void tapClicksWhenTouchIsOff() {
        final boolean[] clicked = {false};
        mView.setTouchEnabled(false);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = true;
            }
        });
        long now = SystemClock.uptimeMillis();
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 60, 0));
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 100, 60, 0));

        assertTrue(clicked[0]);
        assertFalse(mView.getScrollY() < 0);
    }
}
