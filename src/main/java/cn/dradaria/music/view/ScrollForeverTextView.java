/*
 * Makes a TextView act as if it always has focus, so TextView behaviour that checks focus, such as
 * a marquee ellipsize, keeps running. setScrollText just sets the text, and the class can be used
 * in RemoteViews layouts.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RemoteViews;
import android.widget.TextView;

@RemoteViews.RemoteView
public class ScrollForeverTextView extends TextView {
    public ScrollForeverTextView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollForeverTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollForeverTextView(Context context) {
        super(context);
    }

    public void setScrollText(CharSequence text) {
        super.setText(text);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        return;
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        return;
    }
}
