/*
 * A horizontal audio-trim control: it paints a background and spectrum bitmap, then places three
 * child ImageViews (left boundary, right boundary, progress indicator) at absolute x offsets along
 * a track. Finger drags, taken in onTouchEvent or passed in through onDragOver, move and clamp
 * these children against each other and the edges, convert pixel positions to millisecond times
 * over the span mDistance, and write "mm:ss" text into TextViews supplied by the caller. play()
 * starts a linear Scroller that computeScroll turns into per-frame indicator moves, resetting when
 * the indicator passes the right boundary. mDuration, the TextViews and the MediaPlayer are set
 * from outside and read by the drag and playback code; drag state is shared with other views
 * through static flags.
 */
package cn.dradaria.music.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

public class RecorderCutView extends AbsoluteLayout {
    /** 左边框 */
    private ImageView mLeftBoundary;

    /** 右边框 */
    private ImageView mRightBoundary;

    /** 进度指示器 */
    private ImageView mProgressIndicator;

    /**
     * Kept for resource lookups and for creating the child views and the Scroller.
     */
    private Context mContext;
    /**
     * The normal and pressed boundary images, background, spectrum and indicator bitmaps, each
     * decoded and scaled once in initView; the pressed ones are swapped in on ACTION_DOWN and the
     * normal ones restored on release.
     */
    private Bitmap mLeftBoundaryBm;
    private Bitmap mRightBoundaryBm;
    private Bitmap mLeftBoundaryDownBm;
    private Bitmap mRightBoundaryDownBm;
    private Bitmap mBk;
    private Bitmap mSpectrum;
    private Bitmap mPlayProgress;

    /** 左边框距离左边的距离 */
    private float mLeftBoundaryX = 0f;
    /** 控件的宽度  */
    private float width = 0f;

    /** 右边框距离左边的距离 */
    private float mRightBoundaryX;
    /** 进度条distance距离左边的距离 */
    private float mProgressIndicatorX;
    /** 边框的宽度 */
    private float mBoundaryWidth;
    /** 进度条的指示器的宽度 */
    private int mProgressIndicatorWidth;
    /** 记录落点 */
    private float mLastMotionX;

    /** 音频的长度 */
    public int mDuration = 0;
    /**拉动的时候，如果值等于1，并且有播放过程中，就要停止滚动
    *当拉动结束时，值清零*/
    private int mNum = 0;
    /** 滑动的距离 */
    private float mDistance = 0f;
    /**
     * Static format string loaded in every constructor; each show or reset method passes it two
     * ints, whole minutes and leftover seconds.
     */
    static String mTimerFormat;
    /** 起点时间 */
    int mStartCutTime;
    /** 终点时间 */
    int mEndCutTime;
    /** 进度时间 */
    int mPlayProgressTime;
    /**
     * Supplied through the setters. The show methods skip a null view, but calculateStartTime and
     * calculateEndTime read these views' text without a null check whenever mDuration is nonzero.
     */
    TextView endTimeTv;
    TextView beginTimeTv;
    /**
     * Static flag set to true by ACTION_CANCEL in onTouchEvent and cleared by onDragOver when its
     * gesture ends.
     */
    public static boolean mListViewDrag = false;
    private MediaPlayer mMediaPlayer;

    /**
     * True only from an ACTION_DOWN that hit one of the three children until the matching up or
     * cancel; while false, move events change nothing.
     */
    private boolean mDragFlag;
    /**
     * The child grabbed on ACTION_DOWN, used to pick the move branch; set to null on release.
     */
    private ImageView mDragView;
    public static boolean mProgressDrag = false;

    /**
     * Pixel offsets read from dimension resources: the y of all three children, the y of the
     * background, and the position of the spectrum.
     */
    private float mBoundaryTop = 0;
    private float mBkTop = 0;
    private float mSpeTop = 0;
    private float mSpeLeft = 0;

    TextView progressTv;
    ImageView playpauseIv;

    /**
     * Uses a linear interpolator so the indicator moves at a constant pixels-per-millisecond rate
     * matching playback.
     */
    public Scroller mScroller;

    /**
     * Chains to the three-argument constructor with no attributes.
     */
    public RecorderCutView(Context context) {
        this(context, null);
    }

    public RecorderCutView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    /**
     * The format string and Scroller are set before initView, which builds and adds the child
     * views.
     */
    public RecorderCutView(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        mContext =  context;
        mDragFlag = false;
        mScroller = new Scroller(mContext, new LinearInterpolator());
        mTimerFormat = getResources().getString(R.string.timer_format);
        initView();
    }
    /**
     * Adds half a pixel but returns a float, so callers see a fractional value; at density 2,
     * dp2px(2) is 4.5 and dp2px(4) is 8.5.
     */
    private float dp2px(float dpVal){
        return dpVal * mContext.getResources().getDisplayMetrics().density + 0.5f;
    }
    /** 控制边界最小距离 */
    private int mMinBoundaryDistance = -1;

    /**
     * Used to check playing state, seek after a drag and pause at the right boundary; every use
     * checks for null.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mMediaPlayer = mediaPlayer;
    }
    /**
     * Reads layout sizes, builds the three children and computes their starting positions, which
     * all later drag and time maths depends on.
     */
    private void initView() {
        width = mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_view_width);
        mBoundaryTop = mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_config_boundarytop);
        mBkTop = mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_config_bgtop);
        mSpeTop = mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_config_spetop);
        mSpeLeft = mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_config_speleft);
        mLeftBoundaryX = mContext.getResources().getDimensionPixelSize(R.dimen.ark_6_px);
        mLeftBoundary = new ImageView(mContext);
        mRightBoundary = new ImageView(mContext);
        mProgressIndicator = new ImageView(mContext);
       
        mLeftBoundary.setScaleType(ImageView.ScaleType.CENTER);
        mRightBoundary.setScaleType(ImageView.ScaleType.CENTER);
        mProgressIndicator.setScaleType(ImageView.ScaleType.CENTER);


        // The same pattern repeats for all seven images: decode, scale to a dimension resource
        // size, then recycle the decoded source unless createScaledBitmap returned that same
        // object because the size already matched.
        Bitmap bmp = BitmapFactory.decodeResource(
        		getResources(), R.drawable.left_boundary);
        if (bmp != null) {
        	mLeftBoundaryBm = Bitmap.createScaledBitmap(bmp, mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_boundary_width), mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_boundary_height), false);
        	if(!mLeftBoundaryBm.equals(bmp)){
        		bmp.recycle();
        	}
        }
        bmp = BitmapFactory.decodeResource(
        		getResources(), R.drawable.left_boundary_down);
        if (bmp != null) {
        	mLeftBoundaryDownBm = Bitmap.createScaledBitmap(bmp, mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_boundary_width), mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_boundary_height), false);
        	if(!mLeftBoundaryDownBm.equals(bmp)){
        		bmp.recycle();
        	}
        }
        bmp = BitmapFactory.decodeResource(
        		getResources(), R.drawable.right_boundary);
        if (bmp != null) {
        	mRightBoundaryBm = Bitmap.createScaledBitmap(bmp, mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_boundary_width), mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_boundary_height), false);
        	if(!mRightBoundaryBm.equals(bmp)){
        		bmp.recycle();
        	}
        }
        bmp = BitmapFactory.decodeResource(
        		getResources(), R.drawable.right_boundary_down);
        if (bmp != null) {
        	mRightBoundaryDownBm = Bitmap.createScaledBitmap(bmp, mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_boundary_width), mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_boundary_height), false);
        	if(!mRightBoundaryDownBm.equals(bmp)){
        		bmp.recycle();
        	}
        }
        bmp = BitmapFactory.decodeResource(
        		getResources(), R.drawable.cut_bk);
        if (bmp != null) {
        	mBk = Bitmap.createScaledBitmap(bmp, mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_cut_bk_width), mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_cut_bk_height), false);
        	if(!mBk.equals(bmp)){
        		bmp.recycle();
        	}
        }
        bmp = BitmapFactory.decodeResource(
        		getResources(), R.drawable.progress_indicator);
        if (bmp != null) {
        	mPlayProgress = Bitmap.createScaledBitmap(bmp, mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_progress_indicator_width), mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_progress_indicator_height), false);
        	if(!mPlayProgress.equals(bmp)){
        		bmp.recycle();
        	}
        }
        bmp = BitmapFactory.decodeResource(
        		getResources(), R.drawable.spectrum);
        if (bmp != null) {
        	mSpectrum = Bitmap.createScaledBitmap(bmp, mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_spectrum_width), mContext.getResources().getDimensionPixelSize(R.dimen.ark_musicpicker_spectrum_height), false);
        	if(!mSpectrum.equals(bmp)){
        		bmp.recycle();
        	}
        }

        mLeftBoundary.setImageBitmap(mLeftBoundaryBm);
        mRightBoundary.setImageBitmap(mRightBoundaryBm);
        mProgressIndicator.setImageBitmap(mPlayProgress);

        // mProgressIndicatorWidth is an int, so every "/ 2" on it below is integer division; a
        // width of 15 gives 7.
        mBoundaryWidth = mLeftBoundaryBm.getWidth();
        mProgressIndicatorWidth = mPlayProgress.getWidth();
        // The right boundary starts with its right edge 2dp (plus half a pixel) inside the
        // control's width.
        mRightBoundaryX = width - mBoundaryWidth - dp2px(2.0f);
        // The indicator is centred on the left boundary's inner edge, which is where
        // resetProgessIndicator also puts it.
        mProgressIndicatorX = mLeftBoundaryX + mBoundaryWidth
                - mProgressIndicatorWidth / 2;
        // Usable track length in pixels and the divisor for every pixel-to-time conversion; with
        // width 600, boundary width 30 and density 2 it is 600 - 60 - 8.5 = 531.5.
        mDistance = width - mBoundaryWidth * 2 - dp2px(4.0f);

        AbsoluteLayout.LayoutParams leftBoundaryParams = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, (int)mLeftBoundaryX, (int)mBoundaryTop);
        AbsoluteLayout.LayoutParams rightBoundaryParams = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, (int)mRightBoundaryX, (int)mBoundaryTop);
        AbsoluteLayout.LayoutParams progressIndicatorParams = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, (int)mProgressIndicatorX, (int)mBoundaryTop);
        mLeftBoundary.setLayoutParams(leftBoundaryParams);
        mRightBoundary.setLayoutParams(rightBoundaryParams);
        mProgressIndicator.setLayoutParams(progressIndicatorParams);

        // Add order sets drawing order, so both boundaries are drawn over the indicator.
        addView(mProgressIndicator);
        addView(mLeftBoundary);
        addView(mRightBoundary);

        mStartCutTime = 0;
    }

    /**
     * After a handled event, the parent is asked not to intercept, so a scrolling parent does not
     * take over the drag.
     */
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        if (handled) {
            ViewGroup vg = (ViewGroup) getParent();
            vg.requestDisallowInterceptTouchEvent(true);
        }
        return handled;
    }

    /** 拦截所有触摸事件，交由本控件处理 */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children never get touches; onTouchEvent does its own hit tests on their rectangles.
        return true;
    }

    /**
     * Turns a direct touch gesture into boundary or indicator moves; it always returns true, so it
     * keeps receiving the whole gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {

        case MotionEvent.ACTION_DOWN:

            int down_x = (int) ev.getX();
            mLastMotionX = down_x;
            int down_y = (int) ev.getY();
            // mNum counts indicator moves in this gesture; release only seeks when it is above
            // zero.
            mNum = 0;
            Rect leftBoundaryRect = new Rect();
            Rect rightBoundaryRect = new Rect();
            Rect progressIndicatorRect = new Rect();
            mLeftBoundary.getHitRect(leftBoundaryRect);
            mRightBoundary.getHitRect(rightBoundaryRect);
            mProgressIndicator.getHitRect(progressIndicatorRect);
            // Each hit rect is widened by 6.6dp on both sides to make the thin targets easier to
            // grab; at density 2 that is about 13 pixels each way after the int cast.
            progressIndicatorRect.left -= dp2px(6.6f);
            progressIndicatorRect.right += dp2px(6.6f);
            leftBoundaryRect.left -= dp2px(6.6f);
            leftBoundaryRect.right += dp2px(6.6f);
            rightBoundaryRect.left -= dp2px(6.6f);
            rightBoundaryRect.right += dp2px(6.6f);

            // The indicator is tested first, so where it overlaps a widened boundary rect, the
            // indicator is the one dragged.
            if (progressIndicatorRect.contains(down_x, down_y)) {
                mDragView = mProgressIndicator;
                mDragFlag = true;
                mProgressIndicator.setAlpha(0.75f);
                // Static flag that tells PickListView a cut drag is in progress; cleared on
                // release.
                PickListView.MusicCutMove = true;
            } else if (leftBoundaryRect.contains(down_x, down_y)) {
                mDragView = mLeftBoundary;
                mDragFlag = true;
                mLeftBoundary.setImageBitmap(mLeftBoundaryDownBm);
                PickListView.MusicCutMove = true;
            } else if (rightBoundaryRect.contains(down_x, down_y)) {
                mDragView = mRightBoundary;
                mDragFlag = true;
                mRightBoundary.setImageBitmap(mRightBoundaryDownBm);
                PickListView.MusicCutMove = true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mDragFlag) {
                int move_x = (int) ev.getX();

                // Motion is incremental: each event applies only the change since the previous
                // event, so a move that is refused is lost, not queued.
                float distance = move_x - mLastMotionX;
                mLastMotionX = move_x;
                float leftX = mLeftBoundaryX + distance;
                float rightX = mRightBoundaryX + distance;
                float progressX = mProgressIndicatorX + distance;
                // -1 means not yet computed. It is worked out lazily because mDuration is set from
                // outside after construction; while mDuration is 0 it stays -1 and the clamps
                // below use -1.
                if (-1 == mMinBoundaryDistance) {
                    calculateMinBoundaryDistance();
                }
                // 手指拖动左边框
                if (mDragView.equals(mLeftBoundary)) {
                    // 向右向右拖动左边框
                    if (distance > 0) {
                        // 当拖动左边框时，进度条随着移动
                        if (leftX + mBoundaryWidth >= mProgressIndicatorX
                                + mProgressIndicatorWidth / 2
                                && progressX + mProgressIndicatorWidth / 2 <= width-mBoundaryWidth -dp2px(2.0f) - mMinBoundaryDistance) {
                            // Pushes the indicator once the left boundary's inner edge reaches its
                            // centre, but not closer than the minimum gap to the track end. The
                            // test uses the indicator's old position, so it runs before the left
                            // boundary moves.
                            mProgressIndicatorX = progressX;
                            mNum++;
                        }

                        // When the gap to the right boundary falls below mMinBoundaryDistance, the
                        // right boundary is shoved along by the same delta, stopping at the track
                        // end.
                        if (leftX + mMinBoundaryDistance + mBoundaryWidth >= mRightBoundaryX
                                && rightX <= width-mBoundaryWidth -dp2px(2.0f)) {
                            mRightBoundaryX = rightX;
                        }

                        // The left boundary stops where a boundary width plus the minimum gap
                        // still fits before the right end.
                        if (leftX <= width - 2 * mBoundaryWidth - mMinBoundaryDistance - dp2px(2.0f)) {
                            mLeftBoundaryX = leftX;
                        }
                    } else {
                        // A leftward move is clamped to the range from 2dp to the rightmost start
                        // that leaves room for both boundaries.
                        if (leftX >= dp2px(2.0f)
                                && leftX <= width - 2 * mBoundaryWidth -dp2px(2.0f)) {
                            mLeftBoundaryX = leftX;
                        }
                    }
                } else if (mDragView.equals(mRightBoundary)) {
                    // 向左拖动右边框
                    if (distance < 0) {
                        // Mirror of the left-boundary case: the indicator is pushed left once the
                        // right boundary reaches its centre, keeping the minimum gap from the left
                        // end.
                        if (rightX <= mProgressIndicatorX
                                + mProgressIndicatorWidth / 2
                                && progressX + mProgressIndicatorWidth / 2 >= mMinBoundaryDistance + mBoundaryWidth + dp2px(2.0f)) {
                            mProgressIndicatorX = progressX;
                            mNum++;
                        }

                        // The left boundary is shoved left when the gap falls below the minimum,
                        // but never past 2dp.
                        if (rightX <= mLeftBoundaryX + mBoundaryWidth
                                + mMinBoundaryDistance && leftX >= dp2px(2.0f)) {
                            mLeftBoundaryX = leftX;
                        }

                        // The right boundary stops where the minimum gap plus one boundary width
                        // still fits at the left.
                        if (rightX >= mBoundaryWidth + mMinBoundaryDistance+dp2px(2.0f)) {
                            mRightBoundaryX = rightX;
                        }
                    } else {
                        // A rightward move is clamped between one boundary width from the left and
                        // the right end of the track.
                        if (rightX >= mBoundaryWidth+dp2px(2.0f)
                                && rightX <= width - mBoundaryWidth - dp2px(2.0f)) {
                            mRightBoundaryX = rightX;
                        }
                    }
                } else if (mDragView.equals(mProgressIndicator)) {
                    // 拖动进度条
                    if ((progressX >= mLeftBoundaryX + mBoundaryWidth
                            - mProgressIndicatorWidth / 2)
                            && progressX + mProgressIndicatorWidth / 2 < mRightBoundaryX) {
                        // The indicator stays between the left boundary's inner edge and the right
                        // boundary.
                        mProgressIndicatorX = progressX;
                        mNum++;
                    } else if (progressX + mProgressIndicatorWidth / 2 >= mRightBoundaryX) {
                        // An overshoot snaps the indicator's centre onto the right boundary's left
                        // edge, with no mNum increment.
                        mProgressIndicatorX = mRightBoundaryX
                                - mProgressIndicatorWidth / 2;
                    }
                }

                // On the first indicator move of a gesture during playback, the running scroll is
                // stopped so it does not fight the finger. setFinalX(0) before abortAnimation
                // makes getCurrX() 0, so the finished branch of computeScroll does not see a
                // position past the right boundary and pause the player.
                if (mMediaPlayer != null
                        && mMediaPlayer.isPlaying()
                        && 1 == mNum
                        && !mScroller.isFinished()) {
                    mScroller.setFinalX(0);
                    mScroller.abortAnimation();
                }
                // Positions are floats but the layout takes ints, so each child is placed at the
                // truncated pixel.
                AbsoluteLayout.LayoutParams leftBoundaryParams = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, (int)mLeftBoundaryX, (int)mBoundaryTop);
                mLeftBoundary.setLayoutParams(leftBoundaryParams);
                AbsoluteLayout.LayoutParams rightBoundaryParams = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, (int)mRightBoundaryX, (int)mBoundaryTop);
                mRightBoundary.setLayoutParams(rightBoundaryParams);
                AbsoluteLayout.LayoutParams progressIndicatorParams = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, (int)mProgressIndicatorX, (int)mBoundaryTop);
                mProgressIndicator.setLayoutParams(progressIndicatorParams);

                // The end time is computed before the progress time because
                // calculatePlayProgressTime may copy mEndCutTime. calculateStartTime clamps
                // against the end text still shown from the previous move.
                calculateStartTime();
                calculateEndTime();
                calculatePlayProgressTime();
                showStartTime();
                showEndTime();
                showPlayProgressTime();
            }
            break;
        case MotionEvent.ACTION_UP:
        	BeanLog.i("zl","recorderCutView MusicCutMove ACTION_UP: ");
            // Release restores the normal images and full indicator opacity.
            if (mDragFlag) {

                if (mDragView != null) {
                    mDragView = null;
                }
                mLeftBoundary.setImageBitmap(mLeftBoundaryBm);
                mRightBoundary.setImageBitmap(mRightBoundaryBm);
                mProgressIndicator.setAlpha(1f);

                // Seeks the player to the shown progress text, which has whole-second precision;
                // for example "01:05" is 60000 + 5000 = 65000 ms. play() then restarts the scroll
                // from the new indicator position.
                if (mNum > 0 && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    String[] time = progressTv.getText()
                            .toString().trim().split(":");
                    int progress = Integer.parseInt(time[0]) * 60 * 1000
                            + Integer.parseInt(time[1]) * 1000;
                    mMediaPlayer.seekTo(progress);
                    play();
                    mNum = 0;
                }
            }
            // Cleared even when no child was grabbed, so the next gesture starts clean.
            mDragFlag = false;
            PickListView.MusicCutMove = false;
            break;
        case MotionEvent.ACTION_CANCEL:
        	// mDragFlag and mDragView are left as they are, so a gesture later passed to
        	// onDragOver carries on with the same target.
        	mListViewDrag = true;
        	BeanLog.i("zl","recorderCutView MusicCutMove ACTION_CANCEL");
            break;
        }
        return true;
    }

    /**
     * Scrolls the indicator from where it is to the point where its centre reaches the right end
     * of the track, not the right boundary. The scroll lasts the rest of the track in
     * milliseconds, so its speed matches playback; computeScroll stops it at the right boundary.
     */
    public void play() {
        // 滚动起始位置
        float startX = mProgressIndicatorX;
        float dx = width - mBoundaryWidth - dp2px(2.0f)
                - mProgressIndicatorWidth / 2 - mProgressIndicatorX;

        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }

        calculatePlayProgressTime();
        calculateEndTime();
        // For example, with mDuration 200000 and a progress time of 50000, the scroll takes 150000
        // ms to cover dx.
        int duration = mDuration - mPlayProgressTime;

        mScroller.startScroll((int) startX, 0, (int) dx, 0, duration);
        // Invalidating starts the computeScroll loop that moves the indicator each frame.
        invalidate();
    }

    /**
     * Called on each draw pass. While the Scroller runs, it moves the indicator to the current
     * scroll x; once the indicator passes the right boundary during playback, it resets.
     */
    @Override
    public void computeScroll() {
        /*
         * 判断Scroller是否执行完毕： Scroller将根据初始化数据计算一个位移 如果返回true，说明这个过程还没执行完毕
         * false就说明已经执行完毕
         */
        if (mScroller.computeScrollOffset()) {
            /*
             * 给script设置x,y坐标来实现界面的移 动，这个时候系统不会立即调用，我们可以强制调用invalidate()让系统去调用
             * 用View.computeScroll()方法
             */
            mProgressIndicatorX = mScroller.getCurrX();
            // Past the right boundary while playing, the animation is cut short and the indicator
            // and text jump back to the start cut, with the play icon restored.
            if(null != mMediaPlayer && mMediaPlayer.isPlaying() && mProgressIndicatorX > mRightBoundaryX - mProgressIndicatorWidth / 2){
                BeanLog.i("jhf", "computeScrollOffset if if");
                mScroller.abortAnimation();
                resetProgessIndicator();
                resetProgressTv();
                playpauseIv.setImageResource(R.drawable.cut_play);
            }else{
                AbsoluteLayout.LayoutParams par = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, (int)mProgressIndicatorX, (int)mBoundaryTop);
                mProgressIndicator.setLayoutParams(par);
                // Asks for another frame so that computeScroll is called again.
                postInvalidate();
            }
        } else {
            // The scroll has finished; if playback is still on and the last x is past the right
            // boundary, the player is paused and everything resets to the start cut.
            if(null != mMediaPlayer && mMediaPlayer.isPlaying() && mScroller.getCurrX() > mRightBoundaryX - mProgressIndicatorWidth / 2){
                BeanLog.i("jhf", "computeScrollOffset else pause");
                mMediaPlayer.pause();
                playpauseIv.setImageResource(R.drawable.cut_play);
                BeanLog.i("jhf", "computeScrollOffset else");
                resetProgessIndicator();
                resetProgressTv();
            }
        }
    }

    /**
     * Only stops the indicator animation; the player is not touched here.
     */
    public void pause(){
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
    }

    /**重置进度时间*/
    public void resetProgressTv() {
        // For example, mStartCutTime 125000 gives 125 s, formatted from 2 and 5.
        int startime = mStartCutTime / 1000;
        String time = String.format(mTimerFormat, startime / 60,
                startime % 60);
        progressTv.setText(time);
    }

    /**重置进度条位置*/
    public void resetProgessIndicator() {
        BeanLog.i("jhf", "resetProgessIndicator");
        // Same placement as in initView: the indicator's centre sits on the left boundary's inner
        // edge.
        mProgressIndicatorX = mLeftBoundaryX + mBoundaryWidth
                - mProgressIndicatorWidth / 2;
        AbsoluteLayout.LayoutParams par = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, (int)mProgressIndicatorX, (int)mBoundaryTop);
        mProgressIndicator.setLayoutParams(par);
    }

    /** 计算起始时间 */
    public void calculateStartTime() {
        // With mDuration 0 the previous start time stays. Otherwise the left boundary's offset
        // past 2dp is scaled to the duration; with mDuration 200000, mDistance 531.5 and leftX
        // 4.5, the start is 0 ms.
        if (mDuration != 0) {
            mStartCutTime = Math.round(mDuration
                    * (mLeftBoundaryX - dp2px(2.0f)) / mDistance);
            // The start is clamped to the displayed end time so it never exceeds it; that text
            // must hold at least two ':'-separated integers or parsing throws.
            String[] time = endTimeTv.getText()
                    .toString().trim().split(":");
            int progress = Integer.parseInt(time[0]) * 60 * 1000
                    + Integer.parseInt(time[1]) * 1000;
            mStartCutTime = Math.min(mStartCutTime, progress);
        }
    }

    /** 计算结束时间 */
    public void calculateEndTime() {
        if (mDuration != 0) {
            // Uses the right boundary's x less one boundary width and 2dp. At its initial x of
            // 565.5 in the 600-pixel example this gives 200000 * 531 / 531.5, about 199812 ms.
            mEndCutTime = Math.round(mDuration
                    * (mRightBoundaryX - mBoundaryWidth - dp2px(2.0f))
                    / mDistance);
            String[] time = beginTimeTv.getText()
                    .toString().trim().split(":");
            int progress = Integer.parseInt(time[0]) * 60 * 1000
                    + Integer.parseInt(time[1]) * 1000;
            // The end is held at or after the displayed start time, parsed from the start view's
            // text in the same way.
            mEndCutTime = Math.max(mEndCutTime, progress);
        }
    }

    /** 计算进度时间 */
    public void calculatePlayProgressTime() {
        if (mDuration != 0) {
            // An exact float comparison: only a position equal to the right boundary less half a
            // boundary width copies the end time; otherwise the indicator's centre is mapped like
            // the boundaries.
            if (mProgressIndicatorX == (mRightBoundaryX - mBoundaryWidth / 2f)) {
                mPlayProgressTime = mEndCutTime;
            } else {
                mPlayProgressTime = Math.round(mDuration
                        * (mProgressIndicatorX + mProgressIndicatorWidth / 2
                        - mBoundaryWidth - dp2px(2.0f)) / mDistance);
            }
        }
    }

    /** 计算最小边框距离 */
    public void calculateMinBoundaryDistance() {
        // With mDuration 0 the value stays -1, so the drag code tries again on the next move.
        if (mDuration != 0) {
            int temp = Math.max(1, mDuration / 1000);
            // Pixels per second of audio, used as the minimum gap between the boundaries. Example:
            // mDistance 531.5 is cut to 531 and mDuration 200000 ms gives 200 s, so the gap is 2
            // px. Below 1000 ms temp is held at 1, so the gap is the whole track length.
            mMinBoundaryDistance = (int) (mDistance) / temp;
        }
    }

    /** 展示起始时间 */
    public void showStartTime() {
        // Whole seconds only; milliseconds are dropped by integer division before formatting.
        int startime = mStartCutTime / 1000;
        if (null != beginTimeTv) {
            beginTimeTv.setText(String.format(mTimerFormat, startime / 60,
                    startime % 60));
        }
    }

    /** 展示结束时间 */
    public void showEndTime() {
        // Same conversion as showStartTime, applied to the end cut time.
        int endTime = mEndCutTime / 1000;
        if (null != endTimeTv) {
            endTimeTv.setText(String.format(mTimerFormat, endTime / 60,
                    endTime % 60));
        }
    }

    /** 展示播放时间 */
    public void showPlayProgressTime() {
        // Same conversion, applied to the progress time.
        int playTime = mPlayProgressTime / 1000;
        if (null != progressTv) {
            progressTv.setText(String.format(mTimerFormat, playTime / 60,
                    playTime % 60));
        }

    }

    /**
     * Paints the background and spectrum first, dims the parts outside the selection, then lets
     * super draw the children on top.
     */
    @Override
	protected void dispatchDraw(Canvas canvas) {
        canvas.drawBitmap(mBk, mBoundaryWidth, mBkTop, null);
        canvas.drawBitmap(mSpectrum, mSpeLeft, mSpeTop, null);

        // Translucent black, alpha 120 of 255, so the spectrum shows through the dimmed areas.
        Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(120, 0,0,0)); 
		
		// Each dimmed area is 86dp tall from mBkTop. The left one runs from the background's left
		// edge to 5dp past the left boundary's x; the right one runs from 1.6dp past the right
		// boundary's x to the background's right edge.
		canvas.drawRect(mBoundaryWidth, mBkTop, mLeftBoundaryX + dp2px(5.0f), mBkTop + dp2px(86.0f), paint);
		canvas.drawRect(mRightBoundaryX+dp2px(1.6f), mBkTop, width -mBoundaryWidth, mBkTop + dp2px(86.0f), paint);
        super.dispatchDraw(canvas);
    }


    /** 处理由外部转交过来的拖动事件 */
    public void onDragOver(MotionEvent ev){

        // Gives a gesture passed in from another view the same move handling as onTouchEvent,
        // acting only if an earlier ACTION_DOWN here set mDragFlag. Both up and cancel end the
        // gesture.
        switch (ev.getAction()) {

            case MotionEvent.ACTION_MOVE:
                if (mDragFlag) {
                    int move_x = (int) ev.getX();

                    float distance = move_x - mLastMotionX;
                    mLastMotionX = move_x;
                    float leftX = mLeftBoundaryX + distance;
                    float rightX = mRightBoundaryX + distance;
                    float progressX = mProgressIndicatorX + distance;
                    if (-1 == mMinBoundaryDistance) {
                        calculateMinBoundaryDistance();
                    }
                    // 手指拖动左边框
                    if (mDragView.equals(mLeftBoundary)) {
                        // 向右向右拖动左边框
                        if (distance > 0) {
                            // 当拖动左边框时，进度条随着移动
                            if (leftX + mBoundaryWidth >= mProgressIndicatorX
                                    + mProgressIndicatorWidth / 2
                                    && progressX + mProgressIndicatorWidth / 2 <= width-mBoundaryWidth -dp2px(2.0f) - mMinBoundaryDistance) {
                                mProgressIndicatorX = progressX;
                                mNum++;
                            }

                            if (leftX + mMinBoundaryDistance + mBoundaryWidth >= mRightBoundaryX
                                    && rightX <= width-mBoundaryWidth -dp2px(2.0f)) {
                                mRightBoundaryX = rightX;
                            }

                            if (leftX <= width - 2 * mBoundaryWidth - mMinBoundaryDistance - dp2px(2.0f)) {
                                mLeftBoundaryX = leftX;
                            }
                        } else {
                            if (leftX >= dp2px(2.0f)
                                    && leftX <= width - 2 * mBoundaryWidth -dp2px(2.0f)) {
                                mLeftBoundaryX = leftX;
                            }
                        }
                    } else if (mDragView.equals(mRightBoundary)) {
                        // 向左拖动右边框
                        if (distance < 0) {
                            if (rightX <= mProgressIndicatorX
                                    + mProgressIndicatorWidth / 2
                                    && progressX + mProgressIndicatorWidth / 2 >= mMinBoundaryDistance + mBoundaryWidth + dp2px(2.0f)) {
                                mProgressIndicatorX = progressX;
                                mNum++;
                            }

                            if (rightX <= mLeftBoundaryX + mBoundaryWidth
                                    + mMinBoundaryDistance && leftX >= dp2px(2.0f)) {
                                mLeftBoundaryX = leftX;
                            }

                            if (rightX >= mBoundaryWidth + mMinBoundaryDistance+dp2px(2.0f)) {
                                mRightBoundaryX = rightX;
                            }
                        } else {
                            if (rightX >= mBoundaryWidth+dp2px(2.0f)
                                    && rightX <= width - mBoundaryWidth - dp2px(2.0f)) {
                                mRightBoundaryX = rightX;
                            }
                        }
                    } else if (mDragView.equals(mProgressIndicator)) {
                        // 拖动进度条
                        if ((progressX >= mLeftBoundaryX + mBoundaryWidth
                                - mProgressIndicatorWidth / 2)
                                && progressX + mProgressIndicatorWidth / 2 <= mRightBoundaryX) {
                            // Unlike the onTouchEvent branch, a move that would carry the
                            // indicator past the right boundary is dropped instead of snapped.
                            mProgressIndicatorX = progressX;
                            mNum++;
                        }
                    }

                    if (mMediaPlayer != null
                            && mMediaPlayer.isPlaying()
                            && 1 == mNum
                            && !mScroller.isFinished()) {
                        mScroller.setFinalX(0);
                        mScroller.abortAnimation();
                    }
                    AbsoluteLayout.LayoutParams leftBoundaryParams = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT, (int)mLeftBoundaryX, (int)mBoundaryTop);
                    mLeftBoundary.setLayoutParams(leftBoundaryParams);
                    AbsoluteLayout.LayoutParams rightBoundaryParams = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT, (int)mRightBoundaryX, (int)mBoundaryTop);
                    mRightBoundary.setLayoutParams(rightBoundaryParams);
                    AbsoluteLayout.LayoutParams progressIndicatorParams = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT, (int)mProgressIndicatorX, (int)mBoundaryTop);
                    mProgressIndicator.setLayoutParams(progressIndicatorParams);

                    calculateStartTime();
                    calculateEndTime();
                    calculatePlayProgressTime();
                    showStartTime();
                    showEndTime();
                    showPlayProgressTime();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragFlag) {

                    if (mDragView != null) {
                        mDragView = null;
                    }
                    mLeftBoundary.setImageBitmap(mLeftBoundaryBm);
                    mRightBoundary.setImageBitmap(mRightBoundaryBm);
                    mProgressIndicator.setAlpha(1f);

                    // mNum is reset whenever it is above zero, even when no seek happens because
                    // the player is stopped.
                    if (mNum > 0) {

                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            String[] time = progressTv.getText()
                                    .toString().trim().split(":");
                            int progress = Integer.parseInt(time[0]) * 60 * 1000
                                    + Integer.parseInt(time[1]) * 1000;
                            mMediaPlayer.seekTo(progress);
                            play();
                        }
                        mNum = 0;
                    }
                }
                mDragFlag = false;
                PickListView.MusicCutMove = false;
                // Ends the hand-over begun by ACTION_CANCEL in onTouchEvent.
                mListViewDrag = false;
                break;
        }
    }
    /**
     * Its text is parsed as "mm:ss" by calculateStartTime to clamp the start time.
     */
    public void setEndTimeTextView(TextView mTextView) {
        this.endTimeTv = mTextView;

    }

    /**
     * Its text is parsed by calculateEndTime to clamp the end time.
     */
    public void setStartTimeTextView(TextView mTextView) {
        this.beginTimeTv = mTextView;
    }

    /**
     * Read back on release to choose the seek position, so its text must stay in the timer format.
     */
    public void setProgressTv(TextView progressTv) {
        this.progressTv = progressTv;

    }
    /**
     * Set back to the play icon whenever playback reaches the right boundary.
     */
    public void setPlayPauseIv(ImageView playPauseIv) {
        this.playpauseIv = playPauseIv;

    }
}
