/*
 * A plain ScrollView subclass that adds only the two-argument constructor used by layout
 * inflation.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class BaseMusicListScrollview extends ScrollView {

    public BaseMusicListScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
