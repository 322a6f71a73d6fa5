package com.garralin.configtasklib.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/** Core's DensityUtil with the screen sizes the task screens lay out by. */
public class DensityUtil extends com.garralin.core.util.DensityUtil {
    /** The display's full height in pixels, system bars included. */
    public static int getRealHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    /** The height in pixels the app's windows get, without the navigation bar. */
    public static int calculateAvailableHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
