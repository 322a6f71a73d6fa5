/*
 * Declares the Retrofit endpoints for cloud queries; each returns an RxJava Observable of the
 * server's HttpResponse wrapper, resolved against whatever base URL RetrofitManager holds when
 * CloudClient builds the proxy.
 */
package com.garralin.cloudlib.manager.net;

import com.garralin.cloudlib.bean.CloudQueryBean;
import com.garralin.cloudlib.bean.jsonbean.CloudResultBean;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The query calls the Client makes, under the same base path as AppService's item calls.
 */
public interface CloudApi {

    /**
     * The query bean is serialised as the request body, while the other calls pass their ids as
     * URL query parameters.
     */
    @POST("cloudQuery/app/addCloudQuery")
    Observable<HttpResponse<List<CloudQueryBean>>> addCloudQuery(@Body CloudQueryBean query);

    @GET("cloudQuery/app/getCloudResult")
    Observable<HttpResponse<CloudResultBean>> getCloudResult(@Query("cloudId") String cloudId);

    @GET("cloudQuery/app/getCloudByRequestId")
    Observable<HttpResponse<List<CloudQueryBean>>> getCloudByRequestId(@Query("requestId") String requestId, @Query("pageId") String pageId);

    /**
     * Deletion is a GET keyed by requestId, so it covers the whole request rather than one
     * cloudId.
     */
    @GET("cloudQuery/app/delCloudQuery")
    Observable<HttpResponse<String>> delCloudQuery(@Query("requestId") String requestId);
}
