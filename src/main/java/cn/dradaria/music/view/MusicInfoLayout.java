package cn.dradaria.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A tile of the home screen (song count, playlist count) that opens its screen on a click. While
 * another page covers it, setSkipClick(true) makes it ignore clicks.
 */
public class MusicInfoLayout extends RelativeLayout {

    private boolean mSkipClick = false;

    public MusicInfoLayout(Context context) {
        super(context);
    }

    public MusicInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicInfoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSkipClick(boolean skip) {
        mSkipClick = skip;
    }

    @Override
    public boolean performClick() {
        if (mSkipClick) {
            return false;
        }
        return super.performClick();
    }
}
