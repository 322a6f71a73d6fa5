/*
 * Stand-in for the push SDK's entry point (the push SDK and its push service are not to be had
 * here). initialize opens the connection to the push server stand-in, at the address of the
 * manifest's meta-data PUSHURL: it takes the pushes queued there (GET push/take, each push once,
 * as JSON) about every second and starts the registered GTIntentService with each. A newer
 * initialize ends the older connection.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.igexin.sdk.message.GTNotificationMessage;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private volatile Thread connection;
    private volatile Class<? extends GTIntentService> service;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        final Context app = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            while (connection == Thread.currentThread()) {
                try {
                    String url = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                            .metaData.getString("PUSHURL");
                    try (InputStreamReader in = new InputStreamReader(new URL(url + "push/take").openStream(), StandardCharsets.UTF_8)) {
                        for (GTNotificationMessage push : new Gson().fromJson(in, GTNotificationMessage[].class)) {
                            main.post(() -> app.startService(new Intent(app, service).putExtra(GTIntentService.EXTRA_MESSAGE, push)));
                        }
                    }
                } catch (Exception e) {
                    // the push server is not reached: try again
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "push");
        thread.setDaemon(true);
        connection = thread;
        thread.start();
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        this.service = service;
    }
}
