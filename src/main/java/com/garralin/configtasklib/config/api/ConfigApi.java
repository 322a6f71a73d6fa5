package com.garralin.configtasklib.config.api;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ConfigApi {
    /** data.dburl: where the task's empty upload database lies, to be signed by getSignUrl. */
    @GET("configtask/getTaskDbUrl")
    Observable<JsonObject> getTaskDbUrl(@Query("bizId") String bizId);
}
