package com.garralin.cloudlib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

public class BitmapUtils {
    /**
     * A frame of the given size: the edge drawable along the four sides, the corner drawable in
     * the four corners, each at its own size; transparent inside.
     */
    public static Bitmap combinateFrame(Context context, int width, int height, @DrawableRes int corner, @DrawableRes int edge) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Drawable side = ContextCompat.getDrawable(context, edge);
        int t = side.getIntrinsicWidth();
        int[][] sides = {{0, 0, width, t}, {0, height - t, width, height}, {0, 0, t, height}, {width - t, 0, width, height}};
        for (int[] b : sides) {
            side.setBounds(b[0], b[1], b[2], b[3]);
            side.draw(canvas);
        }
        Drawable c = ContextCompat.getDrawable(context, corner);
        int s = c.getIntrinsicWidth();
        for (int x : new int[]{0, width - s}) {
            for (int y : new int[]{0, height - s}) {
                c.setBounds(x, y, x + s, y + s);
                c.draw(canvas);
            }
        }
        return frame;
    }
}
