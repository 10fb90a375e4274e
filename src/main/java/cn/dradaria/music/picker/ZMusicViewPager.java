/*
 * A ViewPager that asks its parent to stop intercepting touches whenever the pager consumes an
 * event, so an enclosing scrolling container cannot take over a gesture the pager is handling.
 */
package cn.dradaria.music.picker;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class ZMusicViewPager extends ViewPager {
    public ZMusicViewPager(Context context) {
        super(context);
    }

    public ZMusicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getParent() is cast to ViewGroup, so the pager must be placed inside a ViewGroup.
        if (super.dispatchTouchEvent(ev)) {
            ((ViewGroup) getParent()).requestDisallowInterceptTouchEvent(true);
            return true;
        } else {
            return false;
        }
    }
}
