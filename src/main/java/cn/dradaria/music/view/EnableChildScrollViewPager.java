package cn.dradaria.music.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A pager inside a scrolling parent: once it handles a touch, the parent stops intercepting the
 * gesture, so swiping its pages does not scroll the parent.
 */
public class EnableChildScrollViewPager extends FindCategoryViewPager {

    public EnableChildScrollViewPager(Context context) {
        super(context);
        isEnableChildScroll = true;
    }

    public EnableChildScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        isEnableChildScroll = true;
    }
}
