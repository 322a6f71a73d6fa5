package com.garralin.landprotect_cq.service;

import android.content.Context;
import android.content.Intent;

import com.garralin.core.navigation.NavigaCommon;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTNotificationMessage;

/**
 * The app's end of the push service: each notification message that arrives starts the config
 * task module's sync service with it, the time it arrived and the push's area code.
 */
public class PushIntentService extends GTIntentService {

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage message) {
        Intent intent = new Intent();
        intent.setClassName(NavigaCommon.CONFIG_TASK_PACKAGE, NavigaCommon.CONFIG_TASK_SYN_SERVICE);
        intent.putExtra("msg", message);
        intent.putExtra("time", String.valueOf(System.currentTimeMillis()));
        intent.putExtra("areacode", message.getAreaCode());
        context.startService(intent);
    }
}
