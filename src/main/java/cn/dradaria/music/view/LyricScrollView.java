package cn.dradaria.music.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.music.fusion.ILyricListener;
import cn.dradaria.music.preset.R;

/**
 * Shows a whole lyric (MusicLyric.getAllLyricContent) or a one-line status text. The lyric pages
 * highlight the sung sentence by its character range and scroll it to the middle; a drag scrolls
 * by hand and, in adjust mode, reports the sentence left at the middle.
 */
public class LyricScrollView extends ScrollView {
    private static final int NORMAL_COLOR = 0x8AFFFFFF;
    private static final int HIGHLIGHT_COLOR = Color.WHITE;
    /** A line change scrolls within this time, so the sung line reaches the middle early. */
    private static final long MAX_SCROLL_TIME = 500;
    /** The small lyric of the album page. */
    private static final int STATUS_SHRINK = 1;

    private TextView mTextView;
    private String mText = "";
    private ForegroundColorSpan mHighlight = new ForegroundColorSpan(HIGHLIGHT_COLOR);
    private ObjectAnimator mScrollAnimator;
    private int mScrollTarget;
    private boolean mPaused = false;
    private boolean mTouchEnabled = true;
    private boolean mSeekable = true;
    private boolean mAdjust = false;
    private boolean mDragging = false;
    private float mDownY;
    private float mLastY;
    private int mTouchSlop;
    private ILyricListener mLyricListener;
    private LyricScrollViewListener mScrollViewListener;

    public interface LyricScrollViewListener {
        void showNoLyricText();

        void hideNoLyricText();
    }

    public LyricScrollView(Context context) {
        super(context);
        init(context);
    }

    public LyricScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LyricScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setVerticalScrollBarEnabled(false);
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        mTextView.setTextColor(NORMAL_COLOR);
        setStatus(0);
        addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    /**
     * Half a view of room above and below the text, so any line, a status text too, can sit in
     * the middle.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int half = MeasureSpec.getSize(heightMeasureSpec) / 2;
        if (mTextView.getPaddingTop() != half) {
            mTextView.setPadding(0, half, 0, half);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A text that starts with a line break is a lyric; any other text is a status such as "no
     * lyrics", and the listener is told to show its no-lyric view.
     */
    public void setText(String text) {
        mText = text == null ? "" : text;
        stopScroll();
        mTextView.setText(mText, TextView.BufferType.SPANNABLE);
        if (mScrollViewListener != null) {
            if (isLyric()) {
                mScrollViewListener.hideNoLyricText();
            } else {
                mScrollViewListener.showNoLyricText();
            }
        }
    }

    public CharSequence getText() {
        return mText;
    }

    /** In pixels. */
    public void setTextSize(int size) {
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Highlights the characters from charPos up to nextCharPos and returns how far down the view
     * must scroll to bring the line of charPos to its middle. A line above the view is jumped to
     * at once, and 0 returned.
     */
    public int setCurrentOffset(int charPos, int nextCharPos) {
        int from = Math.max(0, Math.min(charPos, mText.length()));
        int to = Math.max(from, Math.min(nextCharPos, mText.length()));
        Spannable text = (Spannable) mTextView.getText();
        text.removeSpan(mHighlight);
        if (to > from) {
            text.setSpan(mHighlight, from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Layout layout = mTextView.getLayout();
        if (layout == null || mPaused || mDragging) {
            return 0;
        }
        int textTop = mTextView.getTop() + mTextView.getTotalPaddingTop();
        int line = layout.getLineForOffset(from);
        int target = textTop + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2
                - getHeight() / 2;
        int maxScroll = textTop + layout.getHeight() + mTextView.getTotalPaddingBottom()
                - getHeight();
        target = Math.max(0, Math.min(target, maxScroll));
        int dy = target - getScrollY();
        if (dy < 0) {
            stopScroll();
            scrollTo(0, target);
            return 0;
        }
        return dy;
    }

    /**
     * Scrolls down by dy within the given time (at most MAX_SCROLL_TIME). A scroll already under
     * way to the same place goes on undisturbed.
     */
    public void smoothScrollBy(int dy, long duration) {
        if (mPaused || mDragging) {
            return;
        }
        int target = getScrollY() + dy;
        if (mScrollAnimator != null && mScrollAnimator.isRunning()) {
            if (target == mScrollTarget) {
                return;
            }
            mScrollAnimator.cancel();
        }
        if (dy == 0) {
            return;
        }
        long time = Math.min(duration, MAX_SCROLL_TIME);
        if (time <= 0) {
            scrollTo(0, target);
            return;
        }
        mScrollTarget = target;
        mScrollAnimator = ObjectAnimator.ofInt(this, "scrollY", getScrollY(), target);
        mScrollAnimator.setDuration(time);
        mScrollAnimator.start();
    }

    public void pauseScroll() {
        mPaused = true;
        stopScroll();
    }

    public void resumeScroll() {
        mPaused = false;
    }

    private void stopScroll() {
        if (mScrollAnimator != null) {
            mScrollAnimator.cancel();
        }
    }

    /** Without touch, taps still click but the lyric can't be dragged. */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** A song that can't seek (radio) can't have its lyric dragged. */
    public void setSeekable(boolean seekable) {
        mSeekable = seekable;
    }

    /** 1 is the small lyric of the album page, with closer lines. */
    public void setStatus(int status) {
        int spacing = status == STATUS_SHRINK ? R.dimen.shrink_lyric_linespace
                : R.dimen.stretch_lyric_linespace;
        mTextView.setLineSpacing(getResources().getDimensionPixelSize(spacing), 1.0f);
    }

    /** In adjust mode a drag reports the sentence left at the middle when it ends. */
    public void setStausAdjust(boolean adjust) {
        mAdjust = adjust;
    }

    public void setLyricListener(ILyricListener listener) {
        mLyricListener = listener;
    }

    public void setLyricScrollViewListener(LyricScrollViewListener listener) {
        mScrollViewListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mLastY = mDownY;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                if (!mDragging && mTouchEnabled && mSeekable
                        && Math.abs(y - mDownY) > mTouchSlop) {
                    mDragging = true;
                    stopScroll();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (mLyricListener != null) {
                        mLyricListener.onLyricDragStart();
                    }
                }
                if (mDragging) {
                    scrollBy(0, (int) (mLastY - y));
                }
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    endDrag(mAdjust ? getMiddleOffset() : -1);
                } else if (Math.abs(ev.getY() - mDownY) <= mTouchSlop) {
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    endDrag(-1);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void endDrag(int offset) {
        mDragging = false;
        if (mLyricListener != null) {
            mLyricListener.onLyricDragEnd(offset);
        }
    }

    /**
     * The character index where the sentence at the middle of the view starts, as
     * MusicLyric.getSentenceByPos takes it; -1 when no lyric is shown.
     */
    private int getMiddleOffset() {
        Layout layout = mTextView.getLayout();
        if (layout == null || !isLyric()) {
            return -1;
        }
        int y = getScrollY() + getHeight() / 2 - mTextView.getTop()
                - mTextView.getTotalPaddingTop();
        int lineStart = layout.getLineStart(layout.getLineForVertical(y));
        return mText.lastIndexOf('\n', lineStart - 1) + 1;
    }

    private boolean isLyric() {
        return mText.startsWith("\n");
    }
}
