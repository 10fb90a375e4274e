/*
 * Draws a seek bar shaped as the lower arc of a large circle: a faint track, an accent arc up to
 * the current progress, an optional buffer arc, end ticks, a draggable ball and slanted start and
 * end time labels. initParams fixes all geometry once from the visible window frame at
 * construction; onDraw reads it every frame and caches the two coloured arcs as bitmaps on first
 * draw. Touches near the circle move the ball, and the listener learns the new progress only on
 * release. Setters let the player push progress, buffer and time text in.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.dradaria.music.fusion.IProgressLister;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

public class CircleSeekBar extends View {
    public static final double PI = 3.1415926;

    /**
     * Half-width in pixels of the band around the circle's line where a touch-down starts a drag.
     */
    private static final double SENSITIVITY = 30.0;

    private static final float START_DEGREE = (float) Math.toDegrees(Math.atan(0.17391304671764374)) * 2;

    /**
     * Ball angle in degrees from the circle's lowest point; positive puts the ball left of centre,
     * toward the start.
     */
    private float mCurrentDregress = START_DEGREE;

    private String sStartText = "00:00";
    private String sEndText = "00:00";

    /**
     * True from an accepted ACTION_DOWN until UP or CANCEL; MOVE and UP are ignored otherwise.
     */
    private boolean mDraging = false;

    private float mCircleX = 0;

    private float mCircleY = 0;

    private float mCircleR = 0;

    private float mStartPointMarginleft = 0;

    private Paint mPaint;

    /**
     * Start angle for drawArc, where the circle meets the view's left and right edges, so sweeping
     * 180 minus twice this draws the lower arc across the full width.
     */
    private float mArcWholeDegress;

    /**
     * Half the length of each end tick; the X and Y fields split it into components along the
     * radius at the arc's ends.
     */
    private float mImplyHight = 0;

    private float mImplyHightX = 0;

    private float mImplyHightY = 0;

    private float mProgressBallPositionX = 0;
    private float mProgressBallPositionY = 0;

    /**
     * Stays true until setBufferProgress is first called; until then no buffer arc is drawn.
     */
    private boolean initFlag = true;

    private Bitmap mBitmap = null;

    private float mDisplayWidth = 0;
    private float mDisplayHeight = 0;

    private float ballHight;

    private Context mContext;

    private boolean mSeekable = true;

    private float degree1 = (float) Math.toDegrees(Math.atan(0.17391304671764374));

    private float mLeftDis = 0;

    private float mCircleBottom = 0;

    Bitmap mProgressBackBitmap = null;

    /**
     * point1 and point2 are where the circle's lower half crosses x = mLeftDis and x = width −
     * mLeftDis, the two ends of the scale.
     */
    private double point1X = 0;

    private double point1Y = 0;

    private double point2X = 0;

    private double point2Y = 0;

    /**
     * Drawn progress from 0 to 1; sets how far right the accent arc's clip rectangle reaches.
     */
    private float mCurrentPercent = 0;

    private float mBuffPercent = 0;

    private Canvas mCanvas;

    private float mProgressLength;

    private static final String TAG = "CircleSeekBar";

    RectF oval;

    public CircleSeekBar(Context context) {
        super(context);
        mContext = context;
        initParams();
    }

    public CircleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initParams();
    }

    public CircleSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initParams();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPaint == null) {
            mPaint = new Paint();
        }
        mPaint.setAntiAlias(true);
        // Style, width and colour are reset each frame because drawTimeText leaves the shared
        // paint in FILL mode with text settings.
        mPaint.setStyle(Style.STROKE);

        mPaint.setStrokeWidth(1);
        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(0x33);
        canvas.drawArc(oval, mArcWholeDegress, 180 - mArcWholeDegress * 2, false, mPaint);

        mPaint.setAlpha(64);
        mPaint.setStrokeWidth(2f);

        // Built once at canvas size in translucent white; later frames only clip and copy it.
        if (mBuffBgbitBitmap == null) {
            mBuffBgbitBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            mBuffCanvas = new Canvas(mBuffBgbitBitmap);
            mBuffCanvas.drawArc(oval, mArcWholeDegress, 180 - mArcWholeDegress * 2, false, mPaint);
        }

        mPaint.setColor(0xffff5c45);
        mPaint.setStrokeWidth(2f);

        // The accent arc is cached the same way, in the colour set just above.
        if (mProgressBackBitmap == null) {
            mProgressBackBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mProgressBackBitmap);
            mCanvas.drawArc(oval, mArcWholeDegress, 180 - mArcWholeDegress * 2, false, mPaint);
        }

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Style.STROKE);
        mPaint.setStrokeWidth(1);
        mPaint.setAlpha(64);
        // Each tick crosses the arc along its radius at one end of the scale, 2 × mImplyHight
        // long.
        canvas.drawLine((float) (point1X - mImplyHightX), (float) (point1Y + mImplyHightY), (float) (point1X + mImplyHightX),
                (float) (point1Y - mImplyHightY), mPaint);

        canvas.drawLine((float) (point2X - mImplyHightX), (float) (point2Y - mImplyHightY), (float) (point2X + mImplyHightX),
                (float) (point2Y + mImplyHightY), mPaint);
        if (mBitmap == null) {
            // Decoded and scaled once to a ballHight square; the unscaled source is recycled only
            // when scaling returned a separate bitmap.
            Bitmap ratingBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.progress_ball);
            mBitmap = Bitmap.createScaledBitmap(ratingBitmap, (int) ballHight, (int) ballHight, true);
            if (ratingBitmap != mBitmap && !ratingBitmap.isRecycled()) {
                ratingBitmap.recycle();
            }
        }

        // At 0 degrees the ball sits at the circle's bottom; with radius 1000 and 10 degrees it is
        // about 174 px left of centre and 985 px below it.
        mProgressBallPositionX = (float) (mCircleX - mCircleR * Math.sin(mCurrentDregress / 180 * PI));
        mProgressBallPositionY = (float) (mCircleY + mCircleR * Math.cos(mCurrentDregress / 180 * PI));
        // Only the cached arc left of this edge shows; width 1080 gives mLeftDis 80 and length
        // 920, so progress 0.5 stops at x 540.
        progressRect.right = (int) mLeftDis + (int) (mProgressLength * mCurrentPercent);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.clipRect(progressRect);
        mPaint.setColor(0xffff5c45);
        mPaint.setStrokeWidth(2f);
        canvas.drawBitmap(mProgressBackBitmap, null, mRect, mPaint);
        canvas.restore();

        // The buffer arc is drawn over the progress arc, only after a buffer value has been set.
        if (!initFlag) {
            canvas.save(Canvas.ALL_SAVE_FLAG);
            buffRect.right = (int) mLeftDis + (int) (mProgressLength * mBuffPercent);
            canvas.clipRect(buffRect);
            mPaint.setAlpha(64);
            mPaint.setStrokeWidth(2f);
            mPaint.setColor(Color.WHITE);
            canvas.drawBitmap(mBuffBgbitBitmap, null, mRect, mPaint);
            canvas.restore();
        }

        canvas.save();
        mPaint.setAlpha(0xff);
        canvas.drawBitmap(mBitmap, mProgressBallPositionX - 0.5f * ballHight, mProgressBallPositionY - 0.5f * ballHight, mPaint);

        drawTimeText((float) point1X, (float) point1Y, (float) point2X, (float) point2Y, canvas);
        canvas.restore();

    }

    Rect progressRect;

    Rect buffRect;

    Rect mRect;

    private void initParams() {

        // All geometry below is fixed here from the visible window frame; nothing in this class
        // recomputes it later.
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        mDisplayWidth = frame.width();
        mDisplayHeight = frame.height();
        mStartPointMarginleft = mDisplayWidth / 18;
        mLeftDis = mDisplayWidth / 13.5f;
        // The radius comes from the chord between the scale's ends and the fixed angle degree1; it
        // must be at least mCircleX for the acos and asin below to be defined.
        mCircleR = (float) Math.sqrt((mDisplayWidth / 2 - mLeftDis) * (mDisplayWidth / 2 - mLeftDis)
                + mDisplayWidth / 13.01f * (mDisplayWidth / 13.01f)) / 2 / (float) Math.asin(degree1 * PI / 180);
        // The circle's lowest point sits at a fixed fraction of the height, and its centre one
        // radius above it.
        mCircleBottom = 0.8234375F * mDisplayHeight;
        ballHight = mContext.getResources().getDimensionPixelSize(R.dimen.ark_40_px);
        mCircleX = mDisplayWidth * 0.5f;
        mCircleY = mCircleBottom - mCircleR;
        oval = new RectF(mCircleX - mCircleR, mCircleY - mCircleR, mCircleX + mCircleR, mCircleY + mCircleR);
        mArcWholeDegress = (float) Math.toDegrees(Math.acos(mCircleX / mCircleR));
        point1X = mLeftDis;
        // The plus sign picks the lower crossing of the circle with x = mLeftDis.
        point1Y = mCircleY + Math.sqrt(mCircleR * mCircleR - (0.5f * mDisplayWidth - mLeftDis) * (0.5f * mDisplayWidth - mLeftDis));
        mImplyHight = mLeftDis / 3;
        // Scaling by (centre x − mLeftDis) / radius lays the tick along the radius through point1.
        mImplyHightX = mImplyHight * (0.5f * mDisplayWidth - mLeftDis) / mCircleR;
        mImplyHightY = (float) Math.sqrt((double) mImplyHight * mImplyHight - (double) mImplyHightX * mImplyHightX);
        point2X = mDisplayWidth - mLeftDis;
        point2Y = point1Y;

        // Ball angle at the scale's ends; setProgress and moveBallbar map +maxDegree to 0 and
        // −maxDegree to 1.
        maxDegree = (float) Math.toDegrees(Math.asin((mCircleX - mLeftDis) / mCircleR));
        mProgressLength = mDisplayWidth - mLeftDis * 2;
        // Clip rectangles start at the scale's left end and span the full height; only their right
        // edge changes per frame.
        progressRect = new Rect();
        progressRect.bottom = (int) mDisplayHeight;
        progressRect.left = (int) mLeftDis;
        progressRect.top = 0;

        buffRect = new Rect();
        buffRect.bottom = (int) mDisplayHeight;
        buffRect.left = (int) mLeftDis;
        buffRect.top = 0;

        // Destination for the cached arc bitmaps, covering the whole display frame.
        mRect = new Rect(0, 0, (int)mDisplayWidth, (int)mDisplayHeight);

    }

    private float maxDegree;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With seeking off, events are not consumed and pass on to parent views.
        if (!mSeekable) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only near the circle's line; returning true there keeps MOVE and
                // UP coming to this view.
                if (isInEclipseArea(event.getX(), event.getY())) {
                    mDraging = true;
                    moveBallbar(event.getX(), event.getY());
                    setPressed(true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDraging) {
                    moveBallbar(event.getX(), event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDraging) {
                    moveBallbar(event.getX(), event.getY());
                    setPressed(false);
                    mDraging = false;
                    // Maps START_DEGREE to 0, 0 degrees to 0.5 and −START_DEGREE to 1; the result
                    // is capped at 1 but not below 0.
                    float progress = -0.5f * (mCurrentDregress - START_DEGREE) / START_DEGREE;
                    if (mLister != null) {
                        BeanLog.v(TAG, "ACTION_UP,progress:" + progress);
                        if (progress >= 1) {
                            progress = 1;
                        }
                        mLister.onProgressChange(progress);
                    }
                    mDraging = false;
                    return true;
                }
                break;
            // Cancel ends the drag without telling the listener.
            case MotionEvent.ACTION_CANCEL:
                if (mDraging) {
                    mDraging = false;
                    setPressed(false);
                    return true;
                }
                break;
        }
        return false;
    }

    IProgressLister mLister;

    public void setOnProgressLister(IProgressLister progressLister) {
        mLister = progressLister;
    }

    /**
     * Accepts points within SENSITIVITY of the whole circle's line, comparing squared distances;
     * with radius 1000 that is 970 to 1030 px from the centre.
     */
    private boolean isInEclipseArea(float x, float y) {
        float dx = x - mCircleX;
        float dy = y - mCircleY;
        double tatalDistance = dx * dx + dy * dy;
        if (tatalDistance < (mCircleR + SENSITIVITY) * (mCircleR + SENSITIVITY)
                && tatalDistance > (mCircleR - SENSITIVITY) * (mCircleR - SENSITIVITY)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Clamps x to where the circle lies at ±START_DEGREE, turns the horizontal offset into an
     * angle, then sets percent to 0.5 − angle / (2 × maxDegree); x at the centre gives 0 degrees
     * and 0.5. Percent is capped at 1 only.
     */
    private void moveBallbar(float x, float y) {
        BeanLog.v(TAG, "y=" + y);
        if (x < mCircleX - mCircleR * Math.sin(START_DEGREE / 180 * PI)) {
            x = (float) (mCircleX - mCircleR * Math.sin(START_DEGREE / 180 * PI));
        }

        if (x > mCircleX + mCircleR * Math.sin(START_DEGREE / 180 * PI)) {
            x = (float) (mCircleX + mCircleR * Math.sin(START_DEGREE / 180 * PI));
        }
        double degress = Math.asin(Math.abs(x - mCircleX) / mCircleR);
        degress = Math.toDegrees(degress);
        BeanLog.d(TAG, "degress:" + degress);
        if (x < mCircleX) {
            mCurrentDregress = (float) degress;
        } else {
            mCurrentDregress = (float) (0 - degress);
        }
        mCurrentPercent = 0.5f - mCurrentDregress / (2 * maxDegree);
        if (mCurrentPercent > 1.0F) {
            mCurrentPercent = 1.0F;
        }

        invalidate();

    }

    private void drawTimeText(float x1, float y1, float x2, float y2, Canvas canvas) {
        BeanLog.v(TAG, "point2X=" + x2);
        BeanLog.v(TAG, "point2Y=" + y2);
        // Label size is read from resources on every draw.
        float text_hight = mContext.getResources().getDimension(R.dimen.ark_480dpi_42_px);

        mPaint.setTextSize(text_hight);
        mPaint.setStyle(Style.FILL);
        mPaint.setStrokeWidth(3);
        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(0x8a);

        Path path = new Path();
        // start label sits below the left end of the arc and follows its slope
        float ePointX = (float) (x1 - (text_hight + 1.5F * mImplyHight) * Math.sin(START_DEGREE / 180 * PI));
        float ePointY = (float) (y1 + (text_hight + 1.5F * mImplyHight) * Math.cos(START_DEGREE / 180 * PI));
        // The padded text is stored back in the field, e.g. "3:05" becomes "03:05".
        if (sStartText.length() < 5) {
            sStartText = "0" + sStartText;
        }

        // The baseline runs at 2 × degree1 for the label's measured width.
        float ePointX2 = ePointX + (float) Math.cos(2.0F * degree1 * PI / 180) * mPaint.measureText(sStartText);
        float ePointY2 = mPaint.measureText(sStartText) * (float) Math.sin(2.0F * degree1 * PI / 180) + ePointY;
        path.moveTo(ePointX, ePointY);
        path.lineTo(ePointX2, ePointY2);
        canvas.drawTextOnPath(sStartText, path, 0, 0, mPaint);
        // end label mirrors the start label around the circle's vertical axis
        ePointX = 2 * mCircleX - ePointX;
        ePointX2 = 2 * mCircleX - ePointX2;

        // Seven-character end times get a leading zero, e.g. "1:02:03" becomes "01:02:03".
        if (sEndText.length() > 6) {
            if (sEndText.length() < 8) {
                sEndText = "0" + sEndText;
            }
            path.reset();
        }
        path.reset();
        // The path runs from the mirrored far point to the mirrored near point, so the end label
        // reads left to right.
        path.moveTo(ePointX2, ePointY2);
        path.lineTo(ePointX, ePointY);
        if (sEndText.length() < 5) {
            sEndText = "0" + sEndText;
        }
        canvas.drawTextOnPath(sEndText, path, 0, 0, mPaint);
    }

    /**
     * Sets the progress.
     * 
     * @param percent
     *            range 0.00-1.00
     */
    public void setProgress(float percent) {
        // Inverse of the touch mapping: 0 gives +maxDegree, 1 gives −maxDegree, and 0.25 gives
        // half of maxDegree; the value is not clamped.
        mCurrentDregress = (float) Math.toDegrees(Math.asin((mCircleX - mLeftDis) / mCircleR)) * (0.5f - percent) * 2;
        mCurrentPercent = percent;
        invalidate();
    }

    public void setCurrentTime(String time) {
        // Shown at the next redraw, since this setter does not invalidate.
        sStartText = time;
    }

    public void setEndTime(String time) {
        sEndText = time;
    }

    // whether the progress can be changed by touch
    public void setSeekable(boolean able) {
        mSeekable = able;
    }

    private Canvas mBuffCanvas;

    private Bitmap mBuffBgbitBitmap;

    public void setBufferProgress(float progress) {
        // Also turns the buffer arc on; it shows at the next redraw, since nothing here
        // invalidates.
        mBuffPercent = progress;
        initFlag = false;
    }

}
