/*
 * Stand-in for the IM SDK's audio/video call part (NetEase's A/V call library, not in basesdk 3.2.0
 * and not served): the service that would wait for calls. It runs and takes none, so there is
 * never a call going on and never its notification.
 */
package com.netease.nimlib.sdk.avchat;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AVChatService extends Service {

    /** The notification of the call going on; null, no call comes here. */
    public static Notification getCallNotification() {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
