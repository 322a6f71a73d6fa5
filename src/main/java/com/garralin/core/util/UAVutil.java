package com.garralin.core.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a tuban to the drone app, which flies over its shape.
 */
public class UAVutil {
    public static final String ACTION_UAV = "com.garralin.uav.action.TUBAN";

    public interface AfterGotoApp {
        void afterGotoApp();
    }

    /**
     * Opens the drone app with the tuban's id, shape (WGS84 WKT), remark and name; afterGotoApp
     * runs once it has opened. Without the drone app the user is told so.
     */
    public static void callUAV(Context context, String fid, String shape, String remark, String name, AfterGotoApp afterGotoApp) {
        Intent intent = new Intent(ACTION_UAV);
        intent.putExtra("fid", fid);
        intent.putExtra("shape", shape);
        intent.putExtra("remark", remark);
        intent.putExtra("name", name);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.showMsg(context, "未安装无人机应用!");
            return;
        }
        if (afterGotoApp != null) {
            afterGotoApp.afterGotoApp();
        }
    }
}
