package com.garralin.configtasklib.util;

import android.content.Context;

import com.garralin.core.util.ConnectUtil;

public class NetworkUtils {
    public static boolean isConnectInternet(Context context) {
        return ConnectUtil.isNetworkConnected(context);
    }
}
