/*
 * Each start sets the cloud manager's application context and asks it to initialise the cloud for
 * Common.APPKEY. Success logs how many node entries the manager now holds, and failure logs the
 * message.
 */
package com.garralin.cloudquery2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.garralin.cloudlib.bean.Common;
import com.garralin.cloudlib.callback.OnResultCallback;
import com.garralin.cloudlib.manager.CloudManager;
import com.garralin.cloudlib.manager.net.HttpResponse;

/**
 * Loads the cloud query nodes and their query items of the app key, for the cloud screens.
 */
public class CloudService extends Service {
    private static final String TAG = "CloudService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is called before initCloud on every start, and it passes the application context
        // rather than the service itself.
        CloudManager.initContext(getApplicationContext());
        CloudManager.getInstance().initCloud(Common.APPKEY, new OnResultCallback() {
            @Override
            public void onSuccess(HttpResponse result) {
                Log.i(TAG, "nodes " + CloudManager.getInstance().getNodeAndCloudItemsList().size());
            }

            @Override
            public void onFail(String msg) {
                Log.e(TAG, "initCloud " + msg);
            }
        });
        // Not sticky: if the process is killed, the system does not restart the service to run
        // initCloud again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
