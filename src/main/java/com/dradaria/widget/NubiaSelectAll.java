package com.dradaria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The "select all" check box of the multi-select bars. The lists set its state when the
 * selection changes and listen to it to select or clear every row.
 */
public class NubiaSelectAll extends CheckBox {

    public NubiaSelectAll(Context context) {
        super(context);
    }

    public NubiaSelectAll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NubiaSelectAll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
