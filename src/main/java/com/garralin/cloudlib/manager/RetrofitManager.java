package com.garralin.cloudlib.manager;

import android.content.Context;

import com.garralin.base.CommonArgs;
import com.garralin.core.net.NetManager;

/**
 * The cloud services' Retrofit: the server is CommonArgs.BASEURL unless a user's own service was
 * set (CloudManager.setBaseUrl).
 */
public class RetrofitManager {
    private static final RetrofitManager manager = new RetrofitManager();
    private String baseUrl;

    public static void initContext(Context context) {
        // Nothing to keep: the Retrofit instances come from core's NetManager, one a server.
    }

    public static RetrofitManager getManager() {
        return manager;
    }

    /**
     * A user's own service in place of the default server; null goes back to the default.
     */
    public void setNewBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public <S> S create(Class<S> service) {
        return NetManager.getInstance().getRetrofit(baseUrl != null ? baseUrl : CommonArgs.BASEURL).create(service);
    }
}
