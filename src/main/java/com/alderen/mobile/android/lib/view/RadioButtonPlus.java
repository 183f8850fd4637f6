/*
 * A RadioButton subclass that only forwards the three standard constructors, so it can be used in
 * XML layouts with or without a style.
 */
package com.alderen.mobile.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * 用于Tab栏和相册选择框的RadioButton
 */
public class RadioButtonPlus extends RadioButton {

    public RadioButtonPlus(Context context) {
        super(context);
    }

    public RadioButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioButtonPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
