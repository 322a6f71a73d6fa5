/*
 * A single instance links the system connectivity broadcast to observers. initContext registers
 * the receiver once per Application, and each broadcast is reduced to a NetType by getNetType and
 * handed to post. post calls, through reflection, the methods that register collected for each
 * observer. Observers get nothing until initContext has been called.
 */
package com.garralin.core.networkobsever;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the connection and calls the @Network methods of the registered objects on a change.
 */
public class NetworkManager {
    private static final NetworkManager instance = new NetworkManager();

    private Application application;
    /**
     * Concurrent map, so observers can register or leave while post iterates without a
     * ConcurrentModificationException; each stays referenced until unRegister or unRegisterAll.
     */
    private final Map<Object, List<Method>> observers = new ConcurrentHashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            post(getNetType(context));
        }
    };

    public static NetworkManager getDefalut() {
        return instance;
    }

    public void initContext(Application application) {
        if (this.application == application) return;
        this.application = application;
        application.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void register(Object observer) {
        List<Method> methods = new ArrayList<>();
        // getDeclaredMethods sees only the observer's own class, so annotated superclass methods
        // are never called; private ones work through setAccessible.
        for (Method method : observer.getClass().getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (method.isAnnotationPresent(Network.class) && params.length == 1 && params[0] == NetType.class) {
                method.setAccessible(true);
                methods.add(method);
            }
        }
        // Registering the same object again replaces its list; one with no matching method is
        // still stored, with an empty list.
        observers.put(observer, methods);
    }

    public void unRegister(Object observer) {
        observers.remove(observer);
    }

    public void unRegisterAll() {
        observers.clear();
    }

    private void post(NetType type) {
        for (Map.Entry<Object, List<Method>> entry : observers.entrySet()) {
            for (Method method : entry.getValue()) {
                NetType wanted = method.getAnnotation(Network.class).value();
                // AUTO methods get every type, NONE included; a WIFI method is skipped when the
                // type is GPRS.
                if (wanted != NetType.AUTO && wanted != type) continue;
                try {
                    method.invoke(entry.getKey(), type);
                } catch (Exception e) {
                    Log.e("NetworkManager", "notify " + method, e);
                }
            }
        }
    }

    static NetType getNetType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return NetType.NONE;
        // Every connected type but Wi-Fi, mobile or ethernet alike, reports as GPRS.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetType.WIFI : NetType.GPRS;
    }
}
