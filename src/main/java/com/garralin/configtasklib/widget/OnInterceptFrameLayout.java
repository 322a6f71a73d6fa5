package com.garralin.configtasklib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The frame the tuban detail's tab pages are shown in. */
public class OnInterceptFrameLayout extends FrameLayout {
    public OnInterceptFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
