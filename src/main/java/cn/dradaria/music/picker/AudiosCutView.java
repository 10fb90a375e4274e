/*
 * Draws an audio waveform with three draggable markers (selection start, playback point, selection
 * end) on top of it, and reports marker moves to a listener. Positions are kept as ints in the
 * same units as mDuration, which formatTime reads as milliseconds. Each one is mapped to x =
 * mPadding + viewWidth * position / mDuration. Waveform column heights are built on a
 * HandlerThread by computeDoublesForAllZoomLevels, and the result is published through a volatile
 * array. onSizeChanged and setCheapSoundFile queue that work, and a redraw is then posted back to
 * the UI thread. Touch handling picks the marker nearest the finger at ACTION_DOWN and moves it on
 * later events, keeping the selection at least 1000 units wide.
 */
package cn.dradaria.music.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

/**
 * for cut control.
 */
public class AudiosCutView extends View {

    /**
     * Message code for the background handler; msg.obj carries the column count as an Integer.
     */
    public static final int COMPUTE_WAVE = 10;
    private static final String TAG = "RecordCutView";
    private Bitmap mLeftBitmap; // left bitmap
    /**
     * Holds a time value, not pixels; onDraw and onTouchEvent convert it to x through mDuration.
     */
    private int mLeftPosition; // left position of left bitmap;

    private Bitmap mMiddleBitmap; // middle bitmap
    private int mMiddlePosition; // left position of middle bitmap;

    private Bitmap mRightBitmap; // right bitmap;
    private int mRightPosition;

    /**
     * Time length that all three positions are scaled against; onDraw draws nothing while it is
     * zero or negative.
     */
    private int mDuration; // duration value

    private Paint mPaint;

    private boolean mIsDraging = false; // is draging of not
    private OnPositionChangedListener mOnPositionChangedListener = null;

    private int mFontSize = 36;

    private int mFontPadding = 16;

    private int mBelowPadding = 8;

    private CheapSoundFile mCheapSoundFile; // file
    /**
     * One half-height in pixels per waveform column. It is replaced whole by the worker thread, so
     * onDraw reads either the old array or the new one, never a partly filled one.
     */
    private volatile int[] mHeightsAtThisZoomLevel;
    /**
     * Number of waveform columns, (width - 2 * mPadding) / INTERVAL; it stays 1 until the first
     * size change.
     */
    private int mWavLineNums = 1;

    /**
     * The three -1 values are sent together on ACTION_DOWN to tell the listener a touch has begun.
     */
    private static final int STOP_PLAY_LEFT = -1;
    private static final int STOP_PLAY_MID = -1;
    private static final int STOP_PLAY_RIGHT = -1;
    /**
     * Horizontal inset in pixels on each side of the waveform; the time scale runs between the two
     * insets.
     */
    private int mPadding = 80;

    private AsyncHandler mAsyncHandler;

    /**
     * Set only on ACTION_DOWN, so the slide direction flags compare against the touch-down point,
     * not the previous move.
     */
    private float mLastPosition = 0; // last touch x
    /**
     * Read by onDraw to snap a side marker onto the playback marker while the finger moves toward
     * it.
     */
    private boolean mSlideRight = false;
    private boolean mSlideLeft = false;

    private Context mContext;

    /**
     * Distance in pixels from the touch-down point to the nearest marker; whichever of the three
     * distances equals it names the marker being dragged.
     */
    private float mMinDistance = 100; // initial value

    private float mLeftDistance = 0;

    private float mMiddleDistance = 0;

    private float mRightDistance = 0;

    private static final int INTERVAL = 3; // spacing between waveform lines

    private RectF mNinePatchRect;
    private NinePatch mLeftNinePatch;
    private NinePatch mMiddleNinePatch;
    private NinePatch mRightNinePatch;

    private HandlerThread mHandlerThread;

    /**
     * The no-argument Handler binds to the looper of the thread building the view, so work posted
     * here runs there and not on the worker.
     */
    private Handler myHandler = new Handler();

    /**
     * constructor for AudiosCutView
     * @param context
     */
    public AudiosCutView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    /**
     * constructor for AudiosCutView
     * @param context
     * @param attrs
     */
    public AudiosCutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    /**
     * constructor for AudiosCutView
     * @param context
     * @param attrs
     * @param defStyle
     */
    public AudiosCutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init();
    }

    /**
     * Loads the handle images and wraps each one in a NinePatch so it can be stretched to the full
     * waveform height. Duration 100 with right position 100 starts the selection over the whole
     * range.
     */
    private void init() {
        mDuration = 100;

        mLeftPosition = 0;
        mLeftBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.left);
        mMiddlePosition = 0;
        mMiddleBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.middle);
        mRightPosition = 100;
        mRightBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.left);
        mPaint = new Paint();

        mLeftNinePatch = new NinePatch(mLeftBitmap, mLeftBitmap
                .getNinePatchChunk(), null);
        mMiddleNinePatch = new NinePatch(mMiddleBitmap, mMiddleBitmap
                .getNinePatchChunk(), null);
        mRightNinePatch = new NinePatch(mRightBitmap, mRightBitmap
                .getNinePatchChunk(), null);
        mNinePatchRect = new RectF();

    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        if (w != oldw) {
            // For example, a width of 1080 gives (1080 - 160) / 3 = 306 columns.
            mWavLineNums = (w - mPadding * 2) / INTERVAL;
            if (mWavLineNums > 0 && mAsyncHandler != null) {
                // Drops any queued request so that only the newest column count gets computed.
                mAsyncHandler.removeMessages(COMPUTE_WAVE);
                mAsyncHandler.sendMessage(mAsyncHandler.obtainMessage(
                        COMPUTE_WAVE, mWavLineNums));
            }
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mDuration <= 0) {
            BeanLog.e(TAG, "mDuration is invalid!");
            return;
        }

        int margin = getResources().getDimensionPixelSize(R.dimen.cut_divide_time_size);
        int xEnd = getMeasuredWidth();
        int yEnd = getMeasuredHeight() - margin;
        // Width of the time scale in pixels; positions map linearly onto it.
        int viewWidth = getMeasuredWidth() - mPadding * 2;

        // Pixel gap between the left and middle markers. A rightward slide that brings it within
        // one handle width moves the left marker onto the playback point.
        int left = (int) ((mMiddlePosition - mLeftPosition) / (float) mDuration * viewWidth);
        if (mSlideRight && left <= mLeftBitmap.getWidth()) {
            mLeftPosition = mMiddlePosition;
        }
        int right = (int) ((mRightPosition - mMiddlePosition) / (float) mDuration * viewWidth);
        if (mSlideLeft && right <= mRightBitmap.getWidth()) {
            mRightPosition = mMiddlePosition;
        }
        // Keeps the two side markers apart by putting the left one 1000 units before the right
        // one.
        if (mLeftPosition == mRightPosition) {
            mLeftPosition = mRightPosition - 1000;
        }

        // Top of the waveform band, below the playback time label.
        int yStart = mFontSize + mFontPadding + margin;

        mPaint.setColor(mContext.getResources().getColor(R.color.picker_cut_background_color));
        mPaint.setAlpha(15);
        canvas.drawRect(mPadding, yStart, xEnd - mPadding, yEnd - mFontSize, mPaint);

        // areas outside the waveform
        mPaint.setColor(mContext.getResources().getColor(R.color.picker_cut_out_color));
        mPaint.setAlpha(70);
        canvas.drawRect(0, yStart, mPadding, yEnd - mFontSize, mPaint);
        canvas.drawRect(xEnd - mPadding, yStart, xEnd, yEnd - mFontSize, mPaint);
        mPaint.setColor(mContext.getResources().getColor(R.color.picker_visualizer_line_color));
        if (mHeightsAtThisZoomLevel != null) {
            // Dotted centre line across the two padded margins, one point every INTERVAL pixels.
            for (int i = 0; i < mPadding; i = i + INTERVAL) {
                canvas.drawPoint(i, (yEnd) / 2, mPaint);
            }
            for (int i = xEnd - mPadding; i <= xEnd; i = i + INTERVAL) {
                canvas.drawPoint(i, (yEnd) / 2, mPaint);
            }

            // Columns are drawn only when the computed array matches the current width. After a
            // resize the waveform is left out until the worker delivers the new heights.
            if (mWavLineNums == mHeightsAtThisZoomLevel.length) {
                for (int i = mPadding; i < mPadding + viewWidth - INTERVAL; i = i
                        + INTERVAL) {
                    // Each column is a vertical line centred on yEnd / 2 + margin, reaching its
                    // height up and height + 1 down. Index (i - mPadding) / INTERVAL maps pixel x
                    // back to a column, and the loop stops one INTERVAL short of the end so the
                    // index stays below mWavLineNums.
                    drawWaveformLine(canvas, i, (yEnd) / 2 + margin
                            - mHeightsAtThisZoomLevel[(i - mPadding) / INTERVAL],
                            (yEnd) / 2 + 1 + margin
                                    + mHeightsAtThisZoomLevel[(i - mPadding) / INTERVAL],
                            mPaint);
                }
            }

        }

        // masks the parts outside the selection
        mPaint.setColor(Color.GRAY);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAlpha(80);
        // For example, with viewWidth 920, mDuration 60000 and mLeftPosition 15000, the mask ends
        // at 80 + 920 * 0.25 = 310.
        float maskRectLeft = mPadding + viewWidth * (mLeftPosition * 1.0f) / mDuration;
        float maskRectRight = mPadding + viewWidth * (1.0f * mRightPosition) / mDuration;

        canvas.drawRect(mPadding, yStart, maskRectLeft, yEnd - mFontSize, mPaint);
        canvas.drawRect(maskRectRight, yStart, xEnd - mPadding, yEnd - mFontSize, mPaint);

        // played part of the selection
        mPaint.setColor(getResources().getColor(R.color.picker_play_progress_background));
        mPaint.setAlpha(80);
        float cutRectLeft = mPadding + viewWidth * (1.0f * mLeftPosition) / mDuration;
        // The played band runs from the left marker to the centre of the playback handle, so it
        // extends half the handle width past the marker's x.
        float cutRectRight = mPadding + viewWidth * (1.0f * mMiddlePosition) / mDuration + mMiddleBitmap.getWidth() / 2;
        canvas.drawRect(cutRectLeft, yStart, cutRectRight, yEnd - mFontSize, mPaint);

        mPaint.setAlpha(100);
        mPaint.setTextSize(margin);
        mPaint.setColor(Color.GRAY);
        mPaint.setAlpha(255);
        mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.cut_line_time_font_size));
        mPaint.setColor(getResources().getColor(R.color.picker_cut_time_color));

        // case three: draws font time.
        String midTime = formatTime(mMiddlePosition);
        String leftTime = formatTime(mLeftPosition);
        String rightTime = formatTime(mRightPosition);
        // VALUE 1.9 for 36 is as measure value
        float midTimeLeft = mPadding + viewWidth * (1.0f * mMiddlePosition)
                / mDuration - (int) (mFontSize * 1.9);
        float drawMidTimeY = mFontSize + margin;
        canvas.drawText(midTime, midTimeLeft, drawMidTimeY, mPaint);
        // The start and end labels sit at the fixed ends of the time scale, not under the markers;
        // each text is shifted left by (int) (36 * 1.9) = 68 pixels.
        canvas.drawText(leftTime, mPadding - (int) (mFontSize * 1.9), yEnd
                - mBelowPadding + mFontPadding, mPaint);
        canvas.drawText(rightTime, mPadding + viewWidth - (int) (mFontSize * 1.9),
                yEnd - mBelowPadding + mFontPadding, mPaint);

        // handles of the left, right and middle markers
        int delta = 10;
        // Each handle rectangle is centred on its marker's x and is as wide as its bitmap. The
        // side handles reach delta pixels higher and 12 pixels lower than the playback handle.
        mNinePatchRect.set(mPadding + viewWidth  * (mLeftPosition * 1.0f) / mDuration
                        - mLeftBitmap.getWidth() / 2.0f,
                         mFontPadding + mFontSize - delta + margin,
                        mPadding + viewWidth * (mLeftPosition * 1.0f) / mDuration
                                + mLeftBitmap.getWidth() / 2.0f,
                        yEnd - mFontSize + 12);
        mLeftNinePatch.draw(canvas, mNinePatchRect);

        mNinePatchRect.set(mPadding + viewWidth * (1.0f * mRightPosition) / mDuration
                        - mRightBitmap.getWidth() / 2.0f,
                        mFontPadding + mFontSize - delta + margin,
                        mPadding + viewWidth * (1.0f * mRightPosition) / mDuration
                                + mRightBitmap.getWidth() / 2.0f,
                        yEnd - mFontSize + 12);
        mRightNinePatch.draw(canvas, mNinePatchRect);

        // The playback handle is drawn last, so it covers the side handles where they overlap.
        mNinePatchRect.set(mPadding + viewWidth * (1.0f * mMiddlePosition)
                        / mDuration - mMiddleBitmap.getWidth() / 2.0f,
                        mFontPadding + mFontSize + 0 + margin,
                        mPadding + viewWidth * (1.0f * mMiddlePosition) / mDuration
                                + mMiddleBitmap.getWidth() / 2.0f, yEnd - mFontSize + 0);
        mMiddleNinePatch.draw(canvas, mNinePatchRect);
    }

   /**
    * Formats as mm:ss with minutes not wrapped at 60. For example, 65000 gives 65 seconds, so
    * "01:05"; 3725000 gives "62:05".
    */
   private String formatTime(int ms) {
        int seconds = ms / 1000;
        int minutes = seconds / 60;
        // Taking % 3600 before % 60 yields the same seconds as % 60 alone.
        int delta = seconds % 3600;
        seconds = delta % 60;
        String retStr = (minutes >= 10) ? Integer.toString(minutes) : "0" + minutes;
        retStr += ":";
        retStr += (seconds >= 10) ? Integer.toString(seconds) : "0" + seconds;
        return retStr;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        int widTh = getWidth();
        int totalLength = widTh - mPadding * 2;
        float currentPosition = event.getX(); // current position
        // The return value at ACTION_DOWN decides whether the later events of this gesture reach
        // the view. True is returned only when a marker is within 5% of the width; otherwise the
        // result of super is used.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (mOnPositionChangedListener != null) {
                mOnPositionChangedListener.onPositionChanged(STOP_PLAY_LEFT,
                        STOP_PLAY_MID, STOP_PLAY_RIGHT);
            }
            mLastPosition = currentPosition;
         // 指尖相对于按钮中心的距离
            mLeftDistance = Math.abs(mPadding + mLeftPosition * 1.0f * totalLength / mDuration
                            - currentPosition);
            mMiddleDistance = Math.abs(mPadding + mMiddlePosition * 1.0f * totalLength / mDuration
                            - currentPosition);
            mRightDistance = Math.abs(mPadding + totalLength * (mRightPosition * 1.0f) / mDuration
                            - currentPosition);

            // Picks the smallest of the three distances. In the later branches the middle marker
            // is tested first, so when markers coincide the playback marker wins; at start-up both
            // left and middle are 0.
            if (mLeftDistance < mMiddleDistance) {
                mMinDistance = mLeftDistance;
            } else {
                mMinDistance = mMiddleDistance;
            }

            if (mMinDistance > mRightDistance) {
                 mMinDistance = mRightDistance;
            }

            // 按下时需要判断触摸的点是否在自定义控件范围内,如果在范围之内则可以继续做出反应
            if (mMinDistance < widTh * 0.05) {
                return ret;
            }
            break;
        case MotionEvent.ACTION_UP:
            mSlideRight = false;
            mSlideLeft = false;
            if (mMinDistance < widTh * 0.05) {
                if (mMinDistance == mMiddleDistance) {
                    // Inverse of the drawing mapping. For example, x 540 with padding 80,
                    // totalLength 920 and duration 60000 gives 460 * 60000 / 920 = 30000.
                    mMiddlePosition = (int) ((currentPosition - mPadding) * mDuration / totalLength);
                    if (mMiddlePosition < mLeftPosition) {
                        mMiddlePosition = mLeftPosition;
                    } else if (mMiddlePosition > mRightPosition) {
                        mMiddlePosition = mRightPosition;
                    }
                    // The listener hears a playback move only on release; during moves mIsDraging
                    // stays true so callers can tell a drag is in progress.
                    mIsDraging = false;
                    if (mOnPositionChangedListener != null) {
                        mOnPositionChangedListener.onPositionChanged(mLeftPosition, mMiddlePosition,
                                mRightPosition);
                    }
                } else if (mMinDistance == mLeftDistance) {
                    mLeftPosition = (int) ((currentPosition - mPadding) * mDuration / totalLength);
                    if (mLeftPosition < 0) {
                        mLeftPosition = 0;
                    }
                    // Keeps the selection at least 1000 wide by pushing the right marker. If that
                    // would pass mDuration, both are pinned to the end: right at mDuration, left
                    // at mDuration - 1000.
                    if ((mRightPosition - mLeftPosition) <= 1000) {
                        mRightPosition = mLeftPosition + 1000;
                        if (mRightPosition > mDuration) {
                            mRightPosition = mDuration;
                            mLeftPosition = mDuration - 1000;
                        }
                    }
                    // A left marker that passes the playback point carries it along.
                    if (mLeftPosition >= mMiddlePosition) {
                        mMiddlePosition = mLeftPosition;
                    }
                    if (mOnPositionChangedListener != null) {
                        mOnPositionChangedListener.onPositionChanged(mLeftPosition, mMiddlePosition,
                                mRightPosition);
                    }
                } else if (mMinDistance == mRightDistance) {
                    mRightPosition = (int) ((currentPosition - mPadding) * mDuration / totalLength);
                    if (mRightPosition > mDuration) {
                        mRightPosition = mDuration;
                    }

                    // Mirror of the left rule: the left marker is pulled to right - 1000. If that
                    // goes below 0, the selection becomes 0 to 1000.
                    if ((mRightPosition - mLeftPosition) <= 1000) {
                        mLeftPosition = mRightPosition - 1000;
                        if (mLeftPosition < 0) {
                            mRightPosition = 1000;
                            mLeftPosition = 0;
                        }
                    }
                    if (mRightPosition <= mMiddlePosition) {
                        mMiddlePosition = mRightPosition;
                    }
                    if (mOnPositionChangedListener != null) {
                        mOnPositionChangedListener.onPositionChanged(mLeftPosition, mMiddlePosition,
                                mRightPosition);
                    }
                }
                invalidate();
                // Puts mMinDistance back to its initial value once the release has been handled.
                mMinDistance = 100;
                return ret;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Direction is taken relative to the touch-down x, not the previous move.
            if (mLastPosition < currentPosition) {
                mSlideRight = true;
                mSlideLeft = false;
            } else if (mLastPosition > currentPosition) {
                mSlideRight = false;
                mSlideLeft = true;
            } else {
                mSlideLeft = false;
                mSlideRight = false;
            }
            // Applies the same clamping rules as ACTION_UP but skips the listener; only invalidate
            // is called, so the outside view is told once, on release.
            if (mMinDistance < widTh * 0.05) {
                if (mMinDistance == mMiddleDistance) {
                    mMiddlePosition = (int) ((currentPosition - mPadding) * mDuration / totalLength);
                    if (mMiddlePosition < mLeftPosition) {
                        mMiddlePosition = mLeftPosition;
                    } else if (mMiddlePosition > mRightPosition) {
                        mMiddlePosition = mRightPosition;
                    }
                    mIsDraging = true;
                } else if (mMinDistance == mLeftDistance) {
                    mLeftPosition = (int) ((currentPosition - mPadding) * mDuration / totalLength);
                    if (mLeftPosition < 0) {
                        mLeftPosition = 0;
                    }

                    if ((mRightPosition - mLeftPosition) <= 1000) {
                        mRightPosition = mLeftPosition + 1000;
                        if (mRightPosition > mDuration) {
                            mRightPosition = mDuration;
                            mLeftPosition = mDuration - 1000;
                        }
                    }

                    if (mLeftPosition > mMiddlePosition) {
                        mMiddlePosition = mLeftPosition;
                    }

                } else if (mMinDistance == mRightDistance) {
                    mRightPosition = (int) ((currentPosition - mPadding) * mDuration / totalLength);
                    if (mRightPosition > mDuration) {
                        mRightPosition = mDuration;
                    }

                    if ((mRightPosition - mLeftPosition) <= 1000) {
                        mLeftPosition = mRightPosition - 1000;
                        if (mLeftPosition < 0) {
                            mRightPosition = 1000;
                            mLeftPosition = 0;
                        }
                    }

                    if (mRightPosition < mMiddlePosition) {
                        mMiddlePosition = mRightPosition;
                    }

                }
                invalidate();
                return  ret;
            }
            break;
        default:
            break;
        }
        return super.onTouchEvent(event);

    }

    public int getLeftPosition() {
        return mLeftPosition;
    }

    /**
     * Setters store the value as given without clamping to the other markers or to mDuration.
     */
    public void setLeftPosition(int leftPosition) {
        this.mLeftPosition = leftPosition;
        invalidate();
    }

    public Bitmap getLeftBitmap() {
        return mLeftBitmap;
    }

    /**
     * The new bitmap must carry a nine-patch chunk because a NinePatch is built from it at once.
     */
    public void setLeftBitmap(Bitmap leftBitmap) {
        this.mLeftBitmap = leftBitmap;
        this.mLeftNinePatch = new NinePatch(leftBitmap, leftBitmap.getNinePatchChunk(), null);
        invalidate();
    }

    public int getMiddlePosition() {
        return mMiddlePosition;
    }

    public void setMiddlePosition(int middlePosition) {
        this.mMiddlePosition = middlePosition;
        invalidate();
    }

    public Bitmap getMiddleBitmap() {
        return mMiddleBitmap;
    }

    public void setMiddleBitmap(Bitmap middleBitmap) {
        this.mMiddleBitmap = middleBitmap;
        this.mMiddleNinePatch = new NinePatch(middleBitmap, middleBitmap.getNinePatchChunk(), null);
        invalidate();
    }

    public int getRightPosition() {
        return mRightPosition;
    }

    public void setRightPosition(int rightPosition) {
        this.mRightPosition = rightPosition;
        invalidate();
    }

    public Bitmap getRightBitmap() {
        return mRightBitmap;
    }

    public void setRightBitmap(Bitmap rightBitmap) {
        this.mRightBitmap = rightBitmap;
        this.mRightNinePatch = new NinePatch(rightBitmap, rightBitmap.getNinePatchChunk(), null);
        invalidate();
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
        invalidate();
    }

    /**
     * sets OnPositionChangedListener
     * @param onPositionChangedListener
     */
    public void setOnPositionChangedListener(
            OnPositionChangedListener onPositionChangedListener) {
        this.mOnPositionChangedListener = onPositionChangedListener;
    }

    /**
     * OnPositionChangedListener
     */
    public interface OnPositionChangedListener {
        /**
         * onPositionChanged.
         * @param leftPosition
         * @param middlePosition
         * @param rightPosition
         */
        void onPositionChanged(int leftPosition, int middlePosition,
                int rightPosition);
    }

    /**
     * True from the first move of the playback marker until its release.
     */
    public boolean isDraging() {
        return mIsDraging;
    }

    /**
     * Builds one height per waveform column from the sound file's frame gains. It runs on the
     * worker thread and does nothing without a file or for fewer than 10 columns.
     */
    private void computeDoublesForAllZoomLevels(int viewWidth) {
        synchronized (this) {
            if (mCheapSoundFile != null && viewWidth >= 10) {
                try {
                    int numFrames = mCheapSoundFile.getNumFrames();
                    int[] frameGains = mCheapSoundFile.getFrameGains();
                    double[] smoothedGains = new double[numFrames];
                    // Smooths each frame with its neighbours: a 3-point average inside, and
                    // 2-point averages at the two ends.
                    if (numFrames == 1) {
                        smoothedGains[0] = frameGains[0];
                    } else if (numFrames == 2) {
                        smoothedGains[0] = frameGains[0];
                        smoothedGains[1] = frameGains[1];
                    } else if (numFrames > 2) {
                        smoothedGains[0] = (double) ((frameGains[0] / 2.0) + (frameGains[1] / 2.0));
                        for (int i = 1; i < numFrames - 1; i++) {
                            smoothedGains[i] =
                                    (double)
                                    (
                                            (frameGains[i - 1] / 3.0) + (
                                                        frameGains[i] / 3.0) + (
                                                             frameGains[i + 1] / 3.0)
                                     );
                        }
                        smoothedGains[numFrames - 1] =
                                (double)
                                (
                                        (frameGains[numFrames - 2] / 2.0) + (
                                                frameGains[numFrames - 1] / 2.0)
                                 );
                    }

                    // Make sure the range is no more than 0 - 255
                    double maxGain = 1.0;
                    for (int i = 0; i < numFrames; i++) {
                        if (smoothedGains[i] > maxGain) {
                            maxGain = smoothedGains[i];
                        }
                    }
                    // Scales the gains into 0-255 only when the largest one exceeds 255; smaller
                    // gains are left unscaled.
                    double scaleFactor = 1.0;
                    if (maxGain > 255.0) {
                        scaleFactor = 255 / maxGain;
                    }

                    // Build histogram of 256 bins and figure out the new scaled max
                    maxGain = 0;
                    // Counts frames per integer gain 0-255 so the cut-off levels below can be
                    // found by walking the bins.
                    int[] gainHist = new int[256];
                    for (int i = 0; i < numFrames; i++) {
                        int smoothedGain = (int) (smoothedGains[i] * scaleFactor);
                        if (smoothedGain < 0) {
                            smoothedGain = 0;
                        }
                        if (smoothedGain > 255) {
                            smoothedGain = 255;
                        }

                        if (smoothedGain > maxGain) {
                            maxGain = smoothedGain;
                        }

                        gainHist[smoothedGain]++;
                    }

                    // Re-calibrate the min to be 5%
                    double minGain = 0;
                    int sum = 0;
                    // Raises the floor until about 5% of frames (numFrames / 20) lie below it. For
                    // example, 2000 frames means skipping the quietest 100.
                    while (minGain < 255 && sum < numFrames / 20) {
                        sum += gainHist[(int) minGain];
                        minGain++;
                    }

                    // Re-calibrate the max to be 99%
                    sum = 0;
                    // Lowers the ceiling past the loudest 1% of frames, but not below 2, so a few
                    // peaks don't flatten the rest.
                    while (maxGain > 2 && sum < numFrames / 100) {
                        sum += gainHist[(int) maxGain];
                        maxGain--;
                    }

                    // Compute the heights
                    double[] heights = new double[numFrames];
                    // A range of 1 avoids dividing by zero when floor and ceiling meet.
                    double range = maxGain - minGain;
                    if (range <= 0) {
                        range = 1;
                    }
                    for (int i = 0; i < numFrames; i++) {
                        double value = (smoothedGains[i] * scaleFactor - minGain) / range;
                        if (value < 0.0) {
                            value = 0.0;
                        }
                        if (value > 1.0) {
                            value = 1.0;
                        }
                        // Squaring the 0-1 value shrinks quiet frames more than loud ones.
                        heights[i] = value * value;
                    }

                    // Tallest half-height in pixels, read from the measured height of the view.
                    int waveformMaxHeight =
                            (getMeasuredHeight() / 2) - mFontSize - mFontPadding - 1;
                    int[] heightsAtThisZoomLevel = new int[viewWidth];

                    // With fewer frames than columns, each column takes the nearest frame at i *
                    // (numFrames - 1) / (viewWidth - 1). For example, 100 frames over 306 columns
                    // maps the last column to frame 99.
                    if (numFrames < viewWidth) {
                        for (int i = 0; i < viewWidth; i++) {
                            heightsAtThisZoomLevel[i] =
                                    (int) (
                                            heights[(int) (
                                                            1.0f * i * (numFrames - 1) / (
                                                                    viewWidth - 1)
                                                    )] * waveformMaxHeight
                                     );
                        }
                    } else {
                        for (int i = 0; i < viewWidth; i++) {
                            double h = 0;
                            // Otherwise each column averages the frames from i * (n - 1) / w to (i
                            // + 1) * (n - 1) / w inclusive, so neighbouring columns share a
                            // boundary frame. For example, 3061 frames over 306 columns gives
                            // column 0 frames 0 to 10.
                            int endFrame = (int) (1.0f * (i + 1) * (numFrames - 1) / viewWidth);
                            int count = 0;
                            for (int j = (int) (
                                            1.0f * i * (numFrames - 1) / viewWidth
                                    ); j <= endFrame; j++) {
                                h += heights[j];
                                count++;
                            }
                            heightsAtThisZoomLevel[i] = (int) (h / count * waveformMaxHeight);
                        }
                    }
                    // Published with a single volatile write after the array is complete.
                    mHeightsAtThisZoomLevel = heightsAtThisZoomLevel;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {

        // The worker thread is created only if setCheapSoundFile has not already started one.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("compute_wave", Thread.MAX_PRIORITY);
            mHandlerThread.start();
            mAsyncHandler = new AsyncHandler(mHandlerThread.getLooper());
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mHandlerThread != null) {
            // Clears pending work before quitting. Nulling both fields lets a later attach or
            // setCheapSoundFile start a fresh thread.
            mAsyncHandler.removeCallbacksAndMessages(null);
            mAsyncHandler = null;
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * sets CheapSoundFile Object
     * @param mCheapSoundFile
     */
    public void setCheapSoundFile(CheapSoundFile mCheapSoundFile) {
        this.mCheapSoundFile = mCheapSoundFile;
        // Before the first size change mWavLineNums is still 1, so this request does nothing and
        // onSizeChanged later sends the real column count.
        if (mAsyncHandler != null) {
        	mAsyncHandler.removeMessages(COMPUTE_WAVE);
            mAsyncHandler.sendMessage(mAsyncHandler.obtainMessage(
                    COMPUTE_WAVE, mWavLineNums));
        } else {
            mHandlerThread = new HandlerThread("compute_wave", Thread.MAX_PRIORITY);
            mHandlerThread.start();
            mAsyncHandler = new AsyncHandler(mHandlerThread.getLooper());
            mAsyncHandler.sendMessage(mAsyncHandler.obtainMessage(
                    COMPUTE_WAVE, mWavLineNums));
        }

    }

    private void drawWaveformLine(Canvas canvas,
            int x, int y0, int y1, Paint paint) {
            canvas.drawLine(x, y0, x, y1, paint);
    }

    private final class AsyncHandler extends Handler {

        public AsyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case COMPUTE_WAVE:
                // Runs on the worker thread; the Integer in msg.obj is unboxed to the column
                // count.
                computeDoublesForAllZoomLevels((Integer) msg.obj);
                // The redraw is posted to the Handler created with the view, so invalidate runs on
                // that thread and not on the worker.
                myHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        invalidate();
                    }
                });
                break;
            default:
                break;
            }
        }
    }
}
