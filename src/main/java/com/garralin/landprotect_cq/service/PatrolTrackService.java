/*
 * Records the patrol track while running as a foreground service. onCreate shows the ongoing
 * notification, registers with RxBus, starts the location loop and asks for location.
 * refreshLocation then stores each update through TrackDbManager, tagged with the service's
 * creation time as its batch. onDestroy unregisters, clears the pending loop and leaves the
 * foreground state.
 */
package com.garralin.landprotect_cq.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.garralin.configtasklib.patrol.bean.TrackPointEntity;
import com.garralin.configtasklib.patrol.db.TrackDbManager;
import com.garralin.core.databus.RegisterRxBus;
import com.garralin.core.databus.RxBus;
import com.garralin.core.location.AMapLocationUtil;
import com.garralin.core.location.LocationRefreshBean;

import java.util.UUID;

/**
 * Records the patrol's track while it runs, in the foreground: each fix goes into TrackDbManager,
 * the patrol's start time as its batch.
 */
public class PatrolTrackService extends Service {
    private static final String CHANNEL_ID = "patrol";
    /**
     * Creation time in milliseconds. Every point of one service run shares it, which keeps one
     * run's points apart from another's.
     */
    private long batch;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        batch = System.currentTimeMillis();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O a notification needs a channel, so the low-importance channel is created
        // before the builder that names it. Older versions use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "巡查", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(1, builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("巡查中").setContentText("正在记录巡查轨迹").build());
        // Registering before the startLocation request lets the updates that follow it reach
        // refreshLocation.
        RxBus.getInstance().register(this);
        keepLocating();
        RxBus.getInstance().sendDataActoin("startLocation");
    }

    private void keepLocating() {
        // The photo screen stops the app-wide locating as it closes: start it again while the patrol runs.
        AMapLocationUtil.getInstance(this);
        // Re-posts itself every 10000 ms on the main looper. The loop stops only when onDestroy
        // removes the handler's callbacks.
        handler.postDelayed(this::keepLocating, 10000);
    }

    /**
     * Called through RxBus for "refreshLocation" events. Each call stores one point with a random
     * UUID id and the current time.
     */
    @RegisterRxBus(method = "refreshLocation")
    private void refreshLocation(LocationRefreshBean location) {
        TrackPointEntity point = new TrackPointEntity();
        point.setId(UUID.randomUUID().toString());
        point.setLon(location.getLon());
        point.setLat(location.getLat());
        point.setCreatetime(System.currentTimeMillis());
        point.setBatch(batch);
        StringBuffer err = new StringBuffer();
        // A failed insert is only logged, with the message TrackDbManager wrote into err, and that
        // point is lost.
        if (!TrackDbManager.getInstance().insertTrackPoint(point, err)) {
            Log.e("PatrolTrackService", err.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RxBus.getInstance().unRegister(this);
        handler.removeCallbacksAndMessages(null);
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
