/*
 * Draws an animated set of expanding concentric rings on a transparent surface layered above the
 * window. Creating the surface starts a background HandlerThread with a ScanHandler. startScanView
 * posts the first frame message. Each handled message clears the canvas, advances the ring offset,
 * draws the rings and re-posts itself after TIME_INTERVAL ms. mLock guards the thread and handler
 * so surfaceDestroyed can stop the loop and reset the ring state while a frame is being drawn, and
 * startScanView does nothing before surfaceCreated has run.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

public class VoiceRecognizeScanView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "VoiceRecognizeScanView";

    /**
     * Delay in milliseconds between one frame and the next.
     */
    private static int TIME_INTERVAL = 10;

    private ScanHandler mAsynHandler;
    private HandlerThread mAsynThread;

    private static final int CIRCLE_COUNT = 4;

    private Object mLock = new Object();

    private float mRadiuStep = 3.0f;
    /**
     * Ring animation state written by the drawing thread: mCircleCount is the number of rings
     * shown (1 to CIRCLE_COUNT), mRadiusChange is how far they have slid outward since the last
     * step, and mRadius is the innermost base radius in pixels.
     */
    private int mCircleCount = 1;
    private float mRadiusChange = 0.0f;
    private int mRadius = 185;

    public VoiceRecognizeScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        // Keeps the surface above the window and lets transparent pixels show what lies beneath,
        // so only the ring strokes are visible.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        mRadius = (int) getResources().getDimension(R.dimen.recognize_radius);
        // The int cast truncates the step to whole pixels before it is stored.
        mRadiuStep = (int) getResources().getDimension(R.dimen.recognize_radius_step);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        BeanLog.d(TAG, "surfaceCreated -- ");
        // Each surface lifetime gets its own thread and handler, which surfaceDestroyed quits.
        synchronized (mLock) {
            mAsynThread = new HandlerThread("scan", Thread.NORM_PRIORITY);
            mAsynThread.start();
            mAsynHandler = new ScanHandler(mAsynThread.getLooper());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        BeanLog.d(TAG, "surfaceDestroyed -- ");
        synchronized (mLock) {
            if (mAsynThread != null) {
                // Pending frames are dropped before quitting, so none is handled after the surface
                // is gone.
                mAsynHandler.removeCallbacksAndMessages(null);
                mAsynHandler = null;
                mAsynThread.quit();
                mAsynThread = null;
            }
            // Resetting here makes the next animation start again from one ring at the base
            // radius.
            mCircleCount = 1;
            mRadiusChange = 0.0f;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void startScanView() {
        BeanLog.d(TAG, "startScanView -- mAsynHandler -- " + mAsynHandler);
        if (mAsynHandler != null) {
            mAsynHandler.sendEmptyMessageDelayed(0, TIME_INTERVAL);
        }
    }

    private final class ScanHandler extends Handler {

        public ScanHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            SurfaceHolder holder = getHolder();
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    Paint paint1 = new Paint();
                    paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    // CLEAR mode wipes the previous frame to full transparency instead of painting
                    // a colour over it.
                    canvas.drawPaint(paint1);

                    final float centerX = canvas.getWidth() / 2;
                    final float centerY = canvas.getHeight() / 2;
                    // Gap between rings, sized so that four gaps span from mRadius to the
                    // half-width: a 1080-pixel canvas with mRadius 185 gives centerX 540 and
                    // distance (540 - 185) / 4 = 88.75.
                    final float distance = (centerX - mRadius) / CIRCLE_COUNT;

                    Paint paint = new Paint();
                    paint.setColor(Color.parseColor("#ff4d4d"));
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(3);

                    mRadiusChange += mRadiuStep;
                    // With a step of 3 and distance 88.75, the offset passes distance on the 30th
                    // frame and snaps back to 0, and one more ring appears each time until there
                    // are four. After that the rings slide out one gap and jump back, so the wave
                    // looks continuous.
                    if (mRadiusChange > distance) {
                        mRadiusChange = 0;
                        mCircleCount++;
                        if (mCircleCount > CIRCLE_COUNT) {
                            mCircleCount = CIRCLE_COUNT;
                        }
                    }

                    for (int i = 0; i < mCircleCount; i++) {
                        final float radius = mRadiusChange + mRadius + i * distance;
                        // Alpha falls linearly from 255 at the centre to 0 at centerX; radius 270
                        // with centerX 540 gives 255 - 0.472 * 270, about 127.
                        final int alpha = (int) (255 - (255 / centerX) * radius);
                        paint.setAlpha(alpha);
                        canvas.drawCircle(centerX, centerY, radius, paint);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (canvas != null) {
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A frame is scheduled only after a canvas was obtained, so a null lockCanvas
                    // ends the loop until startScanView is called again. Removing pending messages
                    // first collapses extra posts from repeated startScanView calls into one
                    // pending frame.
                    synchronized (mLock) {
                        if (mAsynHandler != null && mAsynThread.isAlive()) {
                            mAsynHandler.removeCallbacksAndMessages(null);
                            mAsynHandler.sendEmptyMessageDelayed(0, TIME_INTERVAL);
                        }
                    }
                }
            }
        }

    };
}
