package cn.dradaria.music.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * The music list of the picker; while a row's cut view is being dragged the list does not take
 * the touch for scrolling.
 */
public class PickListView extends ListView {
    /**
     * Set by RecorderCutView while one of its handles is held.
     */
    public static boolean MusicCutMove = false;

    public PickListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (MusicCutMove) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
