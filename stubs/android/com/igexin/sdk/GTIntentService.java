/*
 * Stand-in for the push SDK's receiving service (the push SDK is not to be had here): the app
 * extends it and declares it in its manifest; PushManager starts it with each notification
 * message that arrives, which it hands to onNotificationMessageArrived.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTNotificationMessage;

public abstract class GTIntentService extends Service {
    static final String EXTRA_MESSAGE = "com.igexin.sdk.message";

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage message);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onNotificationMessageArrived(this, (GTNotificationMessage) intent.getSerializableExtra(EXTRA_MESSAGE));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
