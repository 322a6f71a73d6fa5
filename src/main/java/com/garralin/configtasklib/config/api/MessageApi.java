package com.garralin.configtasklib.config.api;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface MessageApi {
    /** data: a download URL for the server file the url names. */
    @GET("message/getSignUrl")
    Observable<JsonObject> getSignUrl(@Query("url") String url);

    /** data: a URL of the stored object (its key, or its full address), to check it is there. */
    @GET("message/getSignUrl2")
    Call<JsonObject> getSignUrl2(@Query("path") String path);
}
