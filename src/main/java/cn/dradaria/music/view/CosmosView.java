/*
 * Animated view that draws a central sphere bitmap, five drifting outline circles and a ring of
 * album bitmaps with titles, and redraws itself about every 30 ms. The first onDraw measures the
 * canvas, builds the circle motion data and queues loads through CosmosModel. The model's callback
 * then replaces mBitmapDataList, which later frames read. Each frame records where every album was
 * drawn in mCurrentBitmapPositon, and onTouchEvent hit-tests against those positions. Tapping the
 * centre starts a network refresh that keeps the old motion paths and that mLoadRunnable cancels
 * after ten seconds; tapping an album launches its intent.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.dradaria.music.MusicMainActivity;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.model.CosmosModel;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CosmosView extends View {

    public static final String TAG = "CosmosView";

    /**
     * Timeout for a network load in milliseconds (10 000); when it expires, mLoadRunnable cancels
     * the load.
     */
    public static final long MAXEXCUTELOADTIME = 10 * 1000;

    /**
     * Delay in milliseconds between frames; onDraw and startCircleSurfaceView both schedule the
     * next redraw with it.
     */
    private static int TIME_INTERVAL = 30;

    private static final int CIRCLE_COUNT = 5;

    private Bitmap mCentrosphereBitmap;

    private float mCentrosphereX;

    private float mCentrosphereY;

    /**
     * Time parameter of the drift formulas; onDraw moves it by 0.7 each frame, upward while mFlag
     * is true and downward otherwise.
     */
    private double mCount = 0;

    private boolean mIsAttchWindow = false;

    private boolean mFlag = true;

    /**
     * When true, onDraw stops scheduling the next frame, so the animation halts after the current
     * one.
     */
    private boolean PAUSE = false;

    private Object mLock = new Object();

    private Handler mHandler = new Handler();

    /**
     * Set by the timeout so that a network result arriving later is dropped; each loadData resets
     * it.
     */
    private boolean mHasCancelledLoad = false;

    /**
     * True from a centre tap until the network load finishes or times out; while true, the centre
     * is dimmed and the ripple is drawn.
     */
    private boolean mIsLoading = false;

    /**
     * Once updateData sets it, new album data inherits the previous albums' motion parameters by
     * index.
     */
    private boolean bHoldPosition = false;

    /**
     * Current growth of the loading ripple beyond its minimum radius, in pixels.
     */
    private float mRadiusChange = 0;

    /**
     * Pixels the ripple grows per frame; it starts at 6 and decays while loading.
     */
    private float mRadiuStep = 6.0f;

    /**
     * Index of the album under the current touch, or -1 when there is none.
     */
    private int mSelectedIndex = -1;

    private List<CosmosModel.CosmosBitmapData> mBitmapDataList = new ArrayList<CosmosModel.CosmosBitmapData>();

    private float mBitmapRadius;

    private boolean mIsTouchCentrosphere = false;

    /**
     * Diameter used for the centre hit test, one sixth of the canvas width, set in Init.
     */
    private int CENTROSPHEREWIDTH = 0;

    /**
     * Set on each touch release and cleared when data arrives; the timeout toast only shows while
     * it is set.
     */
    private boolean mUserRequest = false;

    private boolean mLeaveFlag = false;

    private CosmosModel mCosmosModel;

    /**
     * Timeout task armed by network loads. It marks the load cancelled, clears the loading state
     * and tells the model to cancel. The poor-network toast appears only when the view is not
     * being left, tab 0 is current and the load followed a user touch.
     */
    private Runnable mLoadRunnable = new Runnable() {

        @Override
        public void run() {
            mHasCancelledLoad = true;
            mIsLoading = false;
            if (!mLeaveFlag && MusicMainActivity.mCurrentTabIndex == 0 && mUserRequest) {
                ToastUtil.showMessage(getContext(), R.string.network_is_poor);
            }
            if (mCosmosModel != null) {
                mCosmosModel.cancelTask();
            }
        }
    };

    /**
     * Angle in radians of the first album on the ring; later albums follow at equal steps from it.
     */
    private static final double START_RAD = 0.5235987755982988;

    public CosmosView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // mCurrentBitmapPositon already exists here because field initializers run before the
        // constructor body; filling it with CIRCLE_COUNT entries lets onDraw call set(i) for the
        // first five albums.
        Pair pair = new Pair();
        for (int i = 0; i < CIRCLE_COUNT; i++) {
            mCurrentBitmapPositon.add(pair);
        }
        bHoldPosition = false;
    }

    private Paint mCenterPaint = null;

    private Paint mPaint = null;

    private Paint mBitmapPaint = null;

    private Paint textPaint;

    private int textSize;

    private boolean mIsFirstDraw = true;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Init needs the canvas size, so setup is deferred to the first draw and done once.
        if (mIsFirstDraw) {
            mIsFirstDraw = false;
            Init(canvas);

        }
        try {
            if (mCenterPaint == null) {
                mCenterPaint = new Paint();
            }
            // The centre is drawn half transparent while it is pressed or while a refresh runs.
            if (mIsTouchCentrosphere || mIsLoading) {
                mCenterPaint.setAlpha(100);
            } else {
                mCenterPaint.setAlpha(255);
            }
            mCentrosphereX = canvas.getWidth() / 2;
            mCentrosphereY = canvas.getHeight() / 2;
            BeanLog.d(TAG, "onDraw() mCentrosphereX=" + mCentrosphereX);
            BeanLog.d(TAG, "onDraw() mCentrosphereY=" + mCentrosphereY);
            BeanLog.d(TAG, "onDraw() mCentrosphereBitmap=" + mCentrosphereBitmap);
            if (mCentrosphereBitmap != null) {
                canvas.drawBitmap(mCentrosphereBitmap, mCentrosphereX - mCentrosphereBitmap.getWidth() / 2, mCentrosphereY
                        - mCentrosphereBitmap.getHeight() / 2, mCenterPaint);
            }

            if (mPaint == null) {
                mPaint = new Paint();
            }
            // Each circle's offset is the product of two sines of mCount with random periods and
            // phases, scaled by its orbit and 1.2 times wider horizontally, then shifted to the
            // canvas centre.
            for (int i = 0; i < CIRCLE_COUNT; i++) {
                float x = (float) (Math.sin(mCount / Circles[i].f1 + Circles[i].p1)
                        * Math.sin(mCount / Circles[i].f2 + Circles[i].p2) * Circles[i].orbit * 1.2);
                float y = (float) (Math.sin(mCount / Circles[i].f3 + Circles[i].p3)
                        * Math.sin(mCount / Circles[i].f4 + Circles[i].p4) * Circles[i].orbit);
                x = x + canvas.getWidth() / 2;
                y = y + canvas.getHeight() / 2;

                mPaint.setColor(Color.WHITE);
                mPaint.setAntiAlias(true);
                mPaint.setStrokeWidth(2f);
                mPaint.setAlpha(Circles[i].transparent);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(x, y, Circles[i].radius, mPaint);

            }

            // 画专辑圆
            int BITMAP_COUNT = mBitmapDataList.size();
            // Albums are spread evenly around the full circle; with five albums the step is 2π/5,
            // about 1.26 rad. With no albums the loop below does not run.
            double BITMAP_STEP = (float) (Math.PI * 2 / BITMAP_COUNT);
            double RAG = START_RAD;

            if (textPaint == null) {
                textPaint = new Paint();
                textPaint.setTextSize(textSize);
                textPaint.setColor(Color.WHITE);
                textPaint.setAlpha(0xdd);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setAntiAlias(true);
            }

            // Ripple rings are drawn before the albums, so the albums sit on top of them.
            if (mIsLoading) {
                drawDiffsueCircle(canvas);
            }
            for (int i = 0; i < BITMAP_COUNT; i++) {
                // 偏移路径
                CirclesInfo myCirclesInfo = mBitmapDataList.get(i).mCirclesInfo;

                float x = (float) (Math.sin(mCount / myCirclesInfo.f1 + myCirclesInfo.p1)
                        * Math.sin(mCount / myCirclesInfo.f2 + myCirclesInfo.p2) * myCirclesInfo.orbit * 1.2);
                float y = (float) (Math.sin(mCount / myCirclesInfo.f3 + myCirclesInfo.p3)
                        * Math.sin(mCount / myCirclesInfo.f4 + myCirclesInfo.p4) * myCirclesInfo.orbit);

                // Position is the ring point found by subtracting cos and sin of the angle, plus
                // the album's own drift. For example, mBitmapRadius 344 at angle START_RAD puts
                // the album about 298 px left of and 172 px above centre before drift.
                double rag = RAG + i * BITMAP_STEP;
                float xpos = x + (getWidth() / 2 - (float) Math.cos(rag) * mBitmapRadius);
                float ypos = y + (getHeight() / 2 - (float) Math.sin(rag) * mBitmapRadius);

                // 画出专辑圆
                if (mBitmapPaint == null) {
                    mBitmapPaint = new Paint();
                }
                Bitmap mBitmap = mBitmapDataList.get(i).mBitmap;
                canvas.drawBitmap(mBitmap, xpos - mBitmap.getWidth() / 2, ypos - mBitmap.getHeight() / 2, mBitmapPaint);

                // A title wider than its bitmap is cut to width/textSize - 1 characters plus
                // "...", so width 120 and textSize 20 keep 5 characters. The shortened title is
                // stored back into the list, and later frames draw it as is.
                if (mBitmap.getWidth() < textPaint.measureText(mBitmapDataList.get(i).mTitle)) {
                    int index = mBitmap.getWidth() / textSize - 1;
                    String text = mBitmapDataList.get(i).mTitle.substring(0, index) + "...";
                    mBitmapDataList.get(i).mTitle = text;
                }
                // The title is centred horizontally under the bitmap, with its baseline one text
                // size below the bitmap's bottom edge.
                canvas.drawText(mBitmapDataList.get(i).mTitle, xpos - textPaint.measureText(mBitmapDataList.get(i).mTitle)
                        / 2.0f, ypos + textSize + mBitmap.getHeight() / 2, textPaint);
                // The drawn centre is recorded for onTouchEvent's hit test, which therefore uses
                // positions from the last frame.
                Pair pair = Pair.valuesOf(xpos, ypos);
                mCurrentBitmapPositon.set(i, pair);
            }

            // mCount reverses direction at its bounds: downward near Double.MAX_VALUE, and upward
            // again once a step would take it to zero or below.
            if (mFlag && (mCount + 0.7 > Double.MAX_VALUE)) {
                mFlag = false;
            }

            if (!mFlag && (mCount - 0.7 <= 0)) {
                mFlag = true;
            }
            if (mFlag) {
                mCount += 0.7;
            } else {
                mCount -= 0.7;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This sits in finally, so a frame that throws still schedules the next one. Nothing
            // is scheduled while paused, and startCircleSurfaceView restarts the loop.
            mIsAttchWindow = true;
            if (mIsAttchWindow && !PAUSE) {
                synchronized (mLock) {
                    postInvalidateDelayed(TIME_INTERVAL);

                }
            }
        }
    }

    private int[] CIRCLE_TRANSPARENT = new int[] {
            0X33, 0X66, 0X99, 0X66, 0x33, 0x42, 0x1a
    };

    private CirclesInfo[] Circles = new CirclesInfo[8];

    /**
     * Builds the motion of the five outline circles. Radii shrink from fRadius, alpha comes from
     * CIRCLE_TRANSPARENT, and orbits grow by 5 px per circle from fRadius/20. Periods (20 to 40)
     * and phases (0 to 6.28) are random, so every view drifts differently.
     */
    private void initData(final float fRadius) {
        float fOrbitStart = fRadius / 20.0f;
        float[] floatRaidus = new float[] {
                fRadius, 0.86f * fRadius, 0.85f * fRadius, 0.8f * fRadius, 0.8f * fRadius, 0.68f * fRadius, 0.64f * fRadius
        };
        for (int i = 0; i < CIRCLE_COUNT; i++) {
            Circles[i] = new CirclesInfo();
            Circles[i].radius = floatRaidus[i];
            Circles[i].transparent = CIRCLE_TRANSPARENT[i];
            Circles[i].orbit = 5 * i + fOrbitStart;
            Circles[i].f1 = Math.random() * 20 + 20;
            Circles[i].f2 = (Math.random() * 20 + 20);
            Circles[i].f3 = (Math.random() * 20 + 20);
            Circles[i].f4 = (Math.random() * 20 + 20);
            Circles[i].p1 = (Math.random() * 6.28);
            Circles[i].p2 = (Math.random() * 6.28);
            Circles[i].p3 = (Math.random() * 6.28);
            Circles[i].p4 = (Math.random() * 6.28);
        }
    }

    /**
     * Sizes everything from the canvas width: width 1000 gives a 200 px centre bitmap,
     * CENTROSPHEREWIDTH 166, fRadius 430 and an album ring radius of 344. It then creates the
     * model once and queues the loads.
     */
    private void Init(Canvas canvas) {
        int centerWidth = canvas.getWidth();
        CENTROSPHEREWIDTH = (int) (centerWidth / 6.0f);
        mCentrosphereBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.cosmas_default);
        mCentrosphereBitmap = CosmosModel.getCicleBitmap2(mCentrosphereBitmap, (int) (centerWidth / 5.0f),
                (int) (centerWidth / 5.0f));

        final float fRadius = (canvas.getWidth() - canvas.getWidth() * 0.14f) / 2.0f;
        // 初始化数据
        initData(fRadius);

        textSize = getResources().getDimensionPixelOffset(R.dimen.ark_textsize_small);
        mBitmapRadius = fRadius * 0.8f;

        // 开始数据初始化操作
        if (mCosmosModel == null) {
            mCosmosModel = new CosmosModel(getContext(), fRadius);
        }

        // 先加载数据库缓存
        boolean loadFromCache = (MusicUtils.getIntPref(getContext(), "cosmos_listsize", -1) == 5) ? true : false;
        BeanLog.v(TAG, loadFromCache + " loadFromCache");

        // 如果本地无cache，则加载网络数据
        if (!loadFromCache && NetworkHelper.isNetworkConnected(getContext())) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    loadData(true);
                }
            });

        }
        final boolean fromCache = loadFromCache;
        // 加载缓存数据
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                loadData(fromCache);
            }
        });
    }

    public void unInit() {
    }

    /**
     * Network loads (fromCache false) re-arm the single timeout after removing any pending one;
     * cache loads have no timeout.
     */
    private void loadData(final boolean fromCache) {
        doUmengEvent("cosmos", "cosmos", "cosmos_update");
        mHasCancelledLoad = false;
        if (!fromCache) {
            mHandler.removeCallbacks(this.mLoadRunnable);
            mHandler.postDelayed(this.mLoadRunnable, MAXEXCUTELOADTIME);
        }
        mCosmosModel.loadData(new CosmosModel.IGetCosmosDataListener() {

            @Override
            public void onGetCosmosData(List<CosmosModel.CosmosBitmapData> bitmapList) {
                BeanLog.v(TAG, "bitmapList:" + bitmapList);
                mUserRequest = false;
                // For network loads, the loading state and timeout end here, and a result that
                // arrives after the timeout is discarded.
                if (!fromCache) {
                    mIsLoading = false;
                    mHandler.removeCallbacks(mLoadRunnable);
                    if (mHasCancelledLoad) {
                        return;
                    }
                }
                BeanLog.v(TAG, (bitmapList == null ? 0 : bitmapList.size()) + " bitmapList size");
                // A null or empty result keeps the albums already shown.
                if (bitmapList == null || bitmapList.size() == 0) {
                    return;
                }

                // 保存位置信息
                CirclesInfo[] myCirclesInfos = null;
                // Motion parameters are copied by index from the old albums onto the new ones, so
                // a refresh does not make them jump; extra new albums keep their own parameters.
                if (bHoldPosition) {
                    myCirclesInfos = new CirclesInfo[mBitmapDataList.size()];
                    for (int i = 0; i < mBitmapDataList.size(); i++) {
                        myCirclesInfos[i] = mBitmapDataList.get(i).mCirclesInfo;
                    }
                }

                if (bHoldPosition) {
                    for (int i = 0; i < bitmapList.size(); i++) {
                        if (i < myCirclesInfos.length) {
                            CosmosModel.CosmosBitmapData cosmosBitmapData = bitmapList.get(i);
                            cosmosBitmapData.mCirclesInfo = myCirclesInfos[i];
                            bitmapList.set(i, cosmosBitmapData);
                        }

                    }
                }
                // The list is replaced in place; onDraw reads it on the next frame.
                mBitmapDataList.clear();
                mBitmapDataList.addAll(bitmapList);
            }
        }, fromCache);
    }

    public void pauseCircleSurfaceView() {
        PAUSE = true;
    }

    /**
     * Restarts only when paused, so calling it while the animation runs does not start a second
     * redraw chain.
     */
    public void startCircleSurfaceView() {
        if (PAUSE) {
            PAUSE = false;
            postInvalidateDelayed(TIME_INTERVAL);
        }

    }

    /**
     * Centre of each album as drawn in the last frame, indexed like mBitmapDataList.
     */
    private List<Pair> mCurrentBitmapPositon = new ArrayList<Pair>();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always consumes the event so the whole gesture arrives here; with no albums, every
        // touch, including one on the centre, is ignored.
        if (mBitmapDataList.size() == 0) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float centerDistance = (float) Math.sqrt((mCentrosphereX - x) * (mCentrosphereX - x)
                        + (mCentrosphereY - y) * (mCentrosphereY - y));
                boolean isSelected;
                // The centre counts as hit within half of CENTROSPHEREWIDTH, 83 px at width 1000.
                // Otherwise the first album whose last drawn centre lies within half its
                // mBitmapCircleRadius is selected.
                if (centerDistance < CENTROSPHEREWIDTH / 2) {
                    BeanLog.v("CosmosView", "centerDistance < CENTROSPHEREWIDTH");
                    mIsTouchCentrosphere = true;
                } else {
                    BeanLog.v("CosmosView", event.getX() + " " + event.getY() + "  touchXY");
                    int index = 0;
                    isSelected = false;
                    for (Pair pair : mCurrentBitmapPositon) {
                        float myX = pair.first;
                        float myY = pair.second;
                        BeanLog.d("wliu", "ontouch--x:" + myX + ";y:" + myY);
                        float distance = (float) Math.sqrt((myX - x) * (myX - x) + (myY - y) * (myY - y));
                        // The position list can hold more entries than there are albums, so
                        // indexes beyond the album list are skipped.
                        if (index < mBitmapDataList.size()
                                && distance < mBitmapDataList.get(index).mBitmapCircleRadius / 2.0f) {
                            isSelected = true;
                            mSelectedIndex = index;
                            break;
                        }
                        index++;
                    }
                    if (!isSelected) {
                        mSelectedIndex = -1;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging out of the centre cancels the centre press, and dragging out of an
                // album clears the selection, so a release there does nothing.
                if (mIsTouchCentrosphere) {
                    float newCenterDistance = (float) Math.sqrt((mCentrosphereX - x) * (mCentrosphereX - x)
                            + (mCentrosphereY - y) * (mCentrosphereY - y));
                    if (newCenterDistance > CENTROSPHEREWIDTH / 2) {
                        mIsTouchCentrosphere = false;
                        break;
                    }
                }
                if (mSelectedIndex == -1) {
                    break;
                }
                if (mCurrentBitmapPositon.size() > mSelectedIndex) {
                    Pair pair = mCurrentBitmapPositon.get(mSelectedIndex);
                    float distance = (float) Math.sqrt((pair.first - x) * (pair.first - x) + (pair.second - y)
                            * (pair.second - y));
                    if (distance > mBitmapDataList.get(mSelectedIndex).mBitmapCircleRadius / 2.0f) {
                        mSelectedIndex = -1;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Any release marks the next load as user-requested, which the timeout toast
                // depends on.
                mUserRequest = true;
                if (mIsTouchCentrosphere) {
                    if (!NetworkHelper.isNetworkConnected(getContext())) {
                        ToastUtil.showMessage(getContext(), R.string.network_is_not_connected);
                    } else {
                        // A centre tap while a refresh is running is ignored; otherwise the ripple
                        // restarts from zero at 6 px per frame.
                        if (!mIsLoading) {
                            mIsLoading = true;
                            mRadiusChange = 0.0f;
                            mRadiuStep = 6.0f;
                            updateData();
                        }
                    }
                    BeanLog.v(TAG, "touch the center");
                    mIsTouchCentrosphere = false;
                    break;
                }
                if (mSelectedIndex != -1) {
                    BeanLog.v(TAG, "Click index " + mSelectedIndex);
                    if (!NetworkHelper.isNetworkConnected(getContext())) {
                        ToastUtil.showMessage(getContext(), R.string.network_is_not_connected);
                    } else {
                        try {
                            Intent intent = mBitmapDataList.get(mSelectedIndex).mIntent;
                            getContext().startActivity(intent);
                            // The statistic uses the simple class name, so a.b.Detail gives
                            // Detail.
                            String intentName = intent.getComponent().getClassName();
                            if (!TextUtils.isEmpty(intentName) && intentName.contains(".")) {
                                intentName = intentName.substring(intentName.lastIndexOf(".") + 1);
                                doUmengEvent("cosmos", "cosmos", intentName);
                            }
                        } catch (Exception e) {
                            // A missing intent or component, or a failed launch, ends here with an
                            // error toast.
                            ToastUtil.showMessage(getContext(), R.string.cosmos_data_error);
                        }

                    }
                    mSelectedIndex = -1;
                } else {
                    BeanLog.v(TAG, "Click indexs -1");
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsTouchCentrosphere = false;
                mSelectedIndex = -1;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Plain pair of float coordinates used for album centres.
     */
    public static class Pair {
        public float first = 0f;

        public float second = 0f;

        public Pair() {
        }

        private Pair(float first, float second) {
            this.first = first;
            this.second = second;
        }

        public static Pair valuesOf(float x, float y) {
            return new Pair(x, y);
        }
    }

    /**
     * Motion and style for one drifting item: radius and alpha for outline circles, plus orbit,
     * periods f1 to f4 (divisors of mCount) and phases p1 to p4 for the drift formula.
     */
    public static class CirclesInfo {
        // 圆半径
        public float radius;

        // 颜色透明度效果
        public int transparent;

        // 偏移x、y
        public float orbit;

        // 周期值
        public double f1;

        public double f2;

        public double f3;

        public double f4;

        // 随机相位值
        public Double p1;

        public Double p2;

        public Double p3;

        public Double p4;

    }

    /**
     * Refresh entry point that keeps the current motion paths and starts a network load with the
     * timeout.
     */
    public void updateData() {
        bHoldPosition = true;
        loadData(false);
    }

    /**
     * Expanding ripple of three rings spaced 24 px apart, drawn only beyond RADIUS_MIN, which is
     * half the centre bitmap width. At width 1000, RADIUS_MIN is 100 and fMaxRadius is 280, and
     * the cycle restarts once mRadiusChange exceeds 360.
     */
    private void drawDiffsueCircle(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        float fMaxRadius = canvas.getWidth() * 0.28f;
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setAlpha(191);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);

        float RADIUS_MIN = canvas.getWidth() / 5.0f / 2;
        mRadiusChange += mRadiuStep;

        // The step falls by one each frame the third ring is visible and is lifted back to 3
        // whenever it drops below 4, so growth slows from 6 px per frame.
        if (mRadiuStep < 4.0f) {
            mRadiuStep = 3.0f;
        }
        if (mRadiusChange > (fMaxRadius - RADIUS_MIN) * 2) {
            mRadiusChange = 0;
            mRadiuStep = 6.0f;
        }
        for (int i = 0; i < 3; i++) {
            float radius = mRadiusChange + RADIUS_MIN - (i * 24);
            if (radius > RADIUS_MIN) {
                // Rings fade as they grow: alpha = 255 - 255 * radius / fMaxRadius, so radius 140
                // at fMaxRadius 280 gives 127, and the value is clamped to zero beyond fMaxRadius.
                int alpha = (int) (255 - (255 / fMaxRadius * radius));
                if (alpha < 0) {
                    alpha = 0;
                }
                paint.setAlpha(alpha);
                canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius, paint);
                if (i == 2) {
                    mRadiuStep -= 1.0f;
                }
            }
        }

    }

    /**
     * Sends one key/value statistic, and only when StatisticsEvent.UMENG_OPEN is set.
     */
    private void doUmengEvent(String eventId, String key, String value) {
        if (StatisticsEvent.UMENG_OPEN) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(key, value);
            StatisticsEvent.onEvent(this.getContext(), eventId, map);
        }
    }

    /**
     * While set, the timeout suppresses its poor-network toast.
     */
    public void setLeaveFlag(boolean leaveFlag) {
        this.mLeaveFlag = leaveFlag;
    }

}
