package com.garralin.cloudquery2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garralin.base.CommonArgs;
import com.garralin.cloudlib.manager.CloudManager;

/**
 * Re-opens the cloud module for the user signed in: drops the last user's nodes and requests and
 * opens this user's cloud database.
 */
public class ReLoginService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CloudManager.getInstance().relese();
        CloudManager.initContext(getApplicationContext());
        CloudManager.initUserDataCachePath(CommonArgs.USERID);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
