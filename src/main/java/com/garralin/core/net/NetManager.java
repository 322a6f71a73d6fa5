/*
 * Builds Retrofit instances lazily, one per distinct base URL string, kept in a map that the
 * synchronized getRetrofit guards. Every instance shares the single OkHttpClient, so its
 * interceptor runs on each request any of them sends. The token and BASEURL are read from
 * CommonArgs on each request, so a new sign-in needs no rebuilt client.
 */
package com.garralin.core.net;

import android.text.TextUtils;

import com.garralin.base.CommonArgs;
import com.garralin.core.databus.RxBus;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit a server address, answering Gson objects through RxJava. Each call to the app's
 * server carries the sign-in's token; a 401 answer (the token was replaced by a sign-in elsewhere) sends the RxBus
 * action "showLogoutDialog".
 */
public class NetManager {
    private static final NetManager instance = new NetManager();
    private final Map<String, Retrofit> retrofits = new HashMap<>();
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
        Request request = chain.request();
        // TextUtils.isEmpty treats null as empty, so with no token or no BASEURL the request goes
        // out as built, and a URL not starting with BASEURL never gets the token.
        if (!TextUtils.isEmpty(CommonArgs.TOKEN) && CommonArgs.BASEURL != null
                && request.url().toString().startsWith(CommonArgs.BASEURL)) {
            // header() replaces any token header the request already carries.
            request = request.newBuilder().header("token", CommonArgs.TOKEN).build();
        }
        Response response = chain.proceed(request);
        // Any 401 posts, whatever host sent it, and the response still goes back to the caller
        // unchanged.
        if (response.code() == 401) {
            RxBus.getInstance().sendDataActoin(response.message(), "showLogoutDialog");
        }
        return response;
    }).build();

    public static NetManager getInstance() {
        return instance;
    }

    public synchronized Retrofit getRetrofit(String baseUrl) {
        Retrofit retrofit = retrofits.get(baseUrl);
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            retrofits.put(baseUrl, retrofit);
        }
        return retrofit;
    }
}
