/*
 * Declares the Retrofit endpoints for cloud query nodes, their query items and app server
 * configuration; each returns an RxJava Observable that sends its request when subscribed.
 */
package com.garralin.cloudlib.manager;

import com.garralin.cloudlib.bean.CloudNodeResult;
import com.garralin.cloudlib.bean.CloudQueryItem;
import com.garralin.cloudlib.bean.jsonbean.AppServiceBean;
import com.garralin.cloudlib.manager.net.HttpResponse;
import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface AppService {

    @GET("cloudQuery/app/getCloudQueryItemByAppKey")
    Observable<List<CloudQueryItem>> getCloudQueryItemByAppKey(@Query("appkey") String appkey, @Query("nodeid") String nodeid);

    @GET("cloudQuery/app/getCloudQueryItemByAppKey")
    Observable<JsonObject> getCloudQueryItemByAppKeyJsonObject(@Query("appkey") String appkey, @Query("nodeid") String nodeid);


    /**
     * Paths that start with / resolve against the host root, while paths without it resolve
     * relative to the base URL's path.
     */
    @GET("/cloudQuery/node/listByAppkey")
    Observable<HttpResponse<List<CloudNodeResult>>> listByAppkey(@Query("appkey") String appkey);

    @GET("/t/appconfig/findByRegionAndProId")
    Observable<HttpResponse<AppServiceBean>> getAppServerUrl(@QueryMap Map<String,String> map);

    @GET("/cloudQuery/queryMyCloudItem.json")
    Observable<JsonObject> getQueryItems(@Query("analyzeType") String type);

    /**
     * analyzeType and displaySet are fixed in the path, so this call takes no parameters;
     * CloudManager uses it when a user base URL is set.
     */
    @GET("cloudQuery/queryMyCloudItem.json?displaySet=8&analyzeType=0")
    Observable<JsonObject> getCloudQueryItems();
}
