/*
 * Shows a short or long toast with the message, either at the platform's default place or centred
 * through a shared helper.
 */
package com.garralin.core.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {
    public static void showMsg(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showMsgLongTime(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void showMsgInCenterShort(Context context, String msg) {
        showInCenter(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showMsgInCenterLong(Context context, String msg) {
        showInCenter(context, msg, Toast.LENGTH_LONG);
    }

    private static void showInCenter(Context context, String msg, int duration) {
        Toast toast = Toast.makeText(context, msg, duration);
        // Gravity.CENTER with zero x and y offsets puts the toast in the middle of the screen
        // instead of its default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
