/*
 * A plain RelativeLayout subclass that exposes only the two-argument constructor used by layout
 * inflation.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BaseMusicListView extends RelativeLayout {

    public BaseMusicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
