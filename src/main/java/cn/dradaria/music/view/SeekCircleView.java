/*
 * Draws a music seek bar as a downward-bowed circular arc with a played segment, a buffered
 * segment, a draggable ball, end ticks and elapsed and total time labels set along the arc, and
 * turns horizontal drags into a 0–1 progress. The constructor derives the circle radius and angles
 * from dimension resources. onDraw builds the geometry, two pre-rendered arc bitmaps and the ball
 * bitmap from the first canvas size, then clips those bitmaps to reveal each segment. setProgress,
 * setBufferProgress and the time setters feed the state onDraw reads, while onTouchEvent updates
 * currentProgress directly and reports it to the IProgressLister only when the finger lifts.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.dradaria.music.fusion.IProgressLister;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

public class SeekCircleView extends View {

    /**
     * Horizontal distance in px from each canvas edge to where the progress track begins and ends;
     * it also sets the tick length through startDis.
     */
    private float arcInset = 0;
    /**
     * Sagitta h of the arc, meaning how far it bows; used with arcWidth to size the circle.
     */
    private float arcHeight = 0;
    /**
     * Half the chord w of the arc; with arcHeight it gives the radius R = (h² + w²) / (2h).
     */
    private float arcWidth = 0;
    private RectF rectF = null;
    /**
     * Gap in px between the lowest point of the circle and the bottom of the drawing area.
     */
    private float lineToBottom = 0;
    Paint mPaint = new Paint();
    /**
     * Clip for the played segment, from toLeftDis to the current progress x; its right edge is
     * also the ball's x.
     */
    Rect rect;
    private Rect dstRect;
    Bitmap mProgressBitmap, mBuffBitmap;
    Rect disPlayPos = null;
    int toLeftDis = 0;
    /**
     * Length of each end tick, set to arcInset / 2.6 on first draw.
     */
    private float startDis = 0;
    // progress
    private float currentProgress;// 0.0-1.0
    private Bitmap ballBitmap;
    private float width = 0;
    /**
     * Horizontal span in px that maps to progress 0..1: the canvas width minus toLeftDis on both
     * sides.
     */
    private float progressLength;
    private float ballHight;
    private String currentTime = "00:00";
    private String endTime = "00:00";
    private float mTextSize = 0;
    /**
     * Strip at the bottom of the view left out of the arc area; the bitmaps and clip rects stop
     * above it.
     */
    private float mSeekSpace = 0;
    /**
     * Extra radial gap between a tick and its time label.
     */
    private float mSeekLine = 0;
    Path path = new Path();
    /**
     * Buffered fraction; the buffer segment is drawn from currentProgress up to this value.
     */
    private float mBuffProgress = 0;
    /**
     * Angle in radians from vertical of the arc point at a given x; onDraw and isInEclipse both
     * use it as scratch space.
     */
    private float rtPgrDges;
    private float ballPy;
    /**
     * True only between an ACTION_DOWN near the arc and the matching UP or CANCEL.
     */
    private boolean mDraging = false;
    private boolean mSeekable = true;

    public SeekCircleView(Context context) {
        this(context, null);
    }

    public SeekCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources res = context.getResources();
        arcHeight = res.getDimensionPixelSize(R.dimen.circle_seek_height_115);
        arcWidth = res.getDimensionPixelSize(R.dimen.circle_seek_width_540);
        arcInset = res.getDimensionPixelSize(R.dimen.circle_seek_78);
        // A circle through a chord of half-width w with sagitta h has R = (h² + w²) / (2h). For
        // example, h = 115 and w = 540 give 304825 / 230 ≈ 1325.
        mCircleR = (arcHeight * arcHeight + arcWidth * arcWidth) / (2 * arcHeight);
        // Angle in degrees below the horizontal at which the arc meets its chord. drawArc measures
        // clockwise from 3 o'clock, so sweeping from here to 180 minus this angle traces the
        // bottom of the circle; with R ≈ 1325 and w = 540 that is about 66° with a sweep of about
        // 48°.
        mBeginDegree = (float) Math.toDegrees(Math.acos(arcWidth / mCircleR));
        mWholeDegree = 180 - (mBeginDegree * 2);
        // Left in radians: the angle from vertical of the arc point at horizontal offset arcWidth
        // − arcInset from the center. It is the slant of the end ticks and labels.
        mLineStartDegree = (float) Math.asin((arcWidth - arcInset) / mCircleR);
        ballHight = res.getDimensionPixelSize(R.dimen.ball_height);
        mSeekSpace = res.getDimensionPixelSize(R.dimen.circle_seek_height_bottom_space);
        lineToBottom = res.getDimensionPixelSize(R.dimen.ark_2_px);
        mSeekLine = res.getDimensionPixelSize(R.dimen.circle_seek_line);
    }

    /**
     * Circle radius, center x and y (the center is placed on first draw), sweep start and length
     * in degrees, and the end-point slant in radians.
     */
    private float mCircleR, mCircleRx, mCircleRy, mBeginDegree, mWholeDegree, mLineStartDegree;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Geometry is built once from the first canvas size; later size changes do not rebuild it.
        if (rect == null) {
            rect = new Rect();
            rect.top = 0;
            rect.bottom = canvas.getHeight() - (int) mSeekSpace;
            toLeftDis = (int) arcInset;
            // For example, an inset of 78 gives ticks 30 px long.
            startDis = toLeftDis / 2.6f;
            rect.left = toLeftDis;
            rect.right = toLeftDis;

            // For example, a 1080-wide canvas with inset 78 gives 924.
            progressLength = canvas.getWidth() - toLeftDis * 2;
            width = canvas.getWidth();
        }
        if (dstRect == null) {
            dstRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight() - (int) mSeekSpace);
        }
        // The buffer clip shares the played clip's top and bottom; its left and right edges are
        // reset every frame below.
        if (mBuffRect == null) {
            mBuffRect = new Rect();
            mBuffRect.top = 0;
            mBuffRect.bottom = canvas.getHeight() - (int) mSeekSpace;
            mBuffRect.left = toLeftDis;
            rect.right = toLeftDis;
        }
        if (rectF == null) {
            mCircleRx = canvas.getWidth() / 2f;
            // Places the center so the circle's lowest point sits lineToBottom above the seek
            // space; when R exceeds that height the center has a negative y, above the canvas.
            mCircleRy = canvas.getHeight() - (int) mSeekSpace - mCircleR - lineToBottom;
            rectF = new RectF(mCircleRx - (mCircleR), mCircleRy - (mCircleR), mCircleRx
                    + (mCircleR), mCircleRy + (mCircleR));
            // y of the arc at the left track end, reached from the center along the slant angle.
            mProY = mCircleRy + mCircleR * (float) Math.cos(mLineStartDegree);
        }
        // paint arc
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(1);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAlpha(51);
        // Faint full-length track drawn under both segments.
        canvas.drawArc(rectF, mBeginDegree, mWholeDegree, false, mPaint);

        // The buffer arc is rendered once into an offscreen bitmap the size of dstRect, so each
        // frame only clips and copies it.
        if (mBuffBitmap == null) {
            mBuffBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight()
                    - (int) mSeekSpace, Bitmap.Config.ARGB_8888);
            mBuffCanvas = new Canvas(mBuffBitmap);

            mPaint.setColor(Color.WHITE);
            mPaint.setAlpha(64);
            mPaint.setStrokeWidth(2);
            mBuffCanvas.drawArc(rectF, mBeginDegree, mWholeDegree, false, mPaint);
        }

        // draw buff
        canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(64);
        mPaint.setStrokeWidth(2);
        mBuffRect.right = toLeftDis + (int) (mBuffProgress * progressLength);
        // The buffer segment runs from the played end to the buffered end, so it never overlaps
        // the played segment.
        mBuffRect.left = toLeftDis + (int) (currentProgress * progressLength);
        // Clipping first makes drawBitmap reveal only the part of the arc inside the segment;
        // restore removes the clip before the next layer.
        canvas.clipRect(mBuffRect);
        canvas.drawBitmap(mBuffBitmap, null, dstRect, mPaint);
        canvas.restore();

        // draw progress
        if (mProgressBitmap == null) {
            // The played arc is drawn in the accent color and rendered once, the same way as the
            // buffer arc.
            mProgressBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight()
                    - (int) mSeekSpace, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mProgressBitmap);

            mPaint.setColor(0xffff5c45);
            mPaint.setAlpha(255);
            mPaint.setStrokeWidth(2);
            mCanvas.drawArc(rectF, mBeginDegree, mWholeDegree, false, mPaint);
        }

        canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        // Example: progress 0.5, toLeftDis 78 and progressLength 924 put the right edge at 540,
        // the center of a 1080-wide canvas.
        rect.right = toLeftDis + (int) ((currentProgress) * progressLength);
        canvas.clipRect(rect);
        mPaint.setColor(0xffff5c45);
        mPaint.setAlpha(255);
        mPaint.setStrokeWidth(2);
        canvas.drawBitmap(mProgressBitmap, null, dstRect, mPaint);
        canvas.restore();

        // draw left line
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(1);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAlpha(64);
        // Each tick is a segment of length startDis centered on a track end and running along the
        // radial direction (−sin, cos) at the slant angle, so it crosses the arc squarely; the
        // right tick mirrors it.
        canvas.drawLine(
                (float) (toLeftDis - (startDis / 2) * Math.sin(mLineStartDegree)),
                (float) (mProY + (startDis / 2) * Math.cos(mLineStartDegree)),
                (float) (toLeftDis + (startDis / 2) * Math.sin(mLineStartDegree)),
                (float) (mProY - (startDis / 2) * Math.cos(mLineStartDegree)), mPaint);

        // draw right line
        canvas.drawLine(
                (float) (canvas.getWidth() - toLeftDis - (startDis / 2)
                        * Math.sin(mLineStartDegree)),
                (float) (mProY - (startDis / 2) * Math.cos(mLineStartDegree)),
                (float) (canvas.getWidth() - toLeftDis + (startDis / 2)
                        * Math.sin(mLineStartDegree)),
                (float) (mProY + (startDis / 2) * Math.cos(mLineStartDegree)), mPaint);

        // draw ball
        rtPgrDges = (float) Math.asin(((canvas.getWidth() / 2f) - rect.right) / mCircleR);
        // Puts the ball on the arc at the played end's x. asin gives the slant from vertical and
        // R·cos of it gives the drop below the center. Subtracting |mCircleRy| equals adding the
        // center y when that y is negative.
        ballPy = mCircleR * (float) Math.cos(rtPgrDges) - Math.abs(mCircleRy);
        // Decoded and scaled to a ballHight square once; the decoded original is recycled only
        // when the scaled copy's size differs from that square.
        if (ballBitmap == null) {
            ballBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_ball);
            Bitmap newBitmap = Bitmap.createScaledBitmap(ballBitmap, (int) ballHight,
                    (int) ballHight, true);
            boolean recycle = false;
            if (newBitmap.getHeight() != (int) ballHight
                    || newBitmap.getWidth() != (int) ballHight) {
                recycle = true;
            }
            if (ballBitmap != null && !ballBitmap.isRecycled() && recycle) {
                ballBitmap.recycle();
            }
            ballBitmap = newBitmap;
        }

        canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(255);
        // Centers the ball bitmap on (rect.right, ballPy).
        canvas.drawBitmap(ballBitmap, rect.right - ballHight / 2, ballPy - ballHight / 2, mPaint);
        canvas.restore();

        // draw text
        if (mTextSize == 0) {
            mTextSize = getResources().getDimension(R.dimen.circle_seek_text);
        }
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(mTextSize);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAlpha(138);
        // The label starts past the tick, startDis + mSeekLine outward along the radial direction
        // from the left track end.
        float lineStartX = toLeftDis - (startDis + mSeekLine)
                * (float) Math.sin(mLineStartDegree);
        float lineStartY = mProY + (startDis + mSeekLine) * (float) Math.cos(mLineStartDegree);
        float textLen = mPaint.measureText(currentTime);
        // The baseline runs along the tangent (cos, sin) for the measured text length, so the
        // label follows the arc's slant.
        float lineEndX = lineStartX + textLen * (float) Math.cos(mLineStartDegree);
        float lineEndY = lineStartY + textLen * (float) Math.sin(mLineStartDegree);
        path.reset();
        path.moveTo(lineStartX, lineStartY);
        path.lineTo(lineEndX, lineEndY);
        canvas.drawTextOnPath(currentTime, path, 0, 0, mPaint);

        path.reset();
        textLen = mPaint.measureText(endTime);
        // Mirrors the left label: it starts outward from the right track end, with the tangent
        // pointing left.
        lineStartX = width - toLeftDis + (startDis + mSeekLine)
                * (float) Math.sin(mLineStartDegree);
        lineStartY = mProY + (startDis + mSeekLine) * (float) Math.cos(mLineStartDegree);
        lineEndX = lineStartX - textLen * (float) Math.cos(mLineStartDegree);
        lineEndY = lineStartY + textLen * (float) Math.sin(mLineStartDegree);
        // The path goes from the far end back to the tick side, so the text still reads left to
        // right and ends next to the right tick.
        path.moveTo(lineEndX, lineEndY);
        path.lineTo(lineStartX, lineStartY);
        canvas.drawTextOnPath(endTime, path, 0, 0, mPaint);
    }

    /**
     * Canvases that draw into the progress and buffer bitmaps; they are written only when those
     * bitmaps are created.
     */
    Canvas mCanvas;
    private Canvas mBuffCanvas;
    private Rect mBuffRect;
    IProgressLister mLister;
    /**
     * Arc y at both track ends, set on first draw.
     */
    private float mProY;

    /**
     * Not clamped here; the view redraws at once.
     */
    public void setProgress(float progress) {
        currentProgress = progress;
        invalidate();
    }

    /**
     * Does not invalidate; the new buffer end appears on the next redraw.
     */
    public void setBufferProgress(float percent) {
        mBuffProgress = percent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A DOWN away from the arc returns false, so this view gets no further events for that
        // gesture; while seeking is disabled every event returns false.
        boolean ret = false;
        if (mSeekable) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (mDraging) {
                        move(event.getX(), event.getY());
                        ret = true;
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    if (isInEclipse(event.getX(), event.getY())) {
                        mDraging = true;
                        setPressed(true);
                        ret = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mDraging) {
                        // The lift position is applied before reporting; the listener hears the
                        // progress only here, never during moves.
                        move(event.getX(), event.getY());
                        if (mLister != null) {
                            if (currentProgress >= 1.0f) {
                                currentProgress = 1.0f;
                            }
                            if (currentProgress <= 0.0f) {
                                currentProgress = 0.0f;
                            }
                            mLister.onProgressChange(currentProgress);
                        }

                        mDraging = false;
                        setPressed(false);
                        ret = true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Cancel ends the drag without notifying the listener; the ball stays where
                    // the last move left it.
                    if (mDraging) {
                        mDraging = false;
                        setPressed(false);
                        ret = true;
                    }
                    break;
                default:
                    break;

            }
        }
        return ret;
    }

    /**
     * Hit test for starting a drag: true when y lies within 20 px above or below the arc at x. It
     * reuses width and mCircleRy from onDraw. If x is farther than R from the center, asin yields
     * NaN and both comparisons fail.
     */
    private boolean isInEclipse(float x, float y) {
        rtPgrDges = (float) Math.asin(((width / 2f) - x) / mCircleR);
        ballPy = mCircleR * (float) Math.cos(rtPgrDges) - Math.abs(mCircleRy);
        float topOffset = 20f;
        float bottomOffset = 20f;
        if (y >= ballPy - topOffset && y <= ballPy + bottomOffset) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps x linearly onto the track and clamps the result to 0..1; y is only logged. Example:
     * toLeftDis 78, progressLength 924 and x = 540 give 462 / 924 = 0.5.
     */
    private void move(float x, float y) {
        BeanLog.v("SeekCircleView", "move() y=" + y);
        float offsetX = x - toLeftDis;
        float percent = offsetX / progressLength;
        if (percent >= 1f) {
            currentProgress = 1.0f;
        } else if (percent <= 0) {
            currentProgress = 0.0f;
        } else {
            currentProgress = percent;
        }
        invalidate();
    }

    /**
     * When false, onTouchEvent handles no events and returns false for all of them.
     */
    public void setSeekable(boolean canSeek) {
        mSeekable = canSeek;
    }

    public void setOnProgressLister(IProgressLister l) {
        mLister = l;
    }

    /**
     * The label text is read on the next draw; this setter and setEndTime request no redraw.
     */
    public void setCurrentTime(String time) {
        currentTime = time;
    }

    public void setEndTime(String time) {
        endTime = time;
    }
}
