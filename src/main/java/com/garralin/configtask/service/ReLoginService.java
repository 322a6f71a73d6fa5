package com.garralin.configtask.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.patrol.db.TrackDbManager;

/**
 * Re-opens the task module for the user signed in: closes the last user's task databases and
 * track, which then open under this user's folder on first use.
 */
public class ReLoginService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TaskDataManagerFactory.clear();
        TrackDbManager.getInstance().clearInstance();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
