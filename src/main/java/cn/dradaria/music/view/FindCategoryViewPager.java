/*
 * A ViewPager that, when isEnableChildScroll is set and it has handled a touch event, asks its
 * parent not to intercept the rest of that gesture.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class FindCategoryViewPager extends ViewPager {

    public boolean isEnableChildScroll = false;

    public FindCategoryViewPager (Context context) {
        super(context);
    }

    public FindCategoryViewPager (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = super.dispatchTouchEvent(ev);
        // Dispatching first means the request is made only for events this pager or its children
        // consumed; the cast below needs the parent to be a ViewGroup.
        if(result && isEnableChildScroll) {
            // keep the parent from intercepting this child's touch events
            ((ViewGroup) getParent()).requestDisallowInterceptTouchEvent(true);
        }
        return result;
    }
}
