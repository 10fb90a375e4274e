/*
 * Animated "cosmos" view that draws, on a background HandlerThread, a centre bitmap, five wobbling
 * outline circles and a ring of item bitmaps with titles, and turns taps into a reload or an item
 * launch. surfaceCreated starts the thread and queues the first frame, each AnimationHandler
 * message draws one frame and queues the next, and surfaceDestroyed quits the thread.
 * surfaceChanged sizes everything from the width and posts loads through CosmosModel, whose
 * callback fills mBitmapDataList. The render thread and the UI thread share mBitmapDataList
 * (guarded by its own monitor), mCurrentBitmapPositon, the centre coordinates and the loading
 * flags.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.model.CosmosModel;
import cn.dradaria.music.model.CosmosModel.CosmosBitmapData;
import cn.dradaria.music.model.CosmosModel.IGetCosmosDataListener;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * class in order to customize SurfaceView.
 * 
 */
public class CosmosSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public static final String TAG = "srufaceview";

    /**
     * Delay in milliseconds before each next frame is queued, so frames are at least 30 ms apart
     * (about 33 per second at most).
     */
    private static int TIME_INTERVAL = 30;

    /**
     * Number of wobbling circles and of loading rings, and the size of the item position list.
     */
    private static final int CIRCLE_COUNT = 5;
    /**
     * Animation clock fed to every sine term; it changes by 0.7 on each frame.
     */
    private double mCount = 0;
    private boolean mIsAttchWindow = false;
    /**
     * Direction of mCount: true counts up, false counts down.
     */
    private boolean mFlag = true;
    /**
     * Set by pauseCircleSurfaceView; when true the render thread stops queuing frames after the
     * current one.
     */
    private boolean PAUSE = false;
    /**
     * Guards creation, use and teardown of mAsyncThread and mAsyncHandler across the UI and render
     * threads.
     */
    private Object mLock = new Object();
    private HandlerThread mAsyncThread;
    private AnimationHandler mAsyncHandler;
    private Bitmap mCentrosphereBitmap;
    private float mCentrosphereX;
    private float mCentrosphereY;
    private Handler mHandler = new Handler();
    /**
     * Set when the timeout runnable fires so that a late network result is dropped.
     */
    private boolean mHasCancelledLoad = false;

    /**
     * Timeout in milliseconds for a network load before mLoadRunnable gives up.
     */
    public static final long MAXEXCUTELOADTIME = 10000;
    /**
     * Fires MAXEXCUTELOADTIME ms after a network load starts unless the callback removes it first;
     * it stops the loading rings, shows an error toast and asks the model to cancel.
     */
    private Runnable mLoadRunnable = new Runnable() {
        
        @Override
        public void run() {
            mHasCancelledLoad = true;
            mIsLoading = false;
            ToastUtil.showMessage(getContext(), R.string.data_exception);
            if (mCosmosModel != null) {
                mCosmosModel.cancelTask();
            }
        }
    };
    public CosmosSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        // Drawing on top with a translucent format lets the cleared surface stay transparent over
        // the window behind it.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        mCurrentBitmapPositon = new ArrayList<Pair<Float, Float>>();

        // One shared (0,0) pair fills all five slots so set(i, ...) in the render loop always has
        // an index to replace.
        Pair<Float, Float> bitmaPaire = new Pair<Float, Float>(0f, 0f);
        for (int i = 0; i < CIRCLE_COUNT; i++) {
            mCurrentBitmapPositon.add(bitmaPaire);
        }
    }

    /**
     * Equals π/6 radians (30 degrees), the angle of the first item around the ring.
     */
    private static final double START_RAD = 0.5235987755982988;
    private Paint textPaint;

    private float mBitmapRadius;

    private int textSize;

    private CosmosModel mCosmosModel;

    @Override
    protected void onAttachedToWindow() {
        BeanLog.d("test", "onAttachedToWindow");

        // Read by the render thread; frames are only rescheduled while attached.
        mIsAttchWindow = true;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        BeanLog.d("test", "onDetachedFromWindow");
        mIsAttchWindow = false;

        super.onDetachedFromWindow();

    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        BeanLog.d("test", "onWindowVisibilityChanged");
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Alpha values per circle; only the first five are read.
     */
    private int[] CIRCLE_TRANSPARENT = new int[] {
            51, 102, 153, 102, 51, 66, 26
    };

    /**
     * Builds the five circles from squrt, half of 86% of the width; e.g. width 1000 gives squrt
     * 430, radii 430, 369.8, 365.5, 344, 344 and orbits 21.5, 26.5, 31.5, 36.5, 41.5.
     */
    private void initData(float squrt) {

        float init = squrt / 20;
        float[] radius = new float[] {
                squrt, 0.86f * squrt, 0.85f * squrt, squrt * 0.8f,
                squrt * 0.8f, 0.68f * squrt, 0.64f * squrt
        };
        for (int i = 0; i < 5; i++) {
            Circles[i] = new CirclesInfo();
            Circles[i].radius = radius[i];
            Circles[i].transparent = CIRCLE_TRANSPARENT[i];
            Circles[i].orbit = i * 5 + init;
            // Periods f1..f4 fall in [20, 40) and phases p1..p4 in [0, 6.28), so each circle
            // drifts on its own slow path.
            Circles[i].f1 = Math.random() * 20 + 20;
            Circles[i].f2 = Math.random() * 20 + 20;
            Circles[i].f3 = Math.random() * 20 + 20;
            Circles[i].f4 = Math.random() * 20 + 20;
            Circles[i].p1 = Math.random() * 6.28;
            Circles[i].p2 = Math.random() * 6.28;
            Circles[i].p3 = Math.random() * 6.28;
            Circles[i].p4 = Math.random() * 6.28;
        }
    }

    /**
     * Per-circle motion parameters: the offset is sin(mCount/f1+p1)*sin(mCount/f2+p2)*orbit*1.2 on
     * x and the f3/f4, p3/p4 product times orbit on y.
     */
    public static class CirclesInfo {
        public double f1;

        public double f2;

        public double f3;

        public double f4;

        public Double p1;

        public Double p2;

        public Double p3;

        public Double p4;

        public float radius;

        public int transparent;

        public float orbit;
    }

    /**
     * Eight slots, of which initData fills and the renderer reads indexes 0 to 4.
     */
    private CirclesInfo Circles[] = new CirclesInfo[8];

    private final class AnimationHandler extends Handler {
        public AnimationHandler(Looper looper) {
            super(looper);
        }

        /**
         * Draws one frame on the surface canvas, advances mCount, and always reschedules in
         * finally so a failed frame does not stop the animation.
         */
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            SurfaceHolder holder = getHolder();
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {

                    // CLEAR mode wipes the whole canvas to transparent before drawing.
                    Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawPaint(paint);
                    paint = new Paint();
                    // Dims the centre bitmap to alpha 100 while it is pressed or a reload is
                    // running.
                    if (mIsTouchCentrosphere || mIsLoading) {
                        paint.setAlpha(100);
                    }
                    // Stored so onTouchEvent can hit-test against the centre drawn in the latest
                    // frame.
                    mCentrosphereX = canvas.getWidth() / 2;
                    mCentrosphereY = canvas.getHeight() / 2;

                    if (mCentrosphereBitmap != null) {
                        canvas.drawBitmap(mCentrosphereBitmap, mCentrosphereX
                                - mCentrosphereBitmap.getWidth() / 2, mCentrosphereY
                                - mCentrosphereBitmap.getHeight() / 2, paint);
                    }
                    for (int i = 0; i < 5; i++) {
                        // Offset stays within ±1.2*orbit horizontally and ±orbit vertically around
                        // the canvas centre.
                        float cx = (float) ((Math.sin(mCount / Circles[i].f1
                                + Circles[i].p1)
                                * Math.sin(mCount / Circles[i].f2 + Circles[i].p2) * Circles[i].orbit) * 1.2);
                        float cy = (float) ((Math.sin(mCount / Circles[i].f3
                                + Circles[i].p3)
                                * Math.sin(mCount / Circles[i].f4 + Circles[i].p4) * Circles[i].orbit));
                        cx += canvas.getWidth() / 2;
                        cy += canvas.getHeight() / 2;
                        paint = new Paint();
                        paint.setColor(Color.WHITE);
                        paint.setAntiAlias(true);
                        paint.setStrokeWidth(2);
                        paint.setAlpha(Circles[i].transparent);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawCircle(cx, cy, Circles[i].radius, paint);
                    }
                    double oa;

                    // Held for the whole item pass so the load callback cannot replace the list
                    // mid-frame.
                    synchronized (mBitmapDataList) {
                    int pointCount = mBitmapDataList.size();
                    // Items are spread evenly; five items give 2π/5 ≈ 1.257 rad apart, starting at
                    // π/6. An empty list skips the loop.
                    double delta = (float) (Math.PI * 2 / pointCount);
                    // All items share circle 0's motion, so the ring drifts as one body.
                    CirclesInfo c = Circles[0];
                    if (textPaint == null) {
                        textPaint = new Paint();
                        textPaint.setTextSize(textSize);
                        textPaint.setColor(0xffffffff);
                        textPaint.setAlpha(221);
                        textPaint.setStyle(Style.FILL);
                        textPaint.setAntiAlias(true);
                    }
                    for (int i = 0; i < pointCount; i++) {
                        float cx = (float) ((Math.sin(mCount / c.f1 + c.p1)
                                * Math.sin(mCount / c.f2 + c.p2) * c.orbit) * 1.2);
                        float cy = (float) ((Math.sin(mCount / c.f3 + c.p3)
                                * Math.sin(mCount / c.f4 + c.p4) * c.orbit));
                        oa = START_RAD + i * delta;
                        // Subtracting cos and sin places angle π/6 up and to the left of centre;
                        // with mBitmapRadius 344 the first item sits about 298 px left and 172 px
                        // up, plus the drift.
                        float x = getWidth() / 2 - (float) Math.cos(oa) * mBitmapRadius + cx;
                        float y = (cy + (getHeight() / 2 - (float) Math.sin(oa) * mBitmapRadius));
                        Paint localPaint = new Paint();
                        Bitmap mBitmap = mBitmapDataList.get(i).mBitmap;
                        canvas.drawBitmap(mBitmap, x - mBitmap.getWidth() / 2,
                                y - mBitmap.getHeight() / 2, localPaint);
                        
                        // A title wider than its bitmap is cut to width/textSize - 1 characters
                        // plus "..." and written back into the item, e.g. width 120 and textSize
                        // 20 keep 5 characters.
                        if (mBitmap.getWidth() < textPaint.measureText(mBitmapDataList.get(i).mTitle)) {
                            String s = mBitmapDataList.get(i).mTitle.substring(0,mBitmap.getWidth() / textSize - 1) + "...";
                            mBitmapDataList.get(i).mTitle =s ;                            
                        }
                        canvas.drawText(mBitmapDataList.get(i).mTitle, x
                                - textPaint.measureText(mBitmapDataList.get(i).mTitle) / 2, y
                                + textSize + mBitmap.getHeight() / 2, textPaint);
                        // Records where item i was drawn so touches hit-test against what is on
                        // screen.
                        Pair<Float, Float> pair = new Pair<Float, Float>(x, y);
                        mCurrentBitmapPositon.set(i, pair);
                    }
                    }

                    if (mIsLoading) {
                        drawDiffsueCircle(canvas);
                    }

                    // mCount moves up by 0.7 while mFlag is set and down while cleared, reversing
                    // at the top limit or when it would reach zero.
                    if (mFlag && mCount + 0.7 > Double.MAX_VALUE) {
                        mFlag = false;
                    }
                    if (!mFlag && mCount - 0.7 <= 0) {
                        mFlag = true;
                    }
                    if (mFlag) {
                        mCount += 0.7;
                    } else {
                        mCount -= 0.7;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The canvas is only posted if lockCanvas returned one.
                if (canvas != null) {
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // schedule the next frame while visible and not paused
                if (mIsAttchWindow && !PAUSE) {
                    synchronized (mLock) {
                        // Clearing pending messages first keeps a single frame chain even if
                        // startCircleSurfaceView also queued one.
                        if (mAsyncHandler != null && mAsyncThread.isAlive()) {
                            mAsyncHandler.removeCallbacksAndMessages(null);
                            mAsyncHandler.sendEmptyMessageDelayed(0, TIME_INTERVAL);
                        }
                    }
                }
            }
        }
    }

    /**
     * notify to destroy thread when surface is destroyed.
     * 
     * @param holder {@link SurfaceHolder} is now being destroyed
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        BeanLog.d("test", "surfaceDestroyed");
        // Under mLock so the render thread's reschedule check sees a null handler and stops.
        synchronized (mLock) {
            if (mAsyncThread != null) {
                mAsyncHandler.removeCallbacksAndMessages(null);
                mAsyncHandler = null;
                mAsyncThread.quit();
                mAsyncThread = null;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        BeanLog.d("test", "surfaceCreated");
        synchronized (mLock) {
            // Each surface creation starts a new render thread whose looper drives
            // AnimationHandler.
            mAsyncThread = new HandlerThread("anmi", Thread.NORM_PRIORITY);
            mAsyncThread.start();
            mAsyncHandler = new AnimationHandler(mAsyncThread.getLooper());
            mAsyncHandler.sendEmptyMessageDelayed(0, TIME_INTERVAL);
        }
    }

    private boolean mIsLoading;

    private float mRadiusChange = 0f;
    private float mRadiuStep = 3f;
    private int mCircleCount = 1;

    private int mSelectedIndex = -1;
    private List<Pair<Float,Float>> mCurrentBitmapPositon;
    /**
     * Items drawn around the ring; replaced under its own lock by the load callback and read by
     * the render and touch code.
     */
    private List<CosmosBitmapData> mBitmapDataList = new ArrayList<CosmosModel.CosmosBitmapData>();
    private boolean mIsTouchCentrosphere = false;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        BeanLog.d("test", "width: " + width + " height: " + height);
        // Centre hit area is a sixth of the width (166 px at width 1000), so a touch within 83 px
        // of centre counts.
        CENTROSPHEREWIDTH = (int) (width / 6f);
        
        mCentrosphereBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.cosmas_default);
        // Centre bitmap is scaled to a fifth of the width.
        mCentrosphereBitmap = CosmosModel.getCicleBitmap2(mCentrosphereBitmap, (int)(width / 5f), (int)(width / 5f));

        float squrt = (width - width * 0.14f) / 2;

        initData(squrt);
        textSize = getResources().getDimensionPixelOffset(R.dimen.ark_textsize_small);
        // Items orbit at 80% of squrt, the same radius as the fourth circle.
        mBitmapRadius = 0.8f * squrt;
        
        if (mCosmosModel == null){
            mCosmosModel = new CosmosModel(getContext(),squrt);
        }
        
        // A stored list size of 5 selects the cached path.
        final boolean fromCache = (MusicUtils.getIntPref(getContext(), "cosmos_listsize", -1) == 5);
        BeanLog.v(TAG, fromCache + " loadFromCache");
        // Without a usable cache but with network, a load with the flag true is queued first; the
        // load with fromCache is always queued after it.
        if (!fromCache && NetworkHelper.isNetworkConnected(getContext())) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadData(true);
                }
            });
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadData(fromCache);
            }
        });
    }
    /**
     * A network load (fromCache false) arms the timeout, replacing any earlier one; the callback
     * disarms it, clears mIsLoading and ignores results that arrive after the timeout fired.
     */
    private void loadData(final boolean fromCache) {
        mHasCancelledLoad = false;
        if (!fromCache){
            mHandler.removeCallbacks(mLoadRunnable);
            mHandler.postDelayed(mLoadRunnable, MAXEXCUTELOADTIME);
        }
        mCosmosModel.loadData(new IGetCosmosDataListener() {
            
            @Override
            public void onGetCosmosData(List<CosmosBitmapData> bitmapList) {
                BeanLog.v(TAG, "bitmapList:" + bitmapList);
                
                
                if (!fromCache){
                    mIsLoading = false;
                    mHandler.removeCallbacks(mLoadRunnable);
                   
                    if (mHasCancelledLoad) return;
                }
                BeanLog.v(TAG, (bitmapList == null ? 0 : bitmapList.size()) + " bitmapList size");
                // Null or empty results leave the current items on screen.
                if (bitmapList != null && bitmapList.size() != 0 ) {
                    synchronized (mBitmapDataList) {
                        mBitmapDataList.clear();
                        mBitmapDataList.addAll(bitmapList);
                    }
                }
                }
        }, fromCache);
    }

    /**
     * Only sets the flag; the render thread stops after its current frame.
     */
    public void pauseCircleSurfaceView() {

        PAUSE = true;
    }

    /**
     * 
     * this method is implemented to start animation when activity is resumed.
     */
    public void startCircleSurfaceView() {
        // Restarts the frame chain if the render thread exists; the handler in finally
        // deduplicates any extra message.
        PAUSE = false;
        if (mAsyncHandler != null) {
            mAsyncHandler.sendEmptyMessageDelayed(0, TIME_INTERVAL);
        }
    }

    private int CENTROSPHEREWIDTH = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no items all touches are consumed and ignored, including taps on the centre.
        if (mBitmapDataList.size() == 0)
            return true;
        float touchX = event.getX();
        float touchY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press inside half the centre width selects the centre; otherwise the items'
                // last drawn positions are tested in order and the first hit wins.
                float centerDistance = (float) Math.sqrt((mCentrosphereX - touchX)
                        * (mCentrosphereX - touchX) + (mCentrosphereY - touchY)
                        * (mCentrosphereY - touchY));
                if (centerDistance < CENTROSPHEREWIDTH / 2) {
                    BeanLog.v(TAG, "centerDistance < CENTROSPHEREWIDTH");
                    mIsTouchCentrosphere = true;
                } else {
                    BeanLog.v(TAG, event.getX() + " " + event.getY() + "  touchXY");
                    int index = 0;
                    boolean isClicked = false;
                    for (Pair<Float, Float> pair : mCurrentBitmapPositon) {
                        if (index >= mBitmapDataList.size()) break;
                        float x = pair.first;
                        float y = pair.second;
                        float distance = (float) Math.sqrt((y - touchY) * (y - touchY) + (x - touchX)
                                * (x - touchX));
                        // Hit radius is half the item's mBitmapCircleRadius.
                        if (distance < mBitmapDataList.get(index).mBitmapCircleRadius / 2f) {
                            mSelectedIndex = index;
                            isClicked = true;
                            break;
                        }
                        index++;
                    }
                    if (!isClicked) {
                        mSelectedIndex = -1;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving off the centre or off the selected item cancels that selection, so
                // lifting later does nothing.
                if (mIsTouchCentrosphere) {
                    centerDistance = (float) Math.sqrt((mCentrosphereX - touchX)
                            * (mCentrosphereX - touchX) + (mCentrosphereY - touchY)
                            * (mCentrosphereY - touchY));
                    if (centerDistance > CENTROSPHEREWIDTH / 2) {
                        mIsTouchCentrosphere = false;
                        break;
                    }
                }
                if (mSelectedIndex != -1
                        && mCurrentBitmapPositon.size() > mSelectedIndex) {
                    Pair<Float, Float> pair = mCurrentBitmapPositon.get(mSelectedIndex);
                    float bitmapDis = (float) Math.sqrt((pair.second - touchY)
                            * (pair.second - touchY) + (pair.first - touchX)
                            * (pair.first - touchX));
                    if (bitmapDis > mBitmapDataList.get(mSelectedIndex).mBitmapCircleRadius / 2f) {
                        mSelectedIndex = -1;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Releasing on the centre starts a reload only with network and when none is
                // running, resetting the loading rings to start small.
                if (mIsTouchCentrosphere) {
                    if (!NetworkHelper.isNetworkConnected(getContext())) {
                        ToastUtil.showMessage(getContext(), R.string.network_is_not_connected);
                    } else if (!mIsLoading) {
                        mIsLoading = true;
                        mCircleCount = 0;
                        mRadiusChange = 0f;
                        updateData();
                    }
                    BeanLog.v(TAG, "touch the center");
                    mIsTouchCentrosphere = false;
                } else if (mSelectedIndex != -1) {
                    BeanLog.v(TAG, "Click index " + mSelectedIndex);
                    
                    // The item's Intent is launched only with network; any failure to start it
                    // shows a data error toast.
                    if (NetworkHelper.isNetworkConnected(getContext())) {

                        try {
                            Intent mIntent = mBitmapDataList.get(mSelectedIndex).mIntent;
                            getContext().startActivity(mIntent);
                        } catch (Exception e) {
                            ToastUtil.showMessage(getContext(), R.string.cosmos_data_error);
                        }
                    } else {
                        ToastUtil.showMessage(getContext(), R.string.network_is_not_connected);
                    }
                    mSelectedIndex = -1;
                } else {
                    BeanLog.v(TAG, "Click indexs -1");
                }
                break;
            // A cancelled gesture drops both kinds of selection.
            case MotionEvent.ACTION_CANCEL:
                mIsTouchCentrosphere = false;
                mSelectedIndex = -1;
                break;
        }
        return true;
    }

    /**
     * Starts a network load with timeout; the loading rings only show if the caller set
     * mIsLoading.
     */
    public void updateData() {
        loadData(false);
    }

    private void drawDiffsueCircle(Canvas canvas) {
        if (canvas != null) {
            // the biggest circle radius
            float maxRadius = 0.28f * canvas.getWidth();

            // Smallest ring matches the centre bitmap's radius (width/10). At width 1000: max 280,
            // min 100, step 36.
            float minRadius = canvas.getWidth() / 5f / 2f;
            // the radius step between neighbouring circles
            float changeStep = (maxRadius - minRadius) / CIRCLE_COUNT;
            Paint p = new Paint();
            p.setColor(Color.parseColor("#ffffff"));
            p.setAlpha(191);
            p.setAntiAlias(true);
            p.setStyle(Style.STROKE);
            p.setStrokeWidth(3);

            // the circle radius relative with the centerbitmap
            mRadiusChange += mRadiuStep;

            // The offset grows 3 px per frame; once past changeStep (13 frames at width 1000) it
            // resets and one more ring appears, up to CIRCLE_COUNT.
            if (mRadiusChange > changeStep) {
                mRadiusChange = 0;
                mCircleCount++;
                if (mCircleCount > CIRCLE_COUNT) {
                    mCircleCount = CIRCLE_COUNT;
                }
            }
            for (int i = 0; i < mCircleCount; i++) {
                float cicleTempRadius = mRadiusChange + minRadius + i * changeStep;
                // Alpha falls linearly with radius, e.g. 164 at 100 px and near 0 at 280 px when
                // the width is 1000.
                p.setAlpha((int) (255 - (255f / maxRadius) * (cicleTempRadius)));
                canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2,
                        cicleTempRadius, p);
            }
        }
    }
}
