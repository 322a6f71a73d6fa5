/*
 * View and screen sizes in pixels.
 */
package com.garralin.core.util;

import android.content.Context;
import android.view.View;

public class DensityUtil {
    /** The height the view takes, measured if it is not laid out yet. */
    public static int getViewHeight(View view) {
        // A height of 0 is taken as not laid out yet; an unspecified measure gives the size the
        // view asks for with no parent limit, which can differ from its laid-out size.
        if (view.getHeight() == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            return view.getMeasuredHeight();
        }
        return view.getHeight();
    }

    public static int getViewWidth(View view) {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            return view.getMeasuredWidth();
        }
        return view.getWidth();
    }

    public static int getScreenWidth(Context context) {
        // The width of the display in its current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
