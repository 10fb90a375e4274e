/*
 * Hosts a header view and a content view, found by the resource names sticky_header and
 * sticky_content, and lets vertical drags shrink the header to zero height or grow it back to its
 * recorded full height. onInterceptTouchEvent decides from the offset since ACTION_DOWN whether to
 * take a gesture. onTouchEvent then adds each move's y change to the header height, and on release
 * snaps the header fully collapsed or expanded. A worker thread runs that short animation, posting
 * height steps back to the view. Every height change goes through setHeaderHeight, which clamps to
 * the full height and keeps mStatus in step.
 */
package cn.dradaria.music.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import cn.dradaria.music.util.BeanLog;

import java.util.NoSuchElementException;

/**
 * Layout with a sticky header that collapses and expands as the user slides
 * over the content.
 */

public class StickyLayout extends LinearLayout {

    private static final String TAG = "StickyLayout";
    private static final boolean DEBUG = true;

    /**
     * Lets the content tell the layout it may take a downward drag; it is consulted only for
     * mostly vertical moves that did not already qualify as a collapse.
     */
    public interface OnGiveUpTouchEventListener {
        public boolean giveUpTouchEvent(MotionEvent event);
    }

    public static final int STATUS_EXPANDED = 1;
    public static final int STATUS_COLLAPSED = 2;
    private View mHeader;
    private View mContent;
    private int mTouchSlop;
    private int mStatus = STATUS_EXPANDED;
    /**
     * Previous event y for the per-move delta in onTouchEvent; it is seeded on ACTION_DOWN in
     * onInterceptTouchEvent.
     */
    private int mLastY = 0;
    /**
     * Upper bound for the header height in setHeaderHeight, and the reference for the halfway snap
     * on release.
     */
    private int mOriginalHeaderHeight;// header's heigth after rendered ;But it
                                      // will be changed
    private int mHeaderHeight;// current header height
    private boolean mDirectionUp = false;// indicates the direction of user's
                                         // slide (Up or Down)
    private int mLastXIntercept = 0;
    /**
     * Down position for the intercept test; deltas there are measured from this point, not from
     * the previous move.
     */
    private int mLastYIntercept = 0;
    private boolean mIsSticky = true;
    /**
     * Set only once the header has a measured height above zero; until then setHeaderHeight
     * retries initData.
     */
    private boolean mInitDataSucceed = false;
    /**
     * When true, moves whose y falls within the current header height are never intercepted.
     */
    private boolean mDisallowInterceptTouchEventOnHeader = true;

    private OnGiveUpTouchEventListener mGiveUpTouchEventListener;

    public StickyLayout(Context context) {
        super(context);
    }

    public StickyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public StickyLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Views have been measured by the time the window gains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Initializes only while a view is still missing; later focus changes do nothing here.
        if (hasFocus && (mHeader == null || mContent == null)) {
            initData();
        }
    }

    /**
     * Resolves the ids by name at run time and throws NoSuchElementException when either name is
     * not a declared id. The header's measured height at this moment becomes the full height.
     */
    private void initData() {
        int headerId = getResources().getIdentifier("sticky_header", "id", getContext()
                .getPackageName());
        int contentId = getResources().getIdentifier("sticky_content", "id", getContext()
                .getPackageName());
        if (headerId == 0 || contentId == 0) {
            throw new NoSuchElementException(
                    "Did your view with id \"sticky_header\" or \"sticky_content\" exists?");
        }

        // Step 1 : get declared component
        mHeader = findViewById(headerId);
        mContent = findViewById(contentId);

        mOriginalHeaderHeight = mHeader.getMeasuredHeight();
        mHeaderHeight = mOriginalHeaderHeight;
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        // A zero height leaves success false, so a later setHeaderHeight call runs initData again.
        if (mHeaderHeight > 0) {
            mInitDataSucceed = true;
        }

        BeanLog.d(TAG, "mTouchSlop = " + mTouchSlop + "mHeaderHeight = " + mHeaderHeight);
    }

    public void setOnGiveUpTouchEventListener(OnGiveUpTouchEventListener l) {
        mGiveUpTouchEventListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = false;
        int intercept = ev.getAction();
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (intercept) {
            case MotionEvent.ACTION_UP:
                // Clears the down position once the gesture ends.
                mLastXIntercept = mLastYIntercept = 0;
                intercepted = false;
                break;
            case MotionEvent.ACTION_DOWN:
                intercepted = false;
                mLastXIntercept = x;
                mLastYIntercept = y;// update record
                // Seeds mLastY so the first move in onTouchEvent is measured from the down point.
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Offsets are cumulative since ACTION_DOWN, so the slop tests check the total
                // drag.
                int deltaX = x - mLastXIntercept;
                int deltaY = y - mLastYIntercept;
                BeanLog.d(TAG, "onInterceptTouchEvent() ACTION_MOVE mStatus=" + mStatus);
                BeanLog.d(TAG, "onInterceptTouchEvent() ACTION_MOVE mIsSticky=" + mIsSticky);
                BeanLog.d(TAG, "onInterceptTouchEvent() ACTION_MOVE mTouchSlop=" + mTouchSlop);
                BeanLog.d(TAG, "onInterceptTouchEvent() ACTION_MOVE deltaX=" + deltaX);
                BeanLog.d(TAG, "onInterceptTouchEvent() ACTION_MOVE deltaY=" + deltaY);
                BeanLog.d(TAG,
                        "onInterceptTouchEvent() ACTION_MOVE mDisallowInterceptTouchEventOnHeader="
                                + mDisallowInterceptTouchEventOnHeader);
                BeanLog.d(TAG, "onInterceptTouchEvent() ACTION_MOVE getHeaderHeight()="
                        + getHeaderHeight());

                if (mDisallowInterceptTouchEventOnHeader && y <= getHeaderHeight()) {
                    /**
                     * The event happened on the header; leave it to the
                     * header's children.
                     */
                    BeanLog.d(TAG, "onInterceptTouchEvent() 11");
                    intercepted = false;
                } else {
                    if (Math.abs(deltaY) <= Math.abs(deltaX)) {
                        /**
                         * Mostly horizontal or no movement; let the underlying
                         * view process the event.
                         */
                        BeanLog.d(TAG, "onInterceptTouchEvent() 22");
                        intercepted = false;
                    } else if (mStatus == STATUS_EXPANDED && deltaY <= -mTouchSlop) {
                        /**
                         * If the Event happened on the Content() and User
                         * slides UP;
                         */
                        BeanLog.d(TAG, "onInterceptTouchEvent() 33");
                        intercepted = true;
                    } else if (mGiveUpTouchEventListener != null) {
                        // Asked on every mostly vertical move that did not qualify above,
                        // including upward moves while collapsed, but it leads to a take only on a
                        // downward drag of at least the slop. Example: with slop 8, deltaY 12 and
                        // a give-up, the gesture is intercepted.
                        boolean bGiveUp = mGiveUpTouchEventListener.giveUpTouchEvent(ev);
                        BeanLog.d(TAG, "onInterceptTouchEvent() bGiveUp=" + bGiveUp);
                        if (bGiveUp && deltaY >= mTouchSlop) {
                            // the content gives up the event and the user slides down
                            BeanLog.d(TAG, "onInterceptTouchEvent() 44");
                            intercepted = true;
                        }
                    }
                }
                break;
            default:
                break;
        }
        BeanLog.d(TAG, "intercepted=" + intercepted);
        // A qualifying gesture is still left to the children when sticky mode is off.
        return intercepted && mIsSticky;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When not sticky, events are consumed without changing the header.
        if (mIsSticky) {
            int action = event.getAction();
            int y = (int) event.getY();
            switch (action) {
            case MotionEvent.ACTION_MOVE: {
                int deltaY = y - mLastY;// deltaY > 0 is slide down;deltaY <= 0
                                        // is slide up;
                if (deltaY > 0) {
                    mDirectionUp = false;
                } else {
                    mDirectionUp = true;
                }
                BeanLog.d(TAG, "mHeaderHeight=" + mHeaderHeight + "  deltaY=" + deltaY
                        + "  mlastY=" + mLastY);
                // Height follows the finger one to one, and setHeaderHeight clamps it to 0..full
                // height. Example: height 300 and a finger moving from y 500 to 470 give 270.
                mHeaderHeight = mHeaderHeight + deltaY;
                setHeaderHeight(mHeaderHeight);
            }
                break;
            case MotionEvent.ACTION_UP: {
                BeanLog.d(TAG, "ACTION_UP mDirectionUp=" + mDirectionUp);
                int destHeight = 0;
                // Snap rule: at or below half the full height the header collapses, above it
                // expands. Example: with full height 400, a release at 200 collapses and one at
                // 201 expands.
                if (mHeaderHeight <= mOriginalHeaderHeight * 0.5) {
                    destHeight = 0;
                    mStatus = STATUS_COLLAPSED;
                    // A 300 ms animation runs in 7 frames.
                    smoothSetHeaderHeight(mHeaderHeight, destHeight, 300);
                } else {
                    destHeight = mOriginalHeaderHeight;
                    mStatus = STATUS_EXPANDED;
                    smoothSetHeaderHeight(mHeaderHeight, destHeight, 300);
                }
            }
                break;
            default:
                break;
            }
            // Updated after every event so each move's delta is relative to the one before.
            mLastY = y;
        }
        // Always consumes, so the rest of an intercepted gesture keeps arriving here.
        return true;
    }

    /**
     * Animates without changing the full height; the third argument is passed on as the duration.
     */
    public void smoothSetHeaderHeight(final int from, final int to, long frameInternel) {
        smoothSetHeaderHeight(from, to, frameInternel, false);
    }

    /**
     * @param from  Header's height
     * @param to
     * @param duration animation duration in milliseconds
     * @param modifyOriginHeight
     */
    public void smoothSetHeaderHeight(final int from, final int to, long duration,
            final boolean modifyOriginHeight) {

        // Steps at 20 per second plus one: 300 ms gives (int)(0.3 × 20) + 1 = 7 frames.
        final int frameCount = (int) (duration / 1000f * 20f) + 1;
        // Kept as a float so truncation happens per frame and does not shrink the step.
        final float partation = (to - from) / (float) frameCount;
        // Heights are computed on a worker thread and each one is handed to the UI thread with
        // post; the thread sleeps 10 ms between posts.
        new Thread("Thread#smoothSetHeaderHeight") {
            @Override
            public final void run() {
                // Raising the full height first lets the clamp in setHeaderHeight allow growth up
                // to to.
                if (modifyOriginHeight && to > mOriginalHeaderHeight) {
                    setOriginalHeaderHeight(to);
                }
                for (int i = 0; i < frameCount; i++) {
                    final int height;
                    // The last frame lands exactly on to, so truncation in the steps never leaves
                    // the header short. Example, from 400 to 0 in 7 frames: 400, 342, 285, 228,
                    // 171, 114, then 0.
                    if (i == frameCount - 1) {
                        height = to;
                    } else {
                        height = (int) (from + partation * i);
                    }
                    post(new Runnable() {
                        public final void run() {
                            setHeaderHeight(height);
                        }
                    });
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // After the loop the full height is set to to in every case, which also lowers it
                // when to is smaller.
                if (modifyOriginHeight) {
                    setOriginalHeaderHeight(to);
                }
            }
        }.start();
    }

    /**
     * Changes only the clamp bound; the header's current height stays as it is.
     */
    public void setOriginalHeaderHeight(int originalHeaderHeight) {
        mOriginalHeaderHeight = originalHeaderHeight;
    }

    /**
     * @param mHeight
     * @param modifyOriginHeight
     *            whether modify original header height or not.
     */
    public void setHeaderHeight(int mHeight, boolean modifyOriginHeight) {
        if (modifyOriginHeight) {
            setOriginalHeaderHeight(mHeight);
        }
        setHeaderHeight(mHeight);
    }

    /**
     * Clamps to 0..full height and sets mStatus from the result: 0 is collapsed and anything else
     * is expanded. Example with full height 400: 450 becomes 400 and −10 becomes 0. When the
     * header has no layout params, nothing is applied and mHeaderHeight is not updated.
     */
    public void setHeaderHeight(int height) {
        if (!mInitDataSucceed) {
            initData();
        }

        BeanLog.d(TAG, "setHeaderHeight height=" + height);
        if (height <= 0) {
            height = 0;
        } else if (height > mOriginalHeaderHeight) {
            height = mOriginalHeaderHeight;
        }
        if (height == 0) {
            mStatus = STATUS_COLLAPSED;
        } else {
            mStatus = STATUS_EXPANDED;
        }
        if (mHeader != null && mHeader.getLayoutParams() != null) {
            mHeader.getLayoutParams().height = height;
            mHeader.requestLayout();
            mHeaderHeight = height;
        } else {
            BeanLog.d(TAG, "null LayoutParams when setHeaderHeight");
        }
    }

    /**
     * The last height applied through setHeaderHeight; the intercept test compares the touch y
     * against it.
     */
    public int getHeaderHeight() {
        return mHeaderHeight;
    }

    /**
     * When false, no gesture is intercepted and onTouchEvent ignores moves.
     */
    public void setSticky(boolean isSticky) {
        mIsSticky = isSticky;
    }

    public void requestDisallowInterceptTouchEventOnHeader(
            boolean disallowInterceptTouchEventOnHeader) {
        mDisallowInterceptTouchEventOnHeader = disallowInterceptTouchEventOnHeader;
    }

    /**
     * @return STATUS_EXPANDED or STATUS_COLLAPSED
     */
    public int getStickyLayoutStatus() {
        return mStatus;
    }

}
