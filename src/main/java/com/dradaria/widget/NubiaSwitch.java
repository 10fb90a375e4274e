/*
 * A platform Switch that then reads the app's NubiaSwitch attributes. Each one that is present
 * goes through the matching Switch setter, so the app's value replaces the one the platform
 * applied from switchStyle.
 */
package com.dradaria.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Switch;

import com.dradaria.R;

/**
 * The on/off switch of the settings rows: a platform Switch that also reads the app's own switch
 * attributes (R.styleable.NubiaSwitch), including a minimum height.
 */
public class NubiaSwitch extends Switch {

    public NubiaSwitch(Context context) {
        this(context, null);
    }

    public NubiaSwitch(Context context, AttributeSet attrs) {
        // Passing switchStyle keeps the theme's switch style, just as the platform Switch does by
        // default.
        this(context, attrs, android.R.attr.switchStyle);
    }

    public NubiaSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // No defStyleAttr is given here, so these values come from the XML attributes, the view's
        // style and the theme, not from the switchStyle style.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NubiaSwitch);
        // An attribute is applied only when it is set, so a missing one keeps the value that super
        // chose.
        if (a.hasValue(R.styleable.NubiaSwitch_thumb)) {
            setThumbDrawable(a.getDrawable(R.styleable.NubiaSwitch_thumb));
        }
        if (a.hasValue(R.styleable.NubiaSwitch_track)) {
            setTrackDrawable(a.getDrawable(R.styleable.NubiaSwitch_track));
        }
        if (a.hasValue(R.styleable.NubiaSwitch_textOn)) {
            setTextOn(a.getText(R.styleable.NubiaSwitch_textOn));
        }
        if (a.hasValue(R.styleable.NubiaSwitch_textOff)) {
            setTextOff(a.getText(R.styleable.NubiaSwitch_textOff));
        }
        if (a.hasValue(R.styleable.NubiaSwitch_thumbTextPadding)) {
            setThumbTextPadding(a.getDimensionPixelSize(R.styleable.NubiaSwitch_thumbTextPadding, 0));
        }
        if (a.hasValue(R.styleable.NubiaSwitch_switchTextAppearance)) {
            setSwitchTextAppearance(context,
                    a.getResourceId(R.styleable.NubiaSwitch_switchTextAppearance, 0));
        }
        if (a.hasValue(R.styleable.NubiaSwitch_switchMinWidth)) {
            setSwitchMinWidth(a.getDimensionPixelSize(R.styleable.NubiaSwitch_switchMinWidth, 0));
        }
        if (a.hasValue(R.styleable.NubiaSwitch_switchPadding)) {
            setSwitchPadding(a.getDimensionPixelSize(R.styleable.NubiaSwitch_switchPadding, 0));
        }
        if (a.hasValue(R.styleable.NubiaSwitch_splitTrack)) {
            setSplitTrack(a.getBoolean(R.styleable.NubiaSwitch_splitTrack, false));
        }
        if (a.hasValue(R.styleable.NubiaSwitch_showText)) {
            setShowText(a.getBoolean(R.styleable.NubiaSwitch_showText, false));
        }
        // setMinimumHeight is a View method and sets a floor on the whole view's measured height.
        if (a.hasValue(R.styleable.NubiaSwitch_switchMinHight)) {
            setMinimumHeight(a.getDimensionPixelSize(R.styleable.NubiaSwitch_switchMinHight, 0));
        }
        // Once recycled, the TypedArray goes back to be reused and must not be read again.
        a.recycle();
    }
}
