/*
 * A RelativeLayout that takes every touch away from its children and feeds it to a
 * GestureDetector. A confirmed single tap becomes a click on the stored OnClickListener, and the
 * detector's onUp becomes onMoveEnd on the OnUpAndDownListen. Scrolls are sorted by drag slope,
 * and only mostly vertical drags make the scroll callback return true.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import cn.dradaria.music.fusion.GestureDetector;
import cn.dradaria.music.fusion.OnUpAndDownListen;

public class GestureLayout extends RelativeLayout {
    private static final int FLING_LEFT = 0;
    private static final int FLING_RIGHT = 1;
    private static final int FLING_UP_DOWN = 2;

    public GestureLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public GestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GestureLayout(Context context) {
        super(context);
        init();
    }

    private GestureDetector mDetector;
    /**
     * Set through the overridden setOnClickListener rather than the View's own click handling, so
     * clicks come only from confirmed single taps.
     */
    private View.OnClickListener mListener;
    private OnUpAndDownListen mUpAndDownListen;

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mListener != null) {
                mListener.onClick(GestureLayout.this);
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onUp(MotionEvent firstEvent, MotionEvent secondEvent) {
            if (mUpAndDownListen != null) {
                mUpAndDownListen.onMoveEnd();
            }
        }

        @Override
        public boolean onScroll(MotionEvent firstEvent, MotionEvent secondEvent,
                float distanceX, float distanceY) {
            if (firstEvent != null && secondEvent != null) {
                firstEvent = MotionEvent.obtain(firstEvent);
                secondEvent = MotionEvent.obtain(secondEvent);
                // Slope of the drag, |dy|/|dx|. For example, dx=-120 and dy=20 give about 0.17, a
                // left drag. With dx=0 and dy nonzero it is infinity and counts as vertical; with
                // both zero it is NaN and no branch matches.
                float g = Math.abs(secondEvent.getY() - firstEvent.getY())
                        / Math.abs(secondEvent.getX() - firstEvent.getX());

                int flag = -1;
                // Math.pow(3, 0)/3 is 1/3, so drags within about 18 degrees of horizontal count as
                // sideways. The later test against 1 takes drags at 45 degrees or steeper as
                // vertical, and slopes in between leave flag at -1.
                if (g <= Math.pow(3, 0) / 3) {

                    if (secondEvent.getX() < (firstEvent.getX() - 50)) { // TODO:防止过于敏感，虽然是向左滑，但是总会有一点点向上或者向下
                        flag = FLING_LEFT; // 向左运动
                    } else if (secondEvent.getX() > (firstEvent.getX() + 50)) {
                        flag = FLING_RIGHT; // 向右运动

                    }
                } else if (g >= Math.pow(3, 0)) {

                    flag = FLING_UP_DOWN;
                }

                firstEvent.recycle();
                secondEvent.recycle();
                if (FLING_UP_DOWN == flag) {
                    return true;
                }
            }
            return false;
        }
    };

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    public void setOnUpAndDownListen(OnUpAndDownListen listen) {
        mUpAndDownListen = listen;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Children never receive touch events; every event goes to onTouchEvent here.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mDetector != null && mDetector.onTouchEvent(e)) {
            return true;
        }
        // The event is consumed whether or not the detector handled it, so the layout keeps
        // receiving the rest of each gesture.
        return true;
    }

    private void init() {
        mDetector = new GestureDetector(getContext(), mGestureListener);
    }

}
