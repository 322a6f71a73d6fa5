package com.garralin.landprotect_cq;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garralin.base.CommonArgs;
import com.garralin.cloudlib.manager.CloudManager;
import com.garralin.configtasklib.config.manager.HandleTaskManager;
import com.garralin.core.networkobsever.NetworkManager;
import com.garralin.landprotect_cq.service.PushIntentService;
import com.igexin.sdk.PushManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.avchat.AVChatService;

/**
 * The app: reads the server's and WeChat's addresses from the manifest (meta-data BASEURL,
 * WXBASEURL) and sets up what the screens use from the start: the IM SDK, the network watcher and
 * the cloud and task modules, and the push service, whose messages bring the tasks.
 */
public class MyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            CommonArgs.BASEURL = metaData.getString("BASEURL");
            Common.WXBASEURL = metaData.getString("WXBASEURL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        NIMClient.init(this, null, null);
        NetworkManager.getDefalut().initContext(this);
        CloudManager.initContext(this);
        HandleTaskManager.init(this);
        PushManager.getInstance().initialize(this);
        PushManager.getInstance().registerPushIntentService(this, PushIntentService.class);
        Common.isFristLoadPluginFinish = true;
    }

    /** Starts waiting for the IM SDK's audio and video calls. */
    public void startVideoService() {
        startService(new Intent(this, AVChatService.class));
    }

    /** The notification of the audio or video call going on; null when there is none. */
    public Notification getCustomNotification() {
        return AVChatService.getCallNotification();
    }
}
