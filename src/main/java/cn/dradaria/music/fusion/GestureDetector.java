package cn.dradaria.music.fusion;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The platform gesture detector with one more callback: when a gesture ends with ACTION_UP, the
 * listener's onUp gets the gesture's down event together with the up event, so a layout can tell
 * when a move it tracked through onScroll is over.
 */
public class GestureDetector {

    public static class SimpleOnGestureListener extends
            android.view.GestureDetector.SimpleOnGestureListener {
        /**
         * Called for every ACTION_UP after the detector has seen it. down is null when the
         * detector missed the gesture's ACTION_DOWN.
         */
        public void onUp(MotionEvent down, MotionEvent up) {
        }
    }

    private final android.view.GestureDetector mDetector;
    private final SimpleOnGestureListener mListener;
    private MotionEvent mCurrentDownEvent;

    public GestureDetector(Context context, SimpleOnGestureListener listener) {
        mListener = listener;
        // A SimpleOnGestureListener is also the double-tap listener, so single taps are confirmed.
        mDetector = new android.view.GestureDetector(context, listener);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (mCurrentDownEvent != null) {
                mCurrentDownEvent.recycle();
            }
            mCurrentDownEvent = MotionEvent.obtain(ev);
        }
        boolean handled = mDetector.onTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP) {
            mListener.onUp(mCurrentDownEvent, ev);
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && mCurrentDownEvent != null) {
            mCurrentDownEvent.recycle();
            mCurrentDownEvent = null;
        }
        return handled;
    }
}
