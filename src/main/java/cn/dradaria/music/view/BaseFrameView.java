/*
 * A FrameLayout that reports no overlapping rendering, so the framework can apply alpha to it
 * without an offscreen layer.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BaseFrameView extends FrameLayout {

    public BaseFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaseFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

}
