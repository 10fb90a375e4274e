/*
 * Draws seven thin white rings that drift around the view's centre, each at its own fixed opacity,
 * and keeps animating by scheduling its own redraw every TIME_INTERVAL ms. The first onDraw sizes
 * the rings from the canvas width and gives each ring random periods and phases. Each later frame
 * places each ring's centre from products of sines of a shared counter. pauseCircleSurfaceView
 * stops the rescheduling, and startCircleSurfaceView restarts it.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.dradaria.music.util.BeanLog;

public class CircleMusicView extends View {

    /**
     * Shared animation clock, moved 0.7 per frame; mFlag says whether it is counting up or down.
     */
    private double mCount = 0.0;
    private boolean mFlag = true;
    private static int TIME_INTERVAL = 30;

    private boolean PAUSE = false;
    private Object mLock = new Object();
    private Paint paint = null;
    private static final int CIRCLE_COUNT = 7;

    /**
     * One opacity (0 to 255) per ring, indexed by ring number, so it needs at least CIRCLE_COUNT
     * entries.
     */
    private int[] CIRCLE_TRANSPARENT = {
            51, 102, 153, 102, 51, 66, 26
    };

    /**
     * Only the first CIRCLE_COUNT slots are filled, on the first draw.
     */
    private CircleParams[] Circles = new CircleParams[8];
    private boolean mIsFirstDraw = true;
    private final class CircleParams {
        float radius;
        float spread;
        double periodA;
        double periodB;
        double periodC;
        double periodD;
        Double phaseA;
        Double phaseB;
        Double phaseC;
        Double phaseD;
        int alpha;
    }

    public CircleMusicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIsFirstDraw) {
            mIsFirstDraw = false;
            final int width = canvas.getWidth();
            BeanLog.d("test", "width: " + width + " height: " + canvas.getHeight());
            // The outer radius is 43% of the width, e.g. width 1080 gives (1080 − 151.2) / 2 =
            // 464.4 px; inner rings scale down to 0.64 of it.
            final float maxRadius = (width - 0.14f * width) / 2.0f;
            final float outRadius = maxRadius;
            int count = 0;
            while (count < CIRCLE_COUNT) {
                Circles[count] = new CircleParams();
                if (count == 0) {
                    Circles[count].radius = outRadius;
                } else if (count == 1) {
                    Circles[count].radius = outRadius * 0.86f;
                } else if (count == 2) {
                    Circles[count].radius = outRadius * 0.85f;
                } else if (count == 3) {
                    Circles[count].radius = outRadius * 0.80f;
                } else if (count == 4) {
                    Circles[count].radius = outRadius * 0.80f;
                } else if (count == 5) {
                    Circles[count].radius = outRadius * 0.68f;
                } else {
                    Circles[count].radius = outRadius * 0.64f;
                }
                Circles[count].alpha = CIRCLE_TRANSPARENT[count];
                // Largest offset of a ring's centre, growing with ring index; ring 3 with a 464.4
                // px outer radius gets 15 + 23.22 = 38.22 px.
                Circles[count].spread = count * 5 + outRadius / 20;
                // Periods fall in 20 to 40 counter units and phases in 0 to about 6.28 radians, so
                // every ring moves differently.
                Circles[count].periodA = Math.random() * 20 + 20;
                Circles[count].periodB = Math.random() * 20 + 20;
                Circles[count].periodC = Math.random() * 20 + 20;
                Circles[count].periodD = Math.random() * 20 + 20;
                Circles[count].phaseA = Math.random() * 2 * 3.14;
                Circles[count].phaseB = Math.random() * 2 * 3.14;
                Circles[count].phaseC = Math.random() * 2 * 3.14;
                Circles[count].phaseD = Math.random() * 2 * 3.14;
                count++;
            }
        }
        try {
            int i = 0;
            while (i < CIRCLE_COUNT) {
                // Each factor is a sine, so |x| never exceeds 1.2 × spread and |y| never exceeds
                // spread; two sines with different periods give a wandering rather than circular
                // path.
                float x = (float) (Math.sin(mCount / Circles[i].periodA + Circles[i].phaseA) * Math
                        .sin(mCount
                                / Circles[i].periodB + Circles[i].phaseB) * Circles[i].spread * 1.2);
                float y = (float) (Math.sin(mCount / Circles[i].periodC + Circles[i].phaseC) * Math
                        .sin(mCount / Circles[i].periodD + Circles[i].phaseD) * Circles[i].spread);
                // The offsets are taken around the canvas centre, using integer halves of width
                // and height.
                x += canvas.getWidth() / 2;
                y += canvas.getHeight() / 2;
                if (paint == null) {
                    paint = new Paint();
                }
                paint.setColor(Color.WHITE);
                paint.setAntiAlias(true);
                paint.setStrokeWidth(2);
                paint.setAlpha(Circles[i].alpha);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(x, y, Circles[i].radius, paint);
                i++;
            }
            // Direction turns down only at the top of the double range, and turns back up when the
            // next step down would reach or pass zero.
            if (mFlag && (mCount + 0.7) > Double.MAX_VALUE) {
                mFlag = false;
            }
            if (!mFlag && (mCount - 0.7) <= 0) {
                mFlag = true;
            }
            if (mFlag) {
                mCount = mCount + 0.7;
            } else {
                mCount = mCount - 0.7;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even if drawing threw, so one failed frame does not end the loop; while paused,
            // no next frame is queued.
            if (!PAUSE) {
                synchronized (mLock) {
                    postInvalidateDelayed(TIME_INTERVAL);
                }
            }
        }

    }

    /**
     * A redraw already queued still runs once, then stops rescheduling.
     */
    public void pauseCircleSurfaceView() {
        PAUSE = true;
    }

    public void startCircleSurfaceView() {
        // Reschedules only when paused, so repeated calls do not start a second redraw loop.
        if (PAUSE) {
            PAUSE = false;
            postInvalidateDelayed(TIME_INTERVAL);
        }
    }
}
